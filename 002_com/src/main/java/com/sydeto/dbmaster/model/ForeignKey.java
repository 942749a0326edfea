/*
 * Persists one foreign key of a model object in DB_FOREIGN_KEY, with its column pairs stored as
 * embedded rows of DB_FOREIGN_KEY_COLUMN. The target table is kept only as a name, not as a link
 * to another entity, so nothing here ties the key to a table object of the model. The pairs load
 * eagerly with the key and keep their list order in COLLECTION_INDEX. The owner loads lazily, and
 * the database deletes the key along with its owner.
 */
package com.sydeto.dbmaster.model;

import com.sydeto.persistence.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * A foreign key of a table: its columns mapped onto the columns of the target table, and the
 * actions on delete and update as the database names them (e.g. "CASCADE", "NO ACTION").
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "DB_FOREIGN_KEY")
public class ForeignKey extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * One pair of source and target column names. It has no identity of its own and exists only as
     * an element of its foreign key's column list.
     */
    @Embeddable
    public static class ColumnMapping implements Serializable {

        private static final long serialVersionUID = 1L;

        @Column(name = "sourceColumnName", length = 255)
        String sourceColumnName;

        @Column(name = "targetColumnName", length = 255)
        String targetColumnName;

        /**
         * The persistence provider needs this no-argument constructor to build the object before
         * it fills the fields.
         */
        public ColumnMapping() {
        }

        public ColumnMapping(String sourceColumnName, String targetColumnName) {
            this.sourceColumnName = sourceColumnName;
            this.targetColumnName = targetColumnName;
        }

        public String getSourceColumnName() {
            return sourceColumnName;
        }

        public void setSourceColumnName(String sourceColumnName) {
            this.sourceColumnName = sourceColumnName;
        }

        public String getTargetColumnName() {
            return targetColumnName;
        }

        public void setTargetColumnName(String targetColumnName) {
            this.targetColumnName = targetColumnName;
        }
    }

    /**
     * This is the owning side of ModelObject's foreignKeys list, which maps onto it through
     * mappedBy "owner", so it must be set for OWNER_ID to be saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "OWNER_ID")
    ModelObject owner;

    @Column(name = "name", length = 255)
    String name;

    @Column(name = "targetTable", length = 255)
    String targetTable;

    /**
     * The action names are stored as given, in up to 32 characters, and are not checked against a
     * fixed set.
     */
    @Column(name = "deleteAction", length = 32)
    String deleteAction;

    @Column(name = "updateAction", length = 32)
    String updateAction;

    @Column(name = "disabled")
    boolean disabled;

    /**
     * A key over two columns gives two rows, e.g. (A→X) at COLLECTION_INDEX 0 and (B→Y) at 1.
     * Reordering the list renumbers those rows when it is saved.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "DB_FOREIGN_KEY_COLUMN", joinColumns = @JoinColumn(name = "FOREIGN_KEY_ID"))
    @OrderColumn(name = "COLLECTION_INDEX")
    List<ColumnMapping> columns = new ArrayList<>();

    public ModelObject getOwner() {
        return owner;
    }

    public void setOwner(ModelObject owner) {
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    public String getDeleteAction() {
        return deleteAction;
    }

    public void setDeleteAction(String deleteAction) {
        this.deleteAction = deleteAction;
    }

    public String getUpdateAction() {
        return updateAction;
    }

    public void setUpdateAction(String updateAction) {
        this.updateAction = updateAction;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * The column pairs in key order; the list is live.
     */
    public List<ColumnMapping> getColumns() {
        return columns;
    }
}
