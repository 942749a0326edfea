package com.sydeto.inventory.api;

import com.sydeto.inventory.impl.ContactServiceImpl;
import com.sydeto.inventory.model.Contact;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.google.inject.ImplementedBy;

/**
 * Contacts of the current project.
 */
@ImplementedBy(ContactServiceImpl.class)
public interface ContactService {
    Slice<Contact> getContactList(QueryRequest request);

    /**
     * The page of limit contacts, sorted by name, that holds the given name; the page, not offset,
     * decides where it starts.
     */
    Slice<Contact> getContactList(int offset, int limit, String name);

    Contact findContactById(long id);

    void createContact(Contact contact);

    Contact saveContact(Contact contact);

    void deleteContact(long id);
}
