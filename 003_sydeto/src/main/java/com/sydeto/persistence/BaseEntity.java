package com.sydeto.persistence;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.SequenceGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Id of every entity, and when and by whom it was created and last changed. The change time is
 * also the version the clients send back, so a stale copy can be detected on merge. An id of 0
 * means not yet persisted.
 */
@MappedSuperclass
public abstract class BaseEntity implements IEntity, Serializable {

    private static final long serialVersionUID = -4870421390498386398L;

    /** Author columns hold at most this many characters of the user name. */
    public static final int AUTHOR_LENGTH = 15;

    /**
     * One sequence serves all entity tables, so an id is unique across them (custom field values
     * are keyed by it).
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "entity_id")
    @SequenceGenerator(name = "entity_id", sequenceName = "ENTITY_ID_SEQ", allocationSize = 1)
    @Column(name = "id")
    protected long id;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created", updatable = false)
    protected Date created;

    @Column(name = "createAuthor", length = AUTHOR_LENGTH, updatable = false)
    protected String createAuthor;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated")
    protected Date updated;

    @Column(name = "updateAuthor", length = AUTHOR_LENGTH)
    protected String updateAuthor;

    @PrePersist
    void stampCreated() {
        created = new Date();
        createAuthor = CurrentUserService.getCurrentUser(AUTHOR_LENGTH);
        updated = created;
        updateAuthor = createAuthor;
    }

    @PreUpdate
    void stampUpdated() {
        updated = new Date();
        updateAuthor = CurrentUserService.getCurrentUser(AUTHOR_LENGTH);
    }

    public long getId() {
        return id;
    }

    public Date getCreated() {
        return created;
    }

    public String getCreateAuthor() {
        return createAuthor;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getUpdateAuthor() {
        return updateAuthor;
    }

    public boolean isPersisted() {
        return id != 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + id;
    }
}
