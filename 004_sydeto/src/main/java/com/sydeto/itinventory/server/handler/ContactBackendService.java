/*
 * Backs the contact grid. It pages contacts either by name or by a query filter with sorting, and
 * creates, updates, deletes and looks up single contacts by id. It also runs bulk delete and bulk
 * custom-field updates through BulkServiceUtil. Every public method except findEntityById runs
 * under @Transactional, and each method fetches ContactService with getInstance.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.AbstractBulkBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.inventory.api.ContactService;
import com.sydeto.inventory.model.Contact;
import com.sydeto.itinventory.client.model.UIContact;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;

public class ContactBackendService extends AbstractBulkBackendService<Contact, UIContact, Object> {

    @Override
    @Transactional
    public Slice<Contact> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        ContactService service = getInstance(ContactService.class);
        String name = (String) config.get("name");
        // A "name" entry switches to a name search that takes no sort. The asserts require the
        // grid to sort by ContactName ascending in that case, and they only run when assertions
        // are enabled.
        if (name != null) {
            assert OrderByParser.parseCustomField(sort).getField().equals("ContactName");
            assert OrderByParser.parseCustomField(sort).isAsc();
            return service.getContactList(offset, limit, name);
        } else {
            // Without a name, the optional "query" text becomes the filter, and it may be null.
            String filter = (String) config.get("query");
            QueryRequest request = new QueryRequest(offset, limit, OrderByParser.parseCustomField(sort), filter);
            return service.getContactList(request);
        }
    }

    @Override
    @Transactional
    public Contact onCreate(RpcMap config, UIContact model) throws DispatchException {
        Contact contact = new Contact();
        getConvertor().toServer(model, contact, null);
        final ContactService service = getInstance(ContactService.class);
        // Returns the same instance that was handed to createContact, not a value returned by the
        // service.
        service.createContact(contact);
        return contact;
    }

    @Override
    @Transactional
    public void onDelete(RpcMap config, UIContact model) throws DispatchException {
        final ContactService service = getInstance(ContactService.class);
        service.deleteContact(model.getId());
    }

    @Override
    @Transactional
    public Contact onUpdate(RpcMap config, UIContact client, Map<String, Object> changes) throws DispatchException {
        final ContactService service = getInstance(ContactService.class);
        // The stored contact is loaded so the convertor overwrites its fields, and the result of
        // saveContact is returned.
        Contact contact = service.findContactById(client.getId());
        getConvertor().toServer(client, contact, null);
        return service.saveContact(contact);
    }

    /**
     * Operation ids accepted by bulkOperation; any other id yields null.
     */
    public static final String CONTACT_BULK_CUSTOM_UPDATE = "contact-custom";
    public static final String CONTACT_BULK_DELETE = "contact-delete";

    @Override
    @Transactional
    public String bulkOperation(String operationId, Map<String, Object> config, List<Contact> selected) {
        if (CONTACT_BULK_DELETE.equals(operationId)) {
            return contactBulkDelete(selected);
        }
        if (CONTACT_BULK_CUSTOM_UPDATE.equals(operationId)) {
            return contactBulkCustom(config, selected);
        }
        return null;
    }

    private String contactBulkDelete(List<Contact> selected) {
        ContactService service = getInstance(ContactService.class);
        // Each contact is labelled by its name in the HTML log and deleted by id.
        return BulkServiceUtil.bulkDelete(
                selected, Contact::getContactName,
                server -> service.deleteContact(server.getId())
        );
    }

    private String contactBulkCustom(Map<String, Object> config, List<Contact> selected) {
        ContactService service = getInstance(ContactService.class);
        // Merges the whole config map into each contact's custom fields and saves each contact on
        // its own.
        return BulkServiceUtil.bulkCustom(
                config,
                selected,
                Contact::getContactName,
                service::saveContact
        );
    }

    @Override
    public Contact findEntityById(long id) {
        final ContactService service = getInstance(ContactService.class);
        return service.findContactById(id);
    }
}
