/*
 * Client-side record of one application's use of one database. It holds the two record ids as
 * fields, and its other data lives in custom data.
 */
package com.sydeto.itinventory.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;

public class UIDatabaseUsage extends UIBaseCustomEntity {
    public static final String RPC_ID = "databaseusage";
	public static final String STORE = "inv_dbusage_store";
    public static final String CONNECTION_NAME="ConnectionName";
    public static final String DATABASE_NAME="DatabaseName";
    public static final String APPLICATION_NAME="ApplicationName";
    public static final String APP_SERVER="ApplicationServer";

    public static final String USAGE_NOTES = "Usage Notes";
    public static final String USAGE_ROLES = "UsageRoles";
    
    public static final String DATA_SIZE = "DataSize";
    public static final String LOG_SIZE = "LogSize";
    public static final String COMPATIBILITY_LEVEL = "CompatibilityLevel";

    public static final String FIELD_LAST_UPDATED = "custom-Last Change Date";
    

    /**
     * Package-private ids of the linked database and application. They default to 0 until set, and
     * get does not expose them.
     */
    long databaseId;
    long applicationId;
    
    public long getDatabaseId() {
        return databaseId;
    }
    
    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public long getApplicationId() {
        return applicationId;
    }
    
    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }
    
    @SuppressWarnings("unchecked")
    public <X> X get(String property) {
		// The last-change column reads the inherited updated field; all other properties,
		// including the ids, are not special-cased here.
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
