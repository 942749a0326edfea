/*
 * Serves list, create, update and delete requests for custom-field configurations. Listing reads
 * the caller's roles and passes a read-only flag to the convertor as its Boolean option. Creating
 * converts the client model into a new entity. It then attaches the entity either to a built-in
 * entity class or to a custom object type. Which one depends on how the model's rpc id resolves.
 * Update and delete hand the client model straight to IGwtCustomFieldService. Both services come
 * from Guice providers that are resolved on each call.
 */
package com.sydeto.dbmaster.custom.field.server.handler;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.custom.CustomObjectService;
import com.sydeto.dbmaster.custom.CustomObjectTypeEntity;
import com.sydeto.dbmaster.custom.field.client.model.UICustomFieldConfig;
import com.sydeto.dbmaster.custom.field.server.api.ICustomFieldService;
import com.sydeto.dbmaster.custom.field.server.api.IGwtCustomFieldService;
import com.sydeto.dbmaster.custom.field.server.convertor.ServerCustomFieldMapper;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.persistence.shared.ValidationException;
import com.sydeto.service.core.ISecurityContext;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;

public class CustomFieldBackendService extends AbstractBackendService<CustomFieldConfig,
                                                                      UICustomFieldConfig,
                                                                      Boolean> {
    /**
     * Providers are resolved on every request, so each call gets the service and security context
     * bound for the current scope.
     */
    @Inject
    Provider<IGwtCustomFieldService> serviceProvider;
    @Inject
    Provider<com.sydeto.service.core.ISecurityContext> contextProvider;

    @Override
    public List<CustomFieldConfig> listLoad(SortInfo sort, ModelData config) {
        ISecurityContext ctx = contextProvider.get();
        // A user counts as read-only only when they are not an admin and hold neither the
        // CONTRIBUTOR nor the FULL_CONTROL role; any one of the three is enough to edit.
        boolean readonly = !ctx.isUserAdmin()
                && !ctx.isUserInRole(Permission.Role.CONTRIBUTOR)
                && !ctx.isUserInRole(Permission.Role.FULL_CONTROL);
        if (readonly) {
            // The convertor receives TRUE as its option for read-only users; for other users this
            // method leaves the option untouched.
            setCovertorConfig(Boolean.TRUE);
        }
        return serviceProvider.get().getCustomFieldConfig();
    }
    
    @Override
    @Transactional
    public CustomFieldConfig onCreate(RpcMap config, UICustomFieldConfig model) throws ValidationException {
        // Client values are copied into a fresh CustomFieldConfig; the returned entity `c` is what
        // gets persisted and, in most branches, returned.
        final CustomFieldConfig c = getConvertor().toServer(model, new CustomFieldConfig(), null);

        final boolean personal = model.getLevel() == UICustomFieldConfig.Level.PERSONAL;
    
        ICustomFieldService service = getInstance(ICustomFieldService.class);
        // A non-null class means the rpc id names a built-in entity; null means it should be
        // looked up as a custom object type name instead.
        Class<? extends BaseCustomEntity> clazz = getInstance(ServerCustomFieldMapper.class).getClassByRpcId(model.getRpcId());

        if (clazz != null){
            service.createCustomFieldConfig(clazz, c, personal);

        } else {
            CustomObjectTypeEntity type = getInstance(CustomObjectService.class).findCustomObjectTypeByName(model.getRpcId());
            // For a custom object type, a field named "Last Change Date" is not created; the
            // existing config of that name on the type is returned, and the converted `c` is
            // discarded.
            if ("Last Change Date".equals(model.getName())){
                return service.getConfigByName(type.getObjectName(), "Last Change Date");
            }else {
                service.createCustomFieldConfig(type, c, personal);
            }
        }


        return c;
    }

    @Override
    public CustomFieldConfig onUpdate(RpcMap config, UICustomFieldConfig model, Map<String, Object> changes) throws ValidationException {
        // The whole client model goes to the service, which produces the stored result; the
        // `changes` map is not used.
        CustomFieldConfig result = serviceProvider.get().updateCustomFieldConfig(model);
        return result;
    }
    
    @Override
    public void onDelete(RpcMap config, UICustomFieldConfig model) {
        serviceProvider.get().deleteCustomFieldConfig(model);
    }
}
