/*
 * Holds one file's name, size and last update author. get exposes them under the NAME, SIZE and
 * AUTHOR keys and leaves every other key to UIBaseEntity.
 */
package com.sydeto.dbmaster.gwt.module.files.client.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;

/**
 * Row of the file grid; the keys match the grid's sortable columns.
 */
public class UIFile extends UIBaseEntity {
    public static final String NAME   = "name";
    public static final String SIZE   = "size";
    /**
     * The key is "author", but it reads the updateAuthor field.
     */
    public static final String AUTHOR = "author";

    private String name;
    private long size;
    private String updateAuthor;

    /**
     * Resolves the three keys to fields and passes any other key to the base class.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        if (NAME.equals(property)) {
            return (X) name;
        }
        if (SIZE.equals(property)) {
            // The primitive long is boxed to Long before the unchecked cast to X, so callers
            // receive a Long.
            return (X) (Long) size;
        }
        if (AUTHOR.equals(property)) {
            return (X) updateAuthor;
        }
        return super.get(property);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUpdateAuthor() {
        return updateAuthor;
    }

    public void setUpdateAuthor(String updateAuthor) {
        this.updateAuthor = updateAuthor;
    }
}
