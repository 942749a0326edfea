/*
 * Client-side server record whose name lives in custom data and is added to the listed property
 * names.
 */
package com.sydeto.itinventory.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;

import java.util.Collection;

public class UIServer extends UIBaseCustomEntity {
    public static final String RPC_ID = "server";
    public static final String SERVER_NAME = "ServerName";
    public static final String STORE = "inv_server_store";
    public static final String FIELD_LAST_UPDATED = "custom-Last Change Date";
    
    @Override
    public Collection<String> getPropertyNames() {
        Collection<String> names = super.getPropertyNames();
        // Uses the same custom- prefix as FIELD_LAST_UPDATED; the superclass collection must
        // accept add.
        names.add("custom-"+SERVER_NAME);
        return names;
    }
    
    public String getServerName() {
        return getCustomData(SERVER_NAME);
    }
    
    @SuppressWarnings("unchecked")
    public <X> X get(String property) {
        // The last-change column reads the inherited updated field; other properties go to the
        // superclass.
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
}
