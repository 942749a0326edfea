/*
 * Maps inv_security_object_link, a directed edge from a source SecurityObject to a target one
 * within a project, with its own deleted flag and custom fields. Two named queries serve it: all
 * links of a project, and the links touching one object, filtered by their flag. Deleting either
 * end, or the project, in the database deletes the link through the cascading foreign keys.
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Where;

/**
 * A link between two security objects, e.g. a login that is a member of a role. A deleted link is
 * only flagged.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "inv_security_object_link")
@CustomFieldDiscriminator("SecurityObjectLink")
@FetchAllObjectIdByProjectSql("SELECT x_l.id FROM inv_security_object_link x_l WHERE x_l.project_id=:projectId")
@NamedQueries({
    // Both queries order by id, so results come back in a fixed order.
    @NamedQuery(name = SecurityObjectLink.QUERY_FIND_ALL_BY_PROJECT,
            query = "select l from SecurityObjectLink l where l.project.id=:projectId order by l.id"),
    // The links of one security object; active=true leaves out the deleted ones.
    @NamedQuery(name = SecurityObjectLink.QUERY_FIND_ACTIVE_ALL_BY_PROJECT_ID,
            query = "select l from SecurityObjectLink l where l.project.id=:projectId "
                    + "and (l.source.id=:id or l.target.id=:id) and l.deleted<>:active order by l.id")
})
public class SecurityObjectLink extends BaseCustomEntity {

    private static final long serialVersionUID = 1L;

    public static final String QUERY_FIND_ALL_BY_PROJECT = "SecurityObjectLink.findAllByProject";
    // For this query, bind projectId, id and active. The test is deleted<>active, so active=true
    // returns the links not flagged, while active=false returns only the flagged ones, not all
    // links. The single id parameter matches either end of a link.
    public static final String QUERY_FIND_ACTIVE_ALL_BY_PROJECT_ID = "SecurityObjectLink.findActiveAllByProjectId";

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "project_id")
    Project project;

    // Unlike project, this is not marked optional=false, so JPA accepts a link without a source.
    // The database cascade deletes the link when its source row is deleted.
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "source_id")
    SecurityObject source;

    // Same rules as source, applied to the target end.
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "target_id")
    SecurityObject target;

    // Compared against the active parameter in the second named query above.
    @Column(name = "deleted")
    boolean deleted;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE='SecurityObjectLink'")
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

    public SecurityObject getSource() {
        return source;
    }

    public void setSource(SecurityObject source) {
        this.source = source;
    }

    public SecurityObject getTarget() {
        return target;
    }

    public void setTarget(SecurityObject target) {
        this.target = target;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
