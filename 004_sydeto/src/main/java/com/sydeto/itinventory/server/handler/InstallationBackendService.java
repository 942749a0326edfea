/*
 * Pages installations either by application or by server, creates one from an application name and
 * a server name, updates one by loading the stored entity and copying client fields onto it, and
 * deletes by id, all through InventoryService. Four bulk operation ids are defined, two prefixed
 * "app" and two prefixed "server". The server variants delegate to the application helpers, so
 * each pair behaves the same. Both helpers describe each installation to BulkServiceUtil by its
 * application and server names.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.AbstractBulkBackendService;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Application;
import com.sydeto.inventory.model.Installation;
import com.sydeto.inventory.model.Server;
import com.sydeto.itinventory.client.model.UIInstallation;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;

public class InstallationBackendService  
        extends AbstractBulkBackendService<Installation, UIInstallation, Object> {
    
    /**
     * Bulk ids matched in bulkOperation; the server-installation ids below reach the same helpers
     * as these application ids.
     */
    public static final String APPLICATION_INSTALLATION_BULK_CUSTOM_UPDATE = "app-installation-custom-update";
    
    public static final String APPLICATION_INSTALLATION_BULK_DELETE = "app-installation-delete";

    public static final String SERVER_INSTALLATION_BULK_CUSTOM_UPDATE = "server-installation-custom-update";
    
    public static final String SERVER_INSTALLATION_BULK_DELETE = "server-installation-delete";

    @Override
    @Transactional
    public Slice<Installation> pageLoad(int offset, int limit, SortInfo sort,
            ModelData config) throws DispatchException {
        // When "app-name" is present it takes priority, and "server-name" is used only when
        // "app-name" is null. The sort is not applied; the service gets only the offset and the
        // limit.
        String appName = (String) config.get("app-name");
        String serverName = (String) config.get("server-name");
        InventoryService invService = getInstance(InventoryService.class);
        Slice<Installation> list;
        if (appName != null) {
            Application application = invService.findApplicationByName(appName);
            list = invService.findInstallationByApplication(application.getId(), offset, limit);
        } else {
            Server server = invService.findServerByName(serverName);
            list = invService.findInstallationByServer(server.getId(), offset, limit);
        }

        return list;
    }

    @Override
    @Transactional
    public Installation onCreate(RpcMap config, 
            UIInstallation model) throws DispatchException {
        InventoryService service = getInstance(InventoryService.class);
        Application app = service.findApplicationByName(model.getApplicationName());
        Server server = service.findServerByName(model.getServerName());
        // The installation is built from names in the client model: both are looked up, their ids
        // are passed, and the third argument is null.
        return service.createIntallation(server.getId(), app.getId(), null);
    }

    @Override
    public void onDelete(RpcMap config, UIInstallation model) throws DispatchException {
        InventoryService service = getInstance(InventoryService.class);
        service.deleteApplicationInstance(model.getId());
    }

    @Override
    @Transactional
    public Installation onUpdate(RpcMap config, UIInstallation model,
            Map<String, Object> changes) throws DispatchException {
        InventoryService service = getInstance(InventoryService.class);
        // The stored installation is loaded first, so any field the converter does not set keeps
        // its saved value.
        Installation installation = service.findApplicationInstanceById(model.getId());
        getConvertor().toServer(model, installation, null);
        return service.saveApplicationInstance(installation);
    }
    
    @Transactional
    @Override
    public String bulkOperation(String operationId, Map<String, Object> config,
            List<Installation> selection) {
        if (APPLICATION_INSTALLATION_BULK_CUSTOM_UPDATE.equals(operationId)) {
            return applicationInstallationCustomUpdate(config, selection);
        } else if (APPLICATION_INSTALLATION_BULK_DELETE.equals(operationId)) {
            return applicationInstallationBulkDelete(selection);
        } else if (SERVER_INSTALLATION_BULK_CUSTOM_UPDATE.equals(operationId)) {
            return serverInstallationCustomUpdate(config, selection);
        } else if (SERVER_INSTALLATION_BULK_DELETE.equals(operationId)) {
            return serverInstallationBulkDelete(selection);
        }
        // Any unrecognised operation id returns null.
        return null;
    }

    private String serverInstallationBulkDelete(List<Installation> selection) {
        return applicationInstallationBulkDelete(selection);
    }

    private String serverInstallationCustomUpdate(Map<String, Object> config,
            List<Installation> selection) {
        return applicationInstallationCustomUpdate(config, selection);
    }

    private String applicationInstallationCustomUpdate(Map<String, Object> config,
            List<Installation> selection) {
        InventoryService service = getInstance(InventoryService.class);
        // Example: an installation of application "Billing" on server "srv01" is described as
        // "Application Billing srv01"; each changed installation is saved through
        // saveApplicationInstance.
        return BulkServiceUtil.bulkCustom(config, selection, 
                inst -> "Application " + inst.getApplication().getApplicationName()
                        + " " + inst.getServer().getServerName(), 
                service::saveApplicationInstance);
    }
    
    private String applicationInstallationBulkDelete(List<Installation> selection) {
        InventoryService service = getInstance(InventoryService.class);
        // Uses the same description format as the custom update, and each selected installation is
        // deleted by id.
        return BulkServiceUtil.bulkDelete(selection, 
                inst -> "Application " + inst.getApplication().getApplicationName()
                        + " " + inst.getServer().getServerName(),  
                inst -> service.deleteApplicationInstance(inst.getId()));
    }
}
