/*
 * Persists one attribute-level difference of a saved sync pair as text, with its source and target
 * values. Each row points to its owning DbmSyncPair, which lists its attributes and cascades saves
 * and deletes to them; callers fill the row through setters and link it to the pair.
 */
package com.sydeto.dbmaster.sync.model;

import com.sydeto.dbmaster.sync.api.SyncAttributePair;
import com.sydeto.persistence.BaseEntity;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * A saved changed attribute of a sync pair, with its source and target values as text.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "DBM_SYNC_ATTRIBUTE")
public class DbmSyncAttribute extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side of DbmSyncPair.attributes: this column is what gets written, so setSyncPair must
     * be called as well as adding the attribute to the pair's list. With Hibernate schema
     * generation, the foreign key deletes the row in the database together with its pair.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "sync_pair_id")
    DbmSyncPair syncPair;

    @Column(name = "attribute_name", length = 255)
    String attributeName;

    /**
     * Stored as the enum constant's name rather than its ordinal, so reordering constants is
     * harmless but renaming one makes old rows unreadable. Every name must fit in 16 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "change_type", length = 16)
    SyncAttributePair.AttributeChangeType changeType;

    @Lob
    @Column(name = "source_value")
    String sourceValue;

    @Lob
    @Column(name = "target_value")
    String targetValue;

    public void setSyncPair(DbmSyncPair syncPair) {
        this.syncPair = syncPair;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public void setChangeType(SyncAttributePair.AttributeChangeType changeType) {
        this.changeType = changeType;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(String sourceValue) {
        this.sourceValue = sourceValue;
    }

    public String getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(String targetValue) {
        this.targetValue = targetValue;
    }
}
