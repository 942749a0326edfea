/*
 * Binds contact links to the generic bulk handler adapter, passing the shared
 * ContactLinkConvertor.INSTANCE, ContactLinkBackendService as the service class, and ContactLink
 * as the entity type.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkBackendHandlerServiceAdapter;
import com.sydeto.inventory.model.ContactLink;
import com.sydeto.itinventory.client.model.UIContactLink;
import com.sydeto.itinventory.server.converter.ContactLinkConvertor;

public class ContactLinkBackendHandler extends BulkBackendHandlerServiceAdapter<ContactLink, UIContactLink, Object> {

    public ContactLinkBackendHandler() {
        super(ContactLinkConvertor.INSTANCE, ContactLinkBackendService.class, ContactLink.class);
    }
}
