/*
 * Serves the grid of usage links between databases and applications from either side. pageLoad
 * lists usages for an application name or for a connection and database pair, and create, update
 * and delete map straight onto InventoryService usage calls. bulkOperation routes four operation
 * ids, two for the database view and two for the application view, onto one delete routine and one
 * custom-update routine, each giving BulkServiceUtil a label and a per-item action.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.AbstractBulkBackendService;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.DatabaseUsage;
import com.sydeto.itinventory.client.model.UIDatabaseUsage;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;

public class DbUsageBackendService extends
        AbstractBulkBackendService<DatabaseUsage, UIDatabaseUsage, Object> {

    public static final String DATABASE_DBUSAGE_BULK_CUSTOM_UPDATE = "database-dbusage-custom-update";
    public static final String DATABASE_DBUSAGE_BULK_DELETE = "database-dbusage-delete";

    public static final String APPLICATION_DBUSAGE_BULK_CUSTOM_UPDATE = "app-dbusage-custom-update";
    public static final String APPLICATION_DBUSAGE_BULK_DELETE = "app-dbusage-delete";

    @Override
    public Slice<DatabaseUsage> pageLoad(int offset, int limit, SortInfo sort,
            ModelData config) throws DispatchException {
        // Paging hands offset and limit straight to the finders.
        InventoryService invService = getInstance(InventoryService.class);
        String appName = (String) config.get("ApplicationName");

        // for app view
        if (appName != null) {
            return invService.findDBUsageByApplicationName(appName, offset, limit);
        }

        // for db view
        String connectionName = (String) config.get("ConnectionName");
        String dbName = (String) config.get("DatabaseName");
        return invService.findDBUsageByConnectionNameDbName(connectionName, dbName, offset, limit);
    }

    @Override
    public DatabaseUsage onCreate(RpcMap config, UIDatabaseUsage model)
            throws DispatchException {

        // The role is read from the model's custom data under UsageRoles and may be null; the
        // usage is created from the model's database and application ids.
        String role = (String) model.getCustomData("UsageRoles");
        InventoryService service = getInstance(InventoryService.class);
        DatabaseUsage dbUsage = service.createDbUsage(model.getDatabaseId(), model.getApplicationId(), role);
        return dbUsage;
    }

    @Override
    public void onDelete(RpcMap config, UIDatabaseUsage model)
            throws DispatchException {
        InventoryService invService = getInstance(InventoryService.class);
        invService.deleteDbUsage(model.getId());
    }

    @Override
    public DatabaseUsage onUpdate(RpcMap config, UIDatabaseUsage model,
            Map<String, Object> changes) throws DispatchException {
        InventoryService service = getInstance(InventoryService.class);
        // The stored usage is loaded by id and the UI values are copied onto it before
        // updateDbUsage saves it and returns the result.
        DatabaseUsage dbUsage = service.findDbUsageById(model.getId());
        getConvertor().toServer(model, dbUsage, null);
        return service.updateDbUsage(dbUsage);
    }

    @Override
    @Transactional
    public String bulkOperation(String operationId, Map<String, Object> config,
            List<DatabaseUsage> list) {

        // An operation id matching none of the four constants returns null.
        if (DATABASE_DBUSAGE_BULK_CUSTOM_UPDATE.equals(operationId)) {
            return databaseDbUsageCustomUpdate(config, list);
        } else if (DATABASE_DBUSAGE_BULK_DELETE.equals(operationId)) {
            return databaseDbUsagetBulkDelete(list);
        } else if (APPLICATION_DBUSAGE_BULK_CUSTOM_UPDATE.equals(operationId)) {
            return applicationDbUsageCustomUpdate(config, list);
        } else if (APPLICATION_DBUSAGE_BULK_DELETE.equals(operationId)) {
            return applicationDbUsagetBulkDelete(config, list);
        }
        return null;
    }

    /**
     * The application-view operations delegate to the database-view routines, so both views share
     * one delete path and one update path.
     */
    private String applicationDbUsagetBulkDelete(Map<String, Object> config,
            List<DatabaseUsage> selected) {
        return databaseDbUsagetBulkDelete(selected);
    }

    private String applicationDbUsageCustomUpdate(Map<String, Object> config,
            List<DatabaseUsage> selected) {
        return databaseDbUsageCustomUpdate(config, selected);
    }

    /**
     * Labels each usage as "Application" followed by the database name and the application name,
     * so database D1 and application A1 give "Application D1 A1", then deletes it by id.
     */
    private String databaseDbUsagetBulkDelete(List<DatabaseUsage> selected) {
        InventoryService service = getInstance(InventoryService.class);
        return BulkServiceUtil.bulkDelete(selected, 
                           dbUsage -> "Application "+dbUsage.getDatabase().getDatabaseName()+
                                      " "+dbUsage.getApplication().getApplicationName(),
                              dbUsage -> service.deleteDbUsage(dbUsage.getId()));
    }

    /**
     * Uses the same label and saves each usage with updateDbUsage after the custom update from
     * config is applied.
     */
    private String databaseDbUsageCustomUpdate(Map<String, Object> config,
            List<DatabaseUsage> selected) {
        InventoryService service = getInstance(InventoryService.class);
        return BulkServiceUtil.bulkCustom(config, selected, 
                           dbUsage -> "Application "+dbUsage.getDatabase().getDatabaseName()+
                                      " "+dbUsage.getApplication().getApplicationName(), 
                              service::updateDbUsage);
    }
    
}
