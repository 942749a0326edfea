/*
 * Maps a link from a required contact to an application, database, server or job, with extra data
 * as custom fields tagged ContactLink. The class-level SQL finds a project's links through a join
 * to inv_contact, because the link has no project column. With generated schema, deleting the
 * contact or any linked object deletes the link row in the database.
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
 * Links a contact to one application, database, server or job.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "inv_contact_link")
@CustomFieldDiscriminator("ContactLink")
@FetchAllObjectIdByProjectSql("SELECT x_l.id FROM inv_contact_link x_l INNER JOIN inv_contact x_c ON x_l.contact_id=x_c.id WHERE x_c.project_id=:projectId")
public class ContactLink extends BaseCustomEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Required and, as the many-to-one default, eagerly fetched. The four targets below are eager
     * too, so loading one link loads up to five entities.
     */
    @ManyToOne(optional = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "contact_id")
    Contact contact;

    /**
     * All four targets are nullable and none is checked against the others here, so a row can name
     * several targets or none; code that reads a link must test each one.
     */
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "application_id")
    Application application;

    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "database_id")
    Database database;

    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "server_id")
    Server server;

    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "job_id")
    Job job;

    /**
     * Shared CUSTOMFIELD_VALUE table: there is no foreign key, and rows are filtered by the
     * ContactLink tag.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE='ContactLink'")
    Map<String, CustomFieldValue> map = new HashMap<>();

    @Override
    protected Map<String, CustomFieldValue> getMap() {
        return map;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }
}
