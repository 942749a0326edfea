package com.sydeto.inventory.api;

import com.sydeto.inventory.impl.ContactLinkServiceImpl;
import com.sydeto.inventory.model.Contact;
import com.sydeto.inventory.model.ContactLink;
import com.sydeto.persistence.BaseEntity;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.google.inject.ImplementedBy;

import java.util.List;

/**
 * Links between contacts and the applications, servers, jobs and databases they care for.
 */
@ImplementedBy(ContactLinkServiceImpl.class)
public interface ContactLinkService {
    Slice<ContactLink> findContactLinksByApplicationName(String applicationName, QueryRequest request);

    Slice<ContactLink> findContactLinksByServerName(String serverName, QueryRequest request);

    Slice<ContactLink> findContactLinksByJobName(String jobName, String jobType, String serverName, QueryRequest request);

    /**
     * Every link whose owner is of the given class (Application, Server, Job or Database); a
     * request with a limit pages the list.
     */
    List<ContactLink> findAllByClass(Class<? extends BaseEntity> ownerClass, QueryRequest request);

    ContactLink findContactLinkById(long id);

    ContactLink persistContactLink(ContactLink contactLink);

    ContactLink mergeContactLink(ContactLink contactLink);

    void deleteContactLink(long id);

    Contact findContactById(long id);

    /**
     * The contact of the current project with this name, ignoring case.
     */
    Contact findContactByName(String name);
}
