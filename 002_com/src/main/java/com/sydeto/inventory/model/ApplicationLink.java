/*
 * Maps a link from a required application to a job or a security object, with extra data as custom
 * fields tagged ApplicationLink. The class-level SQL finds a project's links by joining to
 * inv_application, because the link row has no project column of its own. With generated schema,
 * deleting the application, job or security object deletes its links in the database.
 */
package com.sydeto.inventory.model;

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
 * Links an application to a job or to a security object.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "inv_application_link")
@CustomFieldDiscriminator("ApplicationLink")
@FetchAllObjectIdByProjectSql("SELECT x_l.id FROM inv_application_link x_l INNER JOIN inv_application x_a ON x_l.application_id=x_a.id WHERE x_a.project_id=:projectId")
public class ApplicationLink extends BaseCustomEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Required and eagerly fetched (the JPA default for many-to-one), so loading a link also loads
     * its application.
     */
    @ManyToOne(optional = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "application_id")
    Application application;

    /**
     * Job and securityObject are both nullable, and nothing here stops both or neither from being
     * set, so code that reads a link must check each.
     */
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "job_id")
    Job job;

    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "security_object_id")
    SecurityObject securityObject;

    /**
     * Shared CUSTOMFIELD_VALUE table: there is no foreign key, and the Where clause keeps only
     * rows tagged ApplicationLink.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE='ApplicationLink'")
    Map<String, CustomFieldValue> map = new HashMap<>();

    @Override
    protected Map<String, CustomFieldValue> getMap() {
        return map;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public SecurityObject getSecurityObject() {
        return securityObject;
    }

    public void setSecurityObject(SecurityObject securityObject) {
        this.securityObject = securityObject;
    }
}
