/*
 * Store handler for application links. It configures the bulk adapter with the shared
 * ApplicationLinkConvertor.INSTANCE, the ApplicationLinkBackendService class and the
 * ApplicationLink entity class, and its public constructor takes no arguments.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkBackendHandlerServiceAdapter;
import com.sydeto.inventory.model.ApplicationLink;
import com.sydeto.itinventory.client.model.UIApplicationLink;
import com.sydeto.itinventory.server.converter.ApplicationLinkConvertor;

public class ApplicationLinkBackendHandler extends
    BulkBackendHandlerServiceAdapter<ApplicationLink, UIApplicationLink, Object> {
    
    public ApplicationLinkBackendHandler() {
        super(ApplicationLinkConvertor.INSTANCE, ApplicationLinkBackendService.class, ApplicationLink.class);
    }

}
