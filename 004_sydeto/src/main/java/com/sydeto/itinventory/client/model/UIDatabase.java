/*
 * Client-side database record whose fields live in custom data. getTitle composes a display title
 * from database, connection and instance names.
 */
package com.sydeto.itinventory.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;
import com.extjs.gxt.ui.client.util.Util;

public class UIDatabase extends UIBaseCustomEntity {
	public static final String FIELD_LAST_UPDATED = "custom-Last Change Date";
	public static final String RPC_ID = "database";
		
	public static final String STORE = "inv_database_store";
    public static final String CONNECTION_NAME = "ConnectionName";
    public static final String INSTANCE_NAME = "InstanceName";
    public static final String DATABASE_NAME = "DatabaseName";
    public static final String USAGE_NOTES = "UsageNotes";
    public static final String USAGE_ROLES = "UsageRoles";
    public static final String DATA_SIZE = "DataSize";
    public static final String LOG_SIZE = "LogSize";
    
    /**
     * Example: DatabaseName sales, ConnectionName srv1 and InstanceName inst give "sales @
     * srv1(inst)". When Util.isEmptyString reports the instance as empty, the result is "sales @
     * srv1".
     */
    public String getTitle() {
        String title = getCustomData(DATABASE_NAME);
        title += " @ " + getCustomData(CONNECTION_NAME);
        String inst = getCustomData(INSTANCE_NAME);
        if (!Util.isEmptyString(inst)) {
            title += ("(" + inst + ")");
        }
        return title;
    }
    
    public String getDatabaseName() {
        return getCustomData(DATABASE_NAME);
    }
    
    public String getConnectionName() {
        return getCustomData(CONNECTION_NAME);
    }
    
    @SuppressWarnings("unchecked")
    public <X> X get(String property) {
		// The last-change column reads the inherited updated field; every other property resolves
		// in the superclass.
		if (FIELD_LAST_UPDATED.equals(property)) {
			return (X)updated;
		} else {
			return super.get(property);
		}
    }
	@Override
	public String getRpcId() {
    	return RPC_ID;
	}
}
