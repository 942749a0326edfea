/*
 * Persists one sync session of a project: a type string, free parameters kept as custom fields,
 * and a link to the root DbmSyncPair of its saved change tree. The session does not cascade to the
 * root pair, so the pair tree is persisted on its own and then attached through setRootPair.
 * Sessions are listed per project through the named query.
 */
package com.sydeto.dbmaster.sync.model;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.persistence.custom.CustomFieldDiscriminator;
import com.sydeto.persistence.custom.CustomFieldValue;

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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Where;

/**
 * A saved sync session: its type (e.g. "Model Import"), its parameters as custom fields and the
 * tree of the changes that were applied.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "DBM_SYNC_SESSION")
@CustomFieldDiscriminator("DbmSyncSession")
@NamedQueries({
    // Takes the parameter project_id and returns all sessions of that project ordered by id. The
    // session type is not part of the condition.
    @NamedQuery(name = DbmSyncSession.QUERY_FIND_BY_TYPE,
            query = "select s from DbmSyncSession s where s.project.id=:project_id order by s.id")
})
public class DbmSyncSession extends BaseCustomEntity {

    private static final long serialVersionUID = 1L;

    public static final String QUERY_FIND_BY_TYPE = "DbmSyncSession.findByType";

    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "PROJECT_ID")
    Project project;

    @Column(name = "SESSION_TYPE", length = 64)
    String sessionType;

    // No cascade here: if the root pair is not yet persisted when the session is flushed,
    // Hibernate rejects the session for referencing a transient instance.
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ROOT_PAIR_ID")
    DbmSyncPair rootPair;

    // Custom fields share the CUSTOMFIELD_VALUE table with other entity types, so there is no
    // foreign key. The Where clause keeps only rows tagged DbmSyncSession, and that tag must stay
    // equal to the CustomFieldDiscriminator value on the class.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE='DbmSyncSession'")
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

    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public DbmSyncPair getRootPair() {
        return rootPair;
    }

    public void setRootPair(DbmSyncPair rootPair) {
        this.rootPair = rootPair;
    }
}
