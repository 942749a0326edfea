/*
 * Maps inv_security_object, a per-project security item whose descriptive data are custom fields
 * and whose removal is marked by a flag. SecurityObjectLink rows point at these objects as source
 * and target, and are deleted in the database along with them.
 */
package com.sydeto.inventory.model;

import com.sydeto.dbmaster.core.Project;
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
import javax.persistence.Column;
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
 * A login, role or other security object found on a server. "Source", "ServerName" and "Id" are
 * custom fields; a deleted object is only flagged.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "inv_security_object")
@CustomFieldDiscriminator("SecurityObject")
@FetchAllObjectIdByProjectSql("SELECT x_so.id FROM inv_security_object x_so WHERE x_so.project_id=:projectId")
public class SecurityObject extends BaseCustomEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Required and lazy. The database cascade removes the object with its project.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "project_id")
    Project project;

    /**
     * The project id SQL above does not filter on this flag, so flagged objects are still listed
     * among the project's ids.
     */
    @Column(name = "deleted")
    boolean deleted;

    /**
     * Eager custom fields chosen by ENTITY_TYPE 'SecurityObject', the same text as the
     * discriminator.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE='SecurityObject'")
    Map<String, CustomFieldValue> map = new HashMap<>();

    @Override
    protected Map<String, CustomFieldValue> getMap() {
        return map;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Casts the custom value to String; a value of another type under 'ServerName' throws
     * ClassCastException.
     */
    public String getServerName() {
        return (String) getCustomData("ServerName");
    }
}
