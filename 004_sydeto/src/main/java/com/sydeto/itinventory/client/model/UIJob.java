/*
 * Client-side job record. Server, type and name are stored in custom data through paired getters
 * and setters, and getPropertyNames lists those three keys with the custom- prefix.
 */
package com.sydeto.itinventory.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;

import java.util.Collection;

public class UIJob extends UIBaseCustomEntity {
    public static final String RPC_ID = "job";
    public static final String SERVER_NAME = "ServerName";
    public static final String JOB_TYPE = "JobType";
    public static final String JOB_NAME = "JobName";
    public static final String ENABLED = "Enabled";
    public static final String CATEGORY = "Category";
    public static final String DESCRIPTION = "Description";
    public static final String NOTES = "Notes";
    public static final String LAST_SYNC_DATE  = "Last Sync Date";
    public static final String STORE = "inv_job_store";
    public static final String FIELD_LAST_UPDATED = "custom-Last Change Date";
        
    @Override
    public Collection<String> getPropertyNames() {
        // Extends the superclass list with the three custom keys. The collection returned must
        // accept add.
        Collection<String> names = super.getPropertyNames();
        names.add("custom-"+JOB_NAME);
        names.add("custom-"+SERVER_NAME);
        names.add("custom-"+JOB_TYPE);
        return names;
    }
    
    @SuppressWarnings("unchecked")
    public <X> X get(String property) {
        // The last-change column reads the inherited updated field; every other property goes to
        // the superclass.
        if (FIELD_LAST_UPDATED.equals(property)) {
            return (X) this.updated;
        } else {
            return super.get(property);
        }
    }
    
    @Override
    public String getRpcId() {
        return RPC_ID;
    }
    
    /**
     * The setters write to the same custom-data keys these getters read, so set and get stay in
     * step.
     */
    public String getServerName() {
        return getCustomData(SERVER_NAME);
    }

    public void setServerName(String serverName) {
        setCustomData(SERVER_NAME, serverName);
    }
    
    public String getType() {
        return getCustomData(JOB_TYPE);
    }    
    
    public void setType(String type) {
        setCustomData(JOB_TYPE, type);
    }    

    public String getJobName() {
        return getCustomData(JOB_NAME);
    }    
    
    public void setJobName(String jobName) {
        setCustomData(JOB_NAME, jobName);
    }    
}
