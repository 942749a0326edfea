package com.sydeto.dbmaster.model;

import com.sydeto.persistence.custom.BaseCustomEntity;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * A named object of a documented database (a data source, a table, view, procedure or function,
 * a column or parameter), with custom fields. P is the type of the object that owns it.
 */
@MappedSuperclass
public abstract class DatabaseObject<P> extends BaseCustomEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "name", length = 255)
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The entity type of the object's custom fields, e.g. "Table".
     */
    public String getDiscriminator() {
        return getDiscriminator(getClass());
    }
}
