/*
 * Link record tying a contact to an application, server, database or job. The contact's name and
 * status are held as plain fields outside custom data. get serves the name under NAME. refreshTo
 * copies both fields when one link is refreshed from another.
 */
package com.sydeto.itinventory.client.model;

import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

public class UIContactLink extends UIBaseCustomEntity {
    public static final String RPC_ID = "contactlink";
    public static final String STORE = "inv_contactlinks_store";
    public static final String PARAM_LINK_TYPE = "type";
    public static final String PARAM_OBJECT_ID = "id";
    
    public static final String FIELD_LAST_UPDATED = "custom-Last Change Date";    

    
    public static final String NAME = "ContactName";
    public static final String ROLE = "ContactRole";
    public static final String LOCATION = "Location";
    public static final String STATUS_INACTIVE = "Inactive";
    
    public enum ContactLinkType {
        APPLICATION, SERVER, DATABSE, JOB
    }
    
    private String contactName;
    /**
     * Not served by get, so it is reachable only through getContactStatus.
     */
    private String contactStatus;

    public String getContactName() {
        return contactName;
    }
    
    public void setContactName(String contactName) {
        this.contactName = contactName;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        // FIELD_LAST_UPDATED maps to updated and NAME to contactName; other properties go to the
        // superclass.
        if (FIELD_LAST_UPDATED.equals(property)) {
            return (X) this.updated;
        } else if (NAME.equals(property)) {
            return (X) contactName;
        } else {
            return super.get(property);
        }
    }
       
    @Override
    public String getRpcId() {
        return RPC_ID;
    }
    
    public String getContactStatus() {
        return contactStatus;
    }
    
    public void setContactStatus(String contactStatus) {
        this.contactStatus =contactStatus;
    }
    
    @Override
    public void refreshTo(UIBaseEntity model) {
        super.refreshTo(model);
        UIContactLink other = (UIContactLink)model;
        this.contactName = other.contactName;
        this.contactStatus = other.contactStatus;
    }
}
