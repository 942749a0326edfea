/*
 * Maps a procedure as a ModelObject entity whose custom field values are loaded eagerly from the
 * shared CUSTOMFIELD_VALUE table. The discriminator and the @Where clause both use "Procedure", so
 * only this type's rows reach the map, which the base class reads through getMap.
 */
package com.sydeto.dbmaster.model;

import com.sydeto.persistence.custom.CustomFieldDiscriminator;
import com.sydeto.persistence.custom.CustomFieldValue;
import com.sydeto.persistence.custom.FetchAllObjectIdByProjectSql;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.ConstraintMode;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;

import org.hibernate.annotations.Where;

/**
 * A stored procedure of a data source, with its parameters and source.
 */
@Entity
@CustomFieldDiscriminator("Procedure")
@FetchAllObjectIdByProjectSql(ModelObject.ALL_OBJECT_ID_BY_PROJECT_SQL)
public class Procedure extends ModelObject {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by FIELD_NAME and joined on ENTITY_ID. No foreign key is generated because rows of
     * other entity types share this table. The ENTITY_TYPE value must stay equal to the
     * discriminator, or the map loads nothing.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE='Procedure'")
    Map<String, CustomFieldValue> map = new HashMap<>();

    @Override
    protected Map<String, CustomFieldValue> getMap() {
        return map;
    }
}
