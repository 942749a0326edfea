/*
 * Connects the bulk backend adapter for external links to the shared ExternalLinkConvertor
 * instance and to ExternalLinkBackendService, named by class with the ExternalLink entity type.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkBackendHandlerServiceAdapter;
import com.sydeto.inventory.model.ExternalLink;
import com.sydeto.itinventory.client.model.UIExternalLink;
import com.sydeto.itinventory.server.converter.ExternalLinkConvertor;

public class ExternalLinkBackendHandler extends
        BulkBackendHandlerServiceAdapter<ExternalLink, UIExternalLink, Object> {

    public ExternalLinkBackendHandler() {
        super(ExternalLinkConvertor.INSTANCE, ExternalLinkBackendService.class, ExternalLink.class);
    }
    
}
