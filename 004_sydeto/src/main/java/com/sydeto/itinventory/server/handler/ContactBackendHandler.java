/*
 * Wires contacts into the generic bulk handler adapter by supplying a fresh ContactConvertor,
 * ContactBackendService as the class doing the work, and Contact as the entity type.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkBackendHandlerServiceAdapter;
import com.sydeto.inventory.model.Contact;
import com.sydeto.itinventory.client.model.UIContact;
import com.sydeto.itinventory.server.converter.ContactConvertor;

public class ContactBackendHandler extends BulkBackendHandlerServiceAdapter<Contact, UIContact, Object> {

    public ContactBackendHandler() {
        super(new ContactConvertor(), ContactBackendService.class, Contact.class);
    }
}
