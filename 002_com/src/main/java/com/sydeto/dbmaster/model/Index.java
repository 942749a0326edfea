/*
 * Persists an index or primary key of a model object in DB_INDEX, with its columns as ordered
 * embedded rows of DB_INDEX_COLUMN. Flags record whether it is a primary key, unique, ignores
 * duplicates or is disabled, and IndexType records its kind. Size, fragmentation and fill factor
 * hold statistics. The columns load eagerly with the index and the owner loads lazily. Deleting
 * the owner row deletes the index in the database.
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
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * An index or primary key of a table or view. Size (Kb), fragmentation (%) and fill factor are
 * known only for some databases; null or 0 means unknown.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "DB_INDEX")
public class Index extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The type is stored by constant name in a 16-character column, so renaming a constant stops
     * rows holding the old name from loading.
     */
    public static enum IndexType {
        Clustered, NonClustered, Hashed, Other
    }

    /**
     * A column of the index: a key column in ascending or descending order, or a column only
     * included in the index.
     */
    @Embeddable
    public static class IndexColumn implements Serializable {

        private static final long serialVersionUID = 1L;

        @Column(name = "columnName", length = 255)
        String columnName;

        /**
         * A column starts out ascending, so one made with the no-argument constructor stays
         * ascending until setAsc is called.
         */
        @Column(name = "ascending")
        boolean asc = true;

        @Column(name = "included")
        boolean included;

        /**
         * The persistence provider needs this no-argument constructor to build each embedded row.
         */
        public IndexColumn() {
        }

        public IndexColumn(String columnName, boolean asc, boolean included) {
            this.columnName = columnName;
            this.asc = asc;
            this.included = included;
        }

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public boolean isAsc() {
            return asc;
        }

        public void setAsc(boolean asc) {
            this.asc = asc;
        }

        public boolean isIncluded() {
            return included;
        }

        public void setIncluded(boolean included) {
            this.included = included;
        }
    }

    /**
     * This is the owning side of ModelObject's indexes list through mappedBy "owner", so it must
     * be set for OWNER_ID to be saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "OWNER_ID")
    ModelObject owner;

    @Column(name = "name", length = 255)
    String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "indexType", length = 16)
    IndexType type;

    /**
     * A primary key is not a separate entity. It is an Index row with this flag set.
     */
    @Column(name = "primaryKey")
    boolean primaryKey;

    @Column(name = "uniqueIndex")
    boolean unique;

    @Column(name = "ignoreDuplicates")
    boolean ignoreDuplicates;

    @Column(name = "disabled")
    boolean disabled;

    /**
     * As a primitive, the fill factor can never be null, so a missing value ends up stored as 0.
     * The wrapper fields indexSize and fragmentation can hold null instead.
     */
    @Column(name = "fillFactor")
    int fillFactor;

    @Column(name = "indexSize")
    Long indexSize;

    @Column(name = "fragmentation")
    Double fragmentation;

    /**
     * For example, an index on LastName descending that also includes Email gives two rows.
     * LastName has ascending false and included false at COLLECTION_INDEX 0, and Email has
     * included true at 1.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "DB_INDEX_COLUMN", joinColumns = @JoinColumn(name = "INDEX_ID"))
    @OrderColumn(name = "COLLECTION_INDEX")
    List<IndexColumn> columns = new ArrayList<>();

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

    public IndexType getType() {
        return type;
    }

    public void setType(IndexType type) {
        this.type = type;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isIgnoreDuplicates() {
        return ignoreDuplicates;
    }

    public void setIgnoreDuplicates(boolean ignoreDuplicates) {
        this.ignoreDuplicates = ignoreDuplicates;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public int getFillFactor() {
        return fillFactor;
    }

    public void setFillFactor(int fillFactor) {
        this.fillFactor = fillFactor;
    }

    public Long getIndexSize() {
        return indexSize;
    }

    public void setIndexSize(Long indexSize) {
        this.indexSize = indexSize;
    }

    public Double getFragmentation() {
        return fragmentation;
    }

    public void setFragmentation(Double fragmentation) {
        this.fragmentation = fragmentation;
    }

    /**
     * The columns in index order; the list is live.
     */
    public List<IndexColumn> getColumns() {
        return columns;
    }
}
