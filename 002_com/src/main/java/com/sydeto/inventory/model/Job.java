/*
 * Maps inv_job, a job record owned directly by a project. A deleted flag and the time of its last
 * sync are real columns, while its name, type and server name are read from custom fields. The
 * project id SQL selects by project_id without any join.
 */
package com.sydeto.inventory.model;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.persistence.custom.CustomFieldDiscriminator;
import com.sydeto.persistence.custom.CustomFieldValue;
import com.sydeto.persistence.custom.FetchAllObjectIdByProjectSql;

import java.util.Date;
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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Where;

/**
 * A job (agent or scheduled job) found on a server. "JobName", "JobType" and "ServerName" are
 * custom fields; a deleted job is only flagged.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "inv_job")
@CustomFieldDiscriminator("Job")
@FetchAllObjectIdByProjectSql("SELECT x_j.id FROM inv_job x_j WHERE x_j.project_id=:projectId")
public class Job extends BaseCustomEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Required and lazy. The database cascade deletes the job with its project row.
     */
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "project_id")
    Project project;

    /**
     * False for a new job. The project id SQL above does not test this flag, so flagged jobs are
     * still among the project's ids.
     */
    @Column(name = "deleted")
    boolean deleted;

    /**
     * Stored with both date and time; null until it is set.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_sync_date")
    Date lastSyncDate;

    /**
     * Eager custom fields chosen by ENTITY_TYPE 'Job', the same text as the discriminator.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE='Job'")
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

    public Date getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(Date lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    /**
     * Each of these three getters reads one custom field and casts it to String. A value of
     * another type stored under that name throws ClassCastException.
     */
    public String getJobName() {
        return (String) getCustomData("JobName");
    }

    public String getJobType() {
        return (String) getCustomData("JobType");
    }

    public String getServerName() {
        return (String) getCustomData("ServerName");
    }
}
