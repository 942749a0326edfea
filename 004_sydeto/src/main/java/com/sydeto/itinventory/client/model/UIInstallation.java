/*
 * Client-side record of an application installed on a server. The application and server names are
 * plain fields that get serves by property name, while the rest lives in custom data.
 */
package com.sydeto.itinventory.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;

public class UIInstallation extends UIBaseCustomEntity {
    
    public static final String RPC_ID = "installation";
    public static final String STORE = "inv_intallation_store";

    public static final String SERVER_NAME = "ServerName";
    public static final String APPLICATION_NAME = "ApplicationName";
    public static final String INSTANCE_NAME = "InstanceName";
    public static final String ENVIRONMENT = "Environment";
    public static final String DEPLOYMENT_NOTES = "Deployment Notes";
    public static final String FIELD_LAST_UPDATED = "custom-Last Change Date";
    public static final String INSTALLED_VERSION = "Installed Version";
    
    /**
     * Protected, so subclasses can set these directly as well as through the setters.
     */
    protected String applicationName;
    protected String serverName;

    public String getApplicationName() {
        return applicationName;
    }
    
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }
    
    public String getServerName() {
        return serverName;
    }
    
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @SuppressWarnings("unchecked")
    public <X> X get(String property) {
        // FIELD_LAST_UPDATED maps to updated, APPLICATION_NAME to applicationName and SERVER_NAME
        // to serverName; any other property falls through to the superclass.
        if (FIELD_LAST_UPDATED.equals(property)) {
            return (X) this.updated;
        } else if (APPLICATION_NAME.equals(property)) {
            return (X) applicationName;
        } else if (SERVER_NAME.equals(property)) {
            return (X)serverName;
        } else {
            return super.get(property);
        }
    }
    
    @Override
    public String getRpcId() {
        return RPC_ID;
    }
}
