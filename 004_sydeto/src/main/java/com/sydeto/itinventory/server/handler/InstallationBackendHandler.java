/*
 * Wires the shared InstallationConvertor.INSTANCE, the InstallationBackendService class and the
 * Installation entity class into the bulk-capable adapter for UIInstallation models.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkBackendHandlerServiceAdapter;
import com.sydeto.inventory.model.Installation;
import com.sydeto.itinventory.client.model.UIInstallation;
import com.sydeto.itinventory.server.converter.InstallationConvertor;

public class InstallationBackendHandler 
            extends BulkBackendHandlerServiceAdapter<Installation, UIInstallation, Object> {
    public InstallationBackendHandler() {
        super(InstallationConvertor.INSTANCE,InstallationBackendService.class,Installation.class);
    }
}
