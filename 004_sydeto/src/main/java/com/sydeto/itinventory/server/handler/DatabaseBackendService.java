/*
 * Backs the database grid. pageLoad either lists a window of databases keyed by a connection and
 * database name or pages through a filtered, sorted query, and the update, delete and lookup
 * methods each go through InventoryService. bulkOperation dispatches four operation ids to
 * routines that hand BulkServiceUtil a per-item label and action: delete databases, add or remove
 * application usage links, or apply a custom update.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.AbstractBulkBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Database;
import com.sydeto.inventory.model.DatabaseUsage;
import com.sydeto.itinventory.client.model.UIDatabase;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;

public class DatabaseBackendService extends AbstractBulkBackendService<Database, UIDatabase, Object> {
    
    public static final String DATABASE_BULK_DELETE = "database-delete";
    public static final String DATABASE_BULK_ADD_APPLICATION = "database-add-application";
    public static final String DATABASE_BULK_DELETE_APPLICATION = "database-delete-application";
    public static final String DATABASE_BULK_CUSTOM_UPDATE = "database-custom";

    @Override
    @Transactional
    public Slice<Database> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        InventoryService service = getInstance(InventoryService.class);

        String connectionName = (String)config.get("connection");
        String dbName = (String)config.get("dbName");
        
        // When both connection and dbName are present, the list is fetched from that pair with
        // limit alone, without offset or the query filter. The asserts, when assertions are
        // enabled, check that the sort is ascending by ConnectionName, the order this path
        // assumes.
        if (connectionName!=null && dbName!=null){
            assert(OrderByParser.parseCustomField(sort).getField().equals("ConnectionName"));
            assert(OrderByParser.parseCustomField(sort).isAsc());
            return service.getDatabaseList(limit, connectionName, dbName);
        }
        // Otherwise query becomes the text filter of a regular offset and limit request, and it
        // may be null.
        String filter = (String) config.get("query");
        QueryRequest request = new QueryRequest(offset, limit, OrderByParser.parseCustomField(sort),filter);
        return service.getDatabaseList(request);     
    }

    @Override
    @Transactional
    public void onDelete(RpcMap config, UIDatabase model) throws DispatchException {
        InventoryService service = getInstance(InventoryService.class);
        service.deleteDatabase(model.getId());
    }

    @Override
    @Transactional
    public Database onUpdate(RpcMap config, UIDatabase model, Map<String, Object> changes) throws DispatchException {
        InventoryService service = getInstance(InventoryService.class);
        // The stored database is loaded by id and the UI values are copied onto it before
        // updateDatabase saves it and returns the result.
        Database database = service.findDatabaseById(model.getId());
        getConvertor().toServer(model, database, null);
        return service.updateDatabase(database);
    }

    @Override
    @Transactional
    public String bulkOperation(String operationId, Map<String, Object> config, List<Database> selected) {
        // Checked in order; an id matching none of the four constants returns null.
        if (DATABASE_BULK_DELETE.equals(operationId)){
            return databaseBulkDelete(selected);
        } else if (DATABASE_BULK_ADD_APPLICATION.equals(operationId)) {
            return databaseBulkAddApplication(config, selected);
        } else if (DATABASE_BULK_DELETE_APPLICATION.equals(operationId)) {
            return databaseBulkDeleteApplication(config, selected);
        } else if (DATABASE_BULK_CUSTOM_UPDATE.equals(operationId)){
            return databaseBulkCustomUpdate(config, selected);
        }
        return null;
    }

    private String databaseBulkCustomUpdate(Map<String, Object> config, List<Database> selected) {
        InventoryService service = getInstance(InventoryService.class);
        return BulkServiceUtil.bulkCustom(config, selected,
                db ->"Databae "+db.getConnectionName()+" "+db.getDatabaseName(),
                service::updateDatabase);
    }

    /**
     * Hands BulkServiceUtil the usage finder, accessors for a usage's database and application,
     * and a delete-by-id action for usage rows tied to the selected databases.
     */
    private String databaseBulkDeleteApplication(Map<String, Object> config, List<Database> selected) {
        InventoryService service = getInstance(InventoryService.class);
        return BulkServiceUtil.bulkDeleteRelation(config, selected,
                                                  db -> "Database usage " + db.getConnectionName(),
                                                  service::getDBUsageList, 
                                                  DatabaseUsage::getDatabase,
                                                  DatabaseUsage::getApplication,
                                                  dbUsage -> service.deleteDbUsage(dbUsage.getId()));
    }

    /**
     * Same inputs as the removal routine, but the action creates a usage from the database id and
     * an application id with a null role.
     */
    private String databaseBulkAddApplication(Map<String, Object> config, List<Database> selected) {
        InventoryService service = getInstance(InventoryService.class);
        return BulkServiceUtil.bulkAddRelation(config, selected,
                            db -> "Databae usage for " + db.getConnectionName(),
                            service::getDBUsageList, 
                            DatabaseUsage::getDatabase,
                            DatabaseUsage::getApplication,
                            (db, applicationId) -> service.createDbUsage(db.getId(), applicationId, null));
    }

    /**
     * Deletes each selected database by id; the label combines the connection name and the
     * database name.
     */
    private String databaseBulkDelete(List<Database> selected) {
        InventoryService service = getInstance(InventoryService.class);
        return BulkServiceUtil.bulkDelete(selected,
                        db -> "Delete databae " + db.getConnectionName() + " " + db.getDatabaseName(),
                        db -> service.deleteDatabase(db.getId()));
    }

    /**
     * Resolves an entity by primary key through InventoryService.
     */
    @Override
    public Database findEntityById(long id) {
        InventoryService service = getInstance(InventoryService.class);
        return service.findDatabaseById(id);
    }
}
