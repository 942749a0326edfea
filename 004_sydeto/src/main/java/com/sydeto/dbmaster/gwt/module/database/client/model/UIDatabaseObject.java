package com.sydeto.dbmaster.gwt.module.database.client.model;

/**
 * Common view of any named database item, exposing only its name.
 */
public interface UIDatabaseObject {
    public String getName();
}
