/*
 * Maps a parameter of a procedure or function as a kind of Column that adds a direction. It lists
 * ids by project with the same SQL as Column, and ModelObject keeps it in its own list filtered by
 * DTYPE 'Parameter'.
 */
package com.sydeto.dbmaster.model;

import com.sydeto.persistence.custom.CustomFieldDiscriminator;
import com.sydeto.persistence.custom.FetchAllObjectIdByProjectSql;

import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Entity;

/**
 * A parameter of a procedure or function: a column with a direction.
 */
@Entity
@CustomFieldDiscriminator("Parameter")
@FetchAllObjectIdByProjectSql(Column.ALL_COLUMN_ID_BY_PROJECT_SQL)
public class Parameter extends Column {

    private static final long serialVersionUID = 1L;

    public static enum ParamType {
        IN, OUT, IN_OUT
    }

    /**
     * The direction is stored by constant name, e.g. IN_OUT, in at most 16 characters. It is null
     * until set.
     */
    @Enumerated(EnumType.STRING)
    @javax.persistence.Column(name = "paramType", length = 16)
    ParamType paramType;

    public ParamType getParamType() {
        return paramType;
    }

    public void setParamType(ParamType paramType) {
        this.paramType = paramType;
    }
}
