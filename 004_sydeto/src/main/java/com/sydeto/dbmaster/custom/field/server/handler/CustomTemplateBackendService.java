/*
 * Manages template custom-field configurations that belong to a domain rather than to a project or
 * user. The domain arrives under the config key "id" for both listing and creation. Create and
 * update clear the project and user before saving, so every stored template is detached from both.
 * The class-level @Transactional makes Guice wrap each public method in a transaction.
 */
package com.sydeto.dbmaster.custom.field.server.handler;

import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.custom.field.client.model.UICustomFieldConfig;
import com.sydeto.dbmaster.custom.field.server.api.ICustomFieldService;
import com.sydeto.dbmaster.custom.field.server.convertor.CustomFieldConfigConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.List;
import java.util.Map;

@Transactional
public class CustomTemplateBackendService extends AbstractBackendService<CustomFieldConfig, UICustomFieldConfig, Boolean>{

    @Override
    public CustomFieldConfig onCreate(RpcMap config, UICustomFieldConfig model) throws DispatchException {
        CustomFieldConfig c = (CustomFieldConfig) getConvertor().toServer(model, new CustomFieldConfig(), null);
        // Clearing project and user marks the config as a template, and
        // persistTemplateCustomFieldConfig stores it under the given domain.
        c.setProject(null);
        c.setUser(null);
        // the domain comes as "id", as in listLoad
        c.setDomain((String) config.get("id"));
        ICustomFieldService service = getInstance(ICustomFieldService.class);
        return service.persistTemplateCustomFieldConfig(c);
    }

    @Override
    public void onDelete(RpcMap config, UICustomFieldConfig model) throws DispatchException {
        long configId = model.getId();
        ICustomFieldService service = getInstance(ICustomFieldService.class);
        service.deleteTemplateCustomFieldConfig(configId);
    }

    @Override
    public CustomFieldConfig onUpdate(RpcMap config, UICustomFieldConfig model, Map<String, Object> changes) throws DispatchException {
        ICustomFieldService service = getInstance(ICustomFieldService.class);
        // The stored config is loaded and then overwritten with the client values, so the merge
        // works on the same row.
        CustomFieldConfig c = service.findById(model.getId());
        CustomFieldConfigConvertor.INSTANCE.toServer(model, c, null);
        // The model's type is cast to the server enum before being compared with the config's
        // type.
        CustomFieldChangeType.changeType(c.getType(), 
                CustomFieldConfigConvertor.enumCast(CustomFieldConfig.Type.class, model.getType()));
        c.setUser(null);
        c.setProject(null);
        // The user and project are cleared again before merging, so an update can never tie a
        // template to a project or user.
        return service.mergeCustomFieldConfig(c);
    }

    @Override
    public List<CustomFieldConfig> listLoad(SortInfo sort, ModelData config) throws DispatchException {
        ICustomFieldService service = getInstance(ICustomFieldService.class);
        String domain = config.get("id");
        // The "id" key holds the domain name, the same key onCreate reads.
        return service.getTemplateCustomConfigList(domain);
    };
}
