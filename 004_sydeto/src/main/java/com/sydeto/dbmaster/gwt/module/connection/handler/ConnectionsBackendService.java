/*
 * Server side of the editable connection store: it pages connections through the GWT connection
 * service and turns client create, update, delete and bulk requests into calls on the connection
 * service. Each method fetches its service from the injector per call, and the inherited convertor
 * maps the UI model onto a DatabaseConnection. Delete, update and bulk run under @Transactional;
 * create and page load do not.
 */
package com.sydeto.dbmaster.gwt.module.connection.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.AbstractBulkBackendService;
import com.sydeto.dbmaster.gwt.module.connection.client.model.UIConnectionInfo;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.gwt.dispatch.shared.ActionException;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.itinventory.server.handler.BulkServiceUtil;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.service.connection.api.ConnectionService;
import com.sydeto.service.connection.api.GwtConnectionService;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.ConstraintViolationApiException;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;

public class ConnectionsBackendService extends AbstractBulkBackendService<DatabaseConnection, UIConnectionInfo, Object> {
    /**
     * Operation ids matched by bulkOperation; any other id makes it return null.
     */
    public static final String CONNECTION_BULK_CUSTOM_UPDATE = "connection-custom";
    public static final String CONNECTION_BULK_DELETE = "connection-delete";

    @Override
    public Slice<DatabaseConnection> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        GwtConnectionService service = getInstance(GwtConnectionService.class);
        String name = (String)config.get("name");
        String query = (String)config.get("query");

        // OrderByParser converts the client sort, given the custom field name "custom-Last Change
        // Date". The QueryRequest then bundles paging, order and the free-text query, while the
        // name filter goes to the service as a separate argument.
        OrderBy orderBy = OrderByParser.parseCustomField(sort, "custom-Last Change Date");
        QueryRequest request = new QueryRequest(offset, limit, orderBy, query);
        return service.getConnectionSlice(request, name);
    }
    
    @Override
    public DatabaseConnection onCreate(RpcMap config, UIConnectionInfo model) {
        // Maps the client model onto a fresh entity, so only the fields the convertor copies are
        // set before createConnection is called.
        DatabaseConnection connection = getConvertor().toServer(model, new DatabaseConnection(),null);
        ConnectionService service = getInstance(ConnectionService.class);
        return service.createConnection(connection);
    }
    
    @Override
    @Transactional
    public void onDelete(RpcMap config, UIConnectionInfo model) throws DispatchException {
        ConnectionService service = getInstance(ConnectionService.class);
        try {
            DatabaseConnection serverModel = service.findConnectionById(model.getId());
            service.deleteConnection(serverModel);
        } catch ( ConstraintViolationApiException e) {
            throw new ActionException( String.format("Cannot delete connection %s as "
                    + "it being used by model(s)", model.getName()));
        }
    }

    @Override
    @Transactional
    public DatabaseConnection onUpdate(RpcMap config, UIConnectionInfo model, Map<String,Object> changes) {
        ConnectionService service = getInstance(ConnectionService.class);
        // Loads the stored entity and lets the convertor overwrite it from the model, so fields
        // the convertor leaves alone keep their stored values; the changes map is not consulted.
        DatabaseConnection connection = service.findConnectionById(model.getId());
        getConvertor().toServer(model, connection, null);
        return service.updateConnection(connection);
    }


    @Override @Transactional
    public String bulkOperation(String operationId, Map<String, Object> config, List<DatabaseConnection> list) {
        if (CONNECTION_BULK_DELETE.equals(operationId)) {
            return connectionBulkDelete(list);
        } else if (CONNECTION_BULK_CUSTOM_UPDATE.equals(operationId)) {
            return connectionBulkCustomUpdate(config, list);
        } else {
            return null;
        }
    }

    private String connectionBulkCustomUpdate(Map<String, Object> config, List<DatabaseConnection> selected) {
        ConnectionService service = getInstance(ConnectionService.class);
        // Both bulk helpers delegate to BulkServiceUtil, passing it the name getter and the
        // matching ConnectionService method.
        return BulkServiceUtil.bulkCustom(config, selected, DatabaseConnection::getName, service::updateConnection);
    }

    private String connectionBulkDelete(List<DatabaseConnection> selected) {
        ConnectionService service = getInstance(ConnectionService.class);
        return BulkServiceUtil.bulkDelete(selected, DatabaseConnection::getName, service::deleteConnection);
    }

}
