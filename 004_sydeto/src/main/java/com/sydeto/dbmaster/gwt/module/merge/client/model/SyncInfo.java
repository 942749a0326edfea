/*
 * Common read view of a pair's type and its source and target names.
 */
package com.sydeto.dbmaster.gwt.module.merge.client.model;

public interface SyncInfo {

    public abstract String getType();

    public abstract String getSourceName();

    public abstract String getTargetName();
}
