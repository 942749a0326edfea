/*
 * Persists one node of a sync session's change tree: the compared object's type, its names and
 * positions on both sides, the change kind and any error. Nodes form a tree through the parent
 * link and the childPairs list. Each node owns its DbmSyncAttribute rows, and persisting or
 * deleting a node cascades through both lists. The session and parent links are the owning sides,
 * so code that builds a tree must set them as well as adding to the lists.
 */
package com.sydeto.dbmaster.sync.model;

import com.sydeto.dbmaster.sync.api.SyncPair;
import com.sydeto.persistence.BaseEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * A saved node of a sync session's change tree: one compared object with its changed attributes
 * and child objects.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "DBM_SYNC_PAIR")
public class DbmSyncPair extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The session is lazy, so reading it after the persistence context has closed fails. With
     * generated schema, the database removes pairs together with their session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "session_id")
    DbmSyncSession session;

    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "parent_pair_id")
    DbmSyncPair parent;

    /**
     * Inverse side of parent: adding a child here without calling its setParent leaves
     * parent_pair_id empty. Because of orphanRemoval, removing a child from this list deletes it,
     * and the cascade then deletes its own subtree and attributes.
     */
    @OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    List<DbmSyncPair> childPairs = new ArrayList<>();

    /**
     * Same ownership rule as childPairs, against DbmSyncAttribute.syncPair. Both lists come back
     * sorted by id.
     */
    @OneToMany(mappedBy = "syncPair", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    List<DbmSyncAttribute> attributes = new ArrayList<>();

    @Enumerated(EnumType.STRING)
    @Column(name = "change_type", length = 16)
    SyncPair.ChangeType changeType;

    @Column(name = "object_type", length = 64)
    String objectType;

    @Column(name = "source_name", length = 255)
    String sourceName;

    @Column(name = "target_name", length = 255)
    String targetName;

    /**
     * Nullable Integer: null is stored as SQL NULL, whereas an int field would always write a
     * number.
     */
    @Column(name = "source_index")
    Integer sourceIndex;

    @Column(name = "target_index")
    Integer targetIndex;

    /**
     * Limited to 4000 characters, so a longer message must be cut before saving or the write can
     * fail, depending on the database.
     */
    @Column(name = "error", length = 4000)
    String error;

    public void setSession(DbmSyncSession session) {
        this.session = session;
    }

    public void setParent(DbmSyncPair parent) {
        this.parent = parent;
    }

    /**
     * The saved children; the list is live and its items must have this pair as their parent.
     */
    public List<DbmSyncPair> getChildPairs() {
        return childPairs;
    }

    /**
     * The saved attributes; the list is live and its items must have this pair as their pair.
     */
    public List<DbmSyncAttribute> getAttributes() {
        return attributes;
    }

    public SyncPair.ChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(SyncPair.ChangeType changeType) {
        this.changeType = changeType;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public Integer getSourceIndex() {
        return sourceIndex;
    }

    public void setSourceIndex(Integer sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public Integer getTargetIndex() {
        return targetIndex;
    }

    public void setTargetIndex(Integer targetIndex) {
        this.targetIndex = targetIndex;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * When the pair was saved: pairs are never changed afterwards, so this is their last change
     * time.
     */
    public Date getCreated() {
        return getUpdated();
    }

    @Override
    public String toString() {
        // Null parts print as the word null. For example, a pair with no source name prints as
        // DbmSyncPair[TABLE null/ORDERS ...].
        return "DbmSyncPair[" + objectType + " " + sourceName + "/" + targetName + " " + changeType + "]";
    }
}
