/*
 * Store handler for applications. It hands the bulk adapter a fresh ApplicationConvertor, the
 * ApplicationBackendService class that does the loading, saving and bulk work, and the Application
 * entity class.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkBackendHandlerServiceAdapter;
import com.sydeto.inventory.model.Application;
import com.sydeto.itinventory.client.model.UIApplication;
import com.sydeto.itinventory.server.converter.ApplicationConvertor;

public class ApplicationBackendHandler extends BulkBackendHandlerServiceAdapter<Application, UIApplication, Object> {
    protected ApplicationBackendHandler() {
        super(new ApplicationConvertor(), ApplicationBackendService.class, Application.class);
    }
}
