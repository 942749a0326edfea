/*
 * Maps a user-defined object whose data all live as custom field values keyed by field name, tied
 * to its type row through object_type_id. The values load eagerly from the shared
 * CUSTOMFIELD_VALUE table, limited to rows whose ENTITY_TYPE is 'CustomObject', and reach the base
 * class through getMap. The project query finds objects by joining to their type and comparing the
 * type's lowercased name with :customClazz, so that parameter has to be passed in lower case to
 * match.
 */
package com.sydeto.dbmaster.custom;

import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.persistence.custom.CustomFieldDiscriminator;
import com.sydeto.persistence.custom.CustomFieldValue;
import com.sydeto.persistence.custom.FetchAllObjectIdByProjectSql;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CollectionTable;
import javax.persistence.ConstraintMode;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Where;

/**
 * An object of a user-defined type: all its data are custom fields. It belongs to the project of
 * its type.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "custom_object")
@CustomFieldDiscriminator("CustomObject")
@FetchAllObjectIdByProjectSql("SELECT x_co.id FROM custom_object x_co INNER JOIN custom_object_type x_t ON x_co.object_type_id=x_t.id "
        + "WHERE x_t.project_id=:projectId AND LOWER(x_t.object_name)=:customClazz")
public class CustomObjectEntity extends BaseCustomEntity {

    private static final long serialVersionUID = 1L;

    // The database removes the objects of a deleted type.
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "object_type_id")
    CustomObjectTypeEntity entityType;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE='CustomObject'")
    Map<String, CustomFieldValue> map = new HashMap<>();

    @Override
    protected Map<String, CustomFieldValue> getMap() {
        return map;
    }

    public CustomObjectTypeEntity getEntityType() {
        return entityType;
    }

    public void setEntityType(CustomObjectTypeEntity entityType) {
        this.entityType = entityType;
    }

    /**
     * The name of the object's type, e.g. "Customer".
     */
    public String getDiscriminator() {
        // Reads through the lazy type reference, so it needs a type set; with none it throws
        // NullPointerException.
        return entityType.getObjectName();
    }
}
