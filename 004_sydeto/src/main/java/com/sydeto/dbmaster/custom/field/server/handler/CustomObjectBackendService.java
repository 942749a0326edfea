/*
 * Handles paged listing, creation, update, deletion and named bulk operations for instances of
 * custom object types. Paging reads the type name, a query string and an optional id from the
 * request config and builds a QueryRequest. Create looks up the object type by the model's rpc id.
 * Update and delete reload the persisted entity by id before acting. Bulk operations dispatch on
 * an operation id to BulkServiceUtil. BulkServiceUtil receives a label function and a per-item
 * CustomObjectService method.
 */
package com.sydeto.dbmaster.custom.field.server.handler;

import com.sydeto.dbmaster.custom.CustomObjectEntity;
import com.sydeto.dbmaster.custom.CustomObjectService;
import com.sydeto.dbmaster.custom.CustomObjectServiceImpl;
import com.sydeto.dbmaster.custom.CustomObjectTypeEntity;
import com.sydeto.dbmaster.gwt.module.bulk.handler.AbstractBulkBackendService;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.OrderByParser;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.itinventory.server.handler.BulkServiceUtil;
import com.sydeto.persistence.shared.entity.UICustomObjectEntity;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;

/**
 * Backend service responsible for loading data for instances list of custom object.
 */
public class CustomObjectBackendService extends AbstractBulkBackendService<CustomObjectEntity, 
                                                                           UICustomObjectEntity, 
                                                                           Object> {

    /**
     * These ids are matched in bulkOperation; a request with any other id gets null back.
     */
    public static final String CUSTOMOBJECT_BULK_CUSTOM_UPDATE = "customobject-custom";
    public static final String CUSTOMOBJECT_BULK_DELETE          = "customobject-delete";

    @Inject
    Provider<CustomObjectService> serviceProvider;
    @Inject
    Provider<ISecurityContext> contextProvider;

    @Override
    public Slice<CustomObjectEntity> pageLoad(int offset, int limit, 
                                              SortInfo sort, ModelData config) 
                                              throws DispatchException
    {
        // The config carries the type name under "type", the filter text under "query", and a Long
        // under "name".
        String clazz = config.get("type");
        String query = config.get("query");
        Long id = config.get("name");
        // The client's sort is turned into an order-by through the custom-field parser before the
        // offset and limit are applied.
        QueryRequest request = new QueryRequest(offset, limit, OrderByParser.parseCustomField(sort), query);
        CustomObjectService customObjectService = serviceProvider.get();
        // When "name" holds a value, the overload taking an id exists only on
        // CustomObjectServiceImpl. A bound service of any other class would fail with
        // ClassCastException.
        return id != null ? 
                                ((CustomObjectServiceImpl) customObjectService).getCustomObjectSlice(clazz, id, request):
                                customObjectService.getCustomObjectSlice(clazz, request);
    }
    
    @Override
    @Transactional
    public CustomObjectEntity onCreate(RpcMap config, UICustomObjectEntity model) throws DispatchException {
        CustomObjectEntity server = new CustomObjectEntity();
        // The convertor fills the new entity from the model, but the type link is set separately
        // below.
        getConvertor().toServer(model, server, null);
        String entityName = model.getRpcId();
        CustomObjectService customObjectService = serviceProvider.get();
        // The model's rpc id is the type name, and the type must be attached before
        // createCustomObject is called.
        CustomObjectTypeEntity entityType = customObjectService.findCustomObjectTypeByName(entityName);
        server.setEntityType(entityType);
        return customObjectService.createCustomObject(server);
    }
    
    @Override
    @Transactional
    public void onDelete(RpcMap config, UICustomObjectEntity model) throws DispatchException {
        CustomObjectService customObjectService = serviceProvider.get();
        // The instance is reloaded by id, so the service deletes the persisted entity rather than
        // the client's copy.
        customObjectService.deleteCustomObject(customObjectService.findObjectById(model.getId()));
    }

    @Override
    @Transactional
    public CustomObjectEntity onUpdate(RpcMap config, UICustomObjectEntity model, Map<String, Object> changes) throws DispatchException {
        CustomObjectService customObjectService = serviceProvider.get();
        CustomObjectEntity server = customObjectService.findObjectById(model.getId());
        // Client values are copied onto the loaded persistent entity instead of a new one, so its
        // id and stored state are kept.
        getConvertor().toServer(model, server, null);
        return serviceProvider.get().updateCustomObject(server);
    }

    @Override
    @Transactional
    public String bulkOperation(String operationId, Map<String, Object> config, List<CustomObjectEntity> selected) {
        if (CUSTOMOBJECT_BULK_DELETE.equals(operationId)) {
            return customobjectBulkDelete(selected);
        }
        if (CUSTOMOBJECT_BULK_CUSTOM_UPDATE.equals(operationId)) {
            // The whole request config is passed on, so it carries whatever field values the bulk
            // update applies.
            return customobjectBulkCustom(config,selected);
        }
        return null;
    }
    
    private String customobjectBulkCustom(Map<String, Object> config, List<CustomObjectEntity> selected) {
        CustomObjectService service = getInstance(CustomObjectService.class);
        // Each item is labelled as discriminator, a space, then id; for example, discriminator
        // "Printer" with id 7 gives "Printer 7".
        return BulkServiceUtil.bulkCustom(config, selected,
                customObjectEntity -> customObjectEntity.getDiscriminator()+" "+customObjectEntity.getId(),
                service::updateCustomObject);
    }

    
    private String customobjectBulkDelete(List<CustomObjectEntity> selected) {
        CustomObjectService service = getInstance(CustomObjectService.class);
        // Each selected instance is removed through deleteCustomObject, and the same
        // discriminator-plus-id label is used per item.
        return BulkServiceUtil.bulkDelete(selected, 
                customObjectEntity -> customObjectEntity.getDiscriminator()+" "+customObjectEntity.getId(),
                service::deleteCustomObject);
    }
}
