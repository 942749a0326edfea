/*
 * Backs the columns store with ModelService calls for paging, updating and deleting columns.
 * pageLoad reads the model name, data source, optional object name, column name and query from the
 * request config. From these it picks one of four lookups: a paged search or a name lookup, either
 * across the whole model or inside one model object. Whole-model loads, and updates where the
 * column has a getColumnFor value, set the convertor config to ColumnConvertor.ALL_NAME and fetch
 * the owner.
 */
package com.sydeto.dbmaster.gwt.module.database.handler;

import com.sydeto.dbmaster.database.api.ModelService;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIColumn;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelDataSourceObject;
import com.sydeto.dbmaster.gwt.module.database.convertor.ColumnConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.dbmaster.model.Column;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.Map;

public class ColumnsBackendService extends
        AbstractBackendService<Column, UIColumn, Map<String, Object>> {
    /**
     * Fetch path given to the service so each column comes back with its owning object loaded.
     */
    private static final String OWNER_FETCH_PATH = "owner";

    @Override
    public Slice<Column> pageLoad(int offset, int limit, SortInfo sort,
            ModelData config) {
        String modelName        = config.get("name");
        String datasourceName   = config.get("ds");

        String query            = config.get("query");
        String modelObjectName  = config.get("object");
        String columnName       = config.get("column");

        ModelService service = getInstance(ModelService.class);
        // With no object name, the search spans every column of the model and data source.
        if (modelObjectName == null) // if paging in model use async columns search
        {
            setCovertorConfig(ColumnConvertor.ALL_NAME);
            if (columnName == null) {
                QueryRequest request = new QueryRequest(offset, limit,
                        OrderByParser.parseCustomField(sort), query);
                request.setFetchPath(OWNER_FETCH_PATH);
                return service.getColumnListByModel(modelName, datasourceName,
                        request);
            } else {
                // column-type holds an ordinal of UIModelDataSourceObject.Type. An ordinal out of
                // range throws ArrayIndexOutOfBoundsException, and a missing value fails when it
                // is unboxed.
                UIModelDataSourceObject.Type columnType = UIModelDataSourceObject.Type.values()[(Integer) config
                        .get("column-type")];
                // These asserts run only when assertions are enabled. The name lookup below
                // ignores the sort and the offset and passes only the limit.
                assert sort.getSortField().equals("name");
                assert sort.getSortDir() == Style.SortDir.ASC;
                return service.getColumnListByModel(modelName, datasourceName,
                        columnName, ColumnConvertor.getClass(columnType),
                        limit, OWNER_FETCH_PATH);
            }
        } else {
            UIModelDataSourceObject.Type modelObjectType = UIModelDataSourceObject.Type.values()[(Integer) config.get("type")];
            if (columnName == null) {
                QueryRequest request = new QueryRequest(offset, limit,
                        OrderByParser.parseCustomField(sort), query);
                return service.getColumnListByModelObject(modelName, datasourceName,
                        modelObjectName,
                        ColumnConvertor.getClass(modelObjectType), request);
            } else {
                // The object-scoped name lookup keeps the service's default order and passes no
                // fetch path.
                assert sort.getSortDir() == Style.SortDir.NONE;// should use
                                                               // default sorting
                return service.getColumnListByModelObject(modelName, datasourceName,
                        modelObjectName,
                        ColumnConvertor.getClass(modelObjectType), columnName,
                        limit, null);
            }
        }
    }

    @Override
    @Transactional
    public Column onUpdate(RpcMap config, UIColumn client,
            Map<String, Object> changes) {
        ModelService service = getInstance(ModelService.class);
        // The stored column is loaded by id, and the client's values are copied onto it before
        // saving.
        Column model = service.findColumnById(client.getId());
        
        getConvertor().toServer(client, model, null);
        
        String fetchPath = null;
        // A non-null getColumnFor makes the saved column come back with its owner loaded and
        // converted with ALL_NAME.
        if (client.getColumnFor() != null) {
            setCovertorConfig(ColumnConvertor.ALL_NAME);
            fetchPath = OWNER_FETCH_PATH;
        }
        model = service.saveColumn(model, fetchPath);
        return model;
    }

    @Override
    public void onDelete(RpcMap config, UIColumn model) throws DispatchException {
        ModelService service = getInstance(ModelService.class);
        service.deleteColumn(model.getId());
    }

}
