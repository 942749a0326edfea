/*
 * Client-side contact record whose name and status are read from custom data, with getRpcId
 * returning RPC_ID.
 */
package com.sydeto.itinventory.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;

public class UIContact extends UIBaseCustomEntity {
	public static final String RPC_ID = "contact";
	public static final String STORE = "inv_contact_store";
    public static final String NAME = "ContactName";
    public static final String PHONE= "ContactPhone";
    public static final String EMAIL = "ContactEmail";
    public static final String STATUS = "Status";
    public static final String ROLE = "Role";
    
    public static final String FIELD_LAST_UPDATED = "custom-Last Change Date";
    
	public String getName() {
        return getCustomData(NAME);
    }
	
	@SuppressWarnings("unchecked")
    public <X> X get(String property) {
		// The last-change column reads the inherited updated field; other properties, such as
		// NAME, resolve in the superclass.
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
     * Reads the Status key, not a field, unlike UIContactLink.
     */
    public String getContactStatus() {
        return getCustomData(STATUS);
    }
}
