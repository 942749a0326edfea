/*
 * Backs the model-object store with ModelService calls. When both object name and data source are
 * non-empty, pageLoad looks up objects by exact name and type within that data source. Otherwise
 * it runs a paged query over the model. Both paths load columns, indexes, constraints and foreign
 * keys with each object. onUpdate reloads the stored object, copies the shared fields from the
 * client and saves it, and onDelete removes an object by id.
 */
package com.sydeto.dbmaster.gwt.module.database.handler;

import com.sydeto.dbmaster.database.api.ModelService;
import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelDataSourceObject;
import com.sydeto.dbmaster.gwt.module.database.convertor.ModelDataSourceObjectConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.dbmaster.model.Function;
import com.sydeto.dbmaster.model.ModelObject;
import com.sydeto.dbmaster.model.Procedure;
import com.sydeto.dbmaster.model.Table;
import com.sydeto.dbmaster.model.View;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.Map;

public class ModelDataSourceObjectBackendService 
    extends AbstractBackendService<ModelObject,UIModelDataSourceObject,Object> {

    /**
     * Comma-separated associations fetched with every object, used by both loads in pageLoad and
     * by onUpdate.
     */
    private static final String MODEL_OBJECT_FECTH_PATH = "columns,indexes,constraints,foreignKeys";

    @Override
    public Slice<ModelObject> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        ModelService service        = getInstance(ModelService.class);

        String modelName            = config.get("name");
        String dataSourceName       = config.get("ds");

        String modelObjectName      = config.get("object");

        // An empty string counts the same as null here, so a blank object name or data source
        // falls back to the paged query.
        if (modelObjectName != null && !modelObjectName.isEmpty() && dataSourceName != null && !dataSourceName.isEmpty()) {
            assert OrderByParser.parseCustomField(sort).getField().equals("type");
            assert OrderByParser.parseCustomField(sort).isAsc();
            // type holds an ordinal of UIModelDataSourceObject.Type. The switch maps it to the
            // server entity class, and any constant not listed leaves serverType null.
            UIModelDataSourceObject.Type type = UIModelDataSourceObject.Type.values()[(Integer) config.get("type")];
            Class<? extends ModelObject> serverType = null;
            switch(type) {
                case TABLE:     serverType = Table.class;     break;
                case VIEW:      serverType = View.class;      break;
                case PROCEDURE: serverType = Procedure.class; break;
                case FUNCTION:  serverType = Function.class;  break;
                default:                                      break;
            }
            // This branch ignores offset and query and passes only the limit.
            return service.getModelObjectList(modelName, dataSourceName, modelObjectName, serverType, limit, MODEL_OBJECT_FECTH_PATH);
        } else {
            String query            = config.get("query");
            QueryRequest request = new QueryRequest(offset,limit,  OrderByParser.parseCustomField(sort), query);
            request.setFetchPath(MODEL_OBJECT_FECTH_PATH);
            return service.getModelObjectList(modelName, dataSourceName, request);
        }
    }


    @Override
    public void onDelete(RpcMap config,UIModelDataSourceObject model) throws DispatchException {
        ModelService service = getInstance(ModelService.class);
        service.deleteModelObject(model.getId());
    }

    @Override
    @Transactional
    public ModelObject onUpdate(RpcMap config,UIModelDataSourceObject client,
            Map<String, Object> changes) throws DispatchException {
        ModelService service = getInstance(ModelService.class);
        // The object is loaded with the same fetch path as pageLoad before the client's values are
        // copied onto it.
        ModelObject model = service.findModelObjectById(client.getId(),MODEL_OBJECT_FECTH_PATH);
        ModelDataSourceObjectConvertor.INSTANCE.toServer(client, model, null);
        model = service.saveModelObject(model);
        return model;
    }
}
