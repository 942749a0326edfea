/*
 * Client-side application record built on UIBaseCustomEntity. Its name lives in custom data under
 * ApplicationName, and an extra information text is kept only on this object.
 */
package com.sydeto.itinventory.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;

import java.util.Collection;

public class UIApplication extends UIBaseCustomEntity {
	public static final String RPC_ID = "application";
    public static final String APPLICATION_NAME = "ApplicationName";
    public static final String STORE = "inv_application_store";
    public static final String FIELD_LAST_UPDATED = "custom-Last Change Date";
	/**
	 * Transient, so serialization skips this text and it must be set again through
	 * setExtraInformation after a transfer.
	 */
	private transient String extraInformation;

    @Override
    public Collection<String> getPropertyNames() {
        Collection<String> propertyNames = super.getPropertyNames();
        // Uses the same custom- prefix as FIELD_LAST_UPDATED; the collection returned by the
        // superclass must accept add.
        propertyNames.add("custom-"+UIApplication.APPLICATION_NAME);
        return propertyNames;
    }
	
    public String getApplicationName() {
        return getCustomData(APPLICATION_NAME);
    }
    
    public String getExtraInformation() {
    	return extraInformation;
    }
    
    public void setExtraInformation(String tx) {
    	this.extraInformation = tx;
    }
	@SuppressWarnings("unchecked")
    public <X> X get(String property) {
		// The last-change column reads the inherited updated field rather than custom data; every
		// other property goes to the superclass.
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
