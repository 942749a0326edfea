/*
 * Abstract base for named objects inside a data source, each of which reports its kind through
 * getType as TABLE, VIEW, PROCEDURE or FUNCTION. The name can also be read by the NAME key through
 * get, with other keys going to the base entity. Subclasses such as UITable fix the kind by
 * returning a constant from getType.
 */
package com.sydeto.dbmaster.gwt.module.database.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;

public abstract class UIModelDataSourceObject extends UIBaseCustomEntity implements UIDatabaseObject {

    public enum Type {
        TABLE,
        VIEW,
        PROCEDURE,
        FUNCTION
    }

    public static final String NAME = "name";

    public static final String TYPE = "type";

    public static final String DESCRIPTION = "Description";

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        if (NAME.equals(property)) {
            return (X) this.name;
        }
        return super.get(property);
    }

    public abstract Type getType();
}
