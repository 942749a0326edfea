package com.sydeto.inventory.api;

import com.sydeto.inventory.impl.ExternalLinkServiceImpl;
import com.sydeto.inventory.model.Application;
import com.sydeto.inventory.model.ExternalLink;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.google.inject.ImplementedBy;

/**
 * Links from an application to outside resources.
 */
@ImplementedBy(ExternalLinkServiceImpl.class)
public interface ExternalLinkService {
    Slice<ExternalLink> findExternalLinksByObject(Application application, QueryRequest request);

    ExternalLink findExternalLinkById(long id);

    void createExternalLink(ExternalLink externalLink);

    /**
     * Stores the link's values; it stays with the application it belongs to.
     */
    ExternalLink updateExternalLink(ExternalLink externalLink);

    void deleteExternalLink(long id);
}
