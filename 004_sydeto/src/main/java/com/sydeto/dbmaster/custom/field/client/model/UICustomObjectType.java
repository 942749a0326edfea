/*
 * Client-side model of a custom object type for the type editor. get answers the NAME and CAPTION
 * keys from its own fields and passes every other key to UIBaseEntity. The create, update, delete,
 * hidden, system and primaryKey flags are plain bean properties that start false and are not
 * reachable through get.
 */
package com.sydeto.dbmaster.custom.field.client.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;

/**
 * A custom object type as the type editor shows it: its name (the class id of its custom fields),
 * tab caption and the operations users may perform on its objects.
 */
public class UICustomObjectType extends UIBaseEntity {
    /**
     * This key reads the clazz field, so get(NAME) and getName return the same value. Its setter
     * is setClazz; there is no setName.
     */
    public static final String NAME    = "name";
    public static final String CAPTION = "caption";

    private String clazz;
    private String caption;
    /**
     * Every operation flag defaults to false, so a new instance allows nothing until the flags are
     * set.
     */
    private boolean create;
    private boolean update;
    private boolean delete;
    private boolean hidden;
    private boolean system;
    private boolean primaryKey;

    /**
     * Only the two keys are mapped here, so get of a flag such as "create" falls through to
     * UIBaseEntity.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        if (NAME.equals(property)) {
            return (X) clazz;
        }
        if (CAPTION.equals(property)) {
            return (X) caption;
        }
        return super.get(property);
    }

    /**
     * Returns clazz; it is the getter for the value that setClazz sets.
     */
    public String getName() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
}
