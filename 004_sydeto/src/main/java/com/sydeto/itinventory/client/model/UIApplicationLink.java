/*
 * Link record tying an application to another object, with link types JOB and SECURITY_OBJECT. The
 * application name is a plain field rather than custom data.
 */
package com.sydeto.itinventory.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;

public class UIApplicationLink extends UIBaseCustomEntity {
    public static final String RPC_ID = "applicationlink";
    public static final String STORE = "inv_applications_store";
    public static final String PARAM_LINK_TYPE = "type";
    public static final String PARAM_OBJECT_ID = "id";
    
    public static final String FIELD_LAST_UPDATED = "custom-Last Change Date";    

    
    public static final String NAME = "ApplicationName";
    
    public enum ApplicationLinkType {
        JOB, SECURITY_OBJECT
    }
    
    /**
     * Kept as a field so that get can serve it under the NAME property.
     */
    private String applicationName;

    public String getApplicationName() {
        return applicationName;
    }
    
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        // FIELD_LAST_UPDATED maps to the inherited updated value and NAME to applicationName; any
        // other property falls through to the superclass.
        if (FIELD_LAST_UPDATED.equals(property)) {
            return (X) this.updated;
        } else if (NAME.equals(property)) {
            return (X) applicationName;
        } else {
            return super.get(property);
        }
    }
       
    @Override
    public String getRpcId() {
        return RPC_ID;
    }  
}
