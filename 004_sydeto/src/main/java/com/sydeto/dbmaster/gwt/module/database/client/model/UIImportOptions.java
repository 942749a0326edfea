/*
 * Serializable settings for an import: a three-value override policy, flags for cleaning up tables
 * and actions, and the name of the target data source. Instances are filled through the
 * constructors and setters and then read back through the getters.
 */
package com.sydeto.dbmaster.gwt.module.database.client.model;

import java.io.Serializable;

public class UIImportOptions implements Serializable {
    
    public static enum UIOverridePolicy {
        OVERRIDE,
        APPEND,
        SKIP
    }

    /**
     * Leaves overridePolicy null and both cleanup flags false; the other constructor sets only the
     * policy.
     */
    public UIImportOptions() {} // for serialization

    public UIImportOptions(UIOverridePolicy override) {
        this.overridePolicy = override;
    }
    
    /**
     * Labels dataSourceName as destination and puts no separator between entries. With name ds,
     * policy APPEND and both flags false, the result is
     * ImportOptions{destination:dsoverridePolicy:APPENDcleanupTables:falsecleanupActions:false}.
     */
    @Override
    public String toString() {
        return "ImportOptions{"
                 +"destination:"+dataSourceName
                 +"overridePolicy:"+overridePolicy
                 +"cleanupTables:"+cleanupTables
                 +"cleanupActions:"+cleanupActions+"}";
    }

    /**
     * Stays null unless it is set through the one-argument constructor or the setter.
     */
    private UIOverridePolicy overridePolicy;
    
    private boolean cleanupActions = false;

    private boolean cleanupTables = false;

    private String dataSourceName;

    public UIOverridePolicy getOverridePolicy() {
        return overridePolicy;
    }
    
    public void setOverridePolicy(UIOverridePolicy overridePolicy) {
        this.overridePolicy = overridePolicy;
    }

    public boolean isCleanupActions() {
        return cleanupActions;
    }

    public void setCleanupActions(boolean cleanupActions) {
        this.cleanupActions = cleanupActions;
    }

    public boolean isCleanupTables() {
        return cleanupTables;
    }

    public void setCleanupTables(boolean cleanupTables) {
        this.cleanupTables = cleanupTables;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }
}
