/*
 * Lists, creates, updates and deletes custom object types. Each type has a name,
 * create/update/delete/hidden permission flags and a tab caption. Listing loads pairs of type and
 * Boolean key from CustomObjectServiceImpl. It splits each pair into an entity and a flag,
 * building both lists in the same order. The flag list is then handed to the convertor as an
 * iterator. Create supplies a single FALSE flag for its one returned entity.
 */
package com.sydeto.dbmaster.custom.field.server.handler;

import com.sydeto.dbmaster.custom.CustomObjectService;
import com.sydeto.dbmaster.custom.CustomObjectServiceImpl;
import com.sydeto.dbmaster.custom.CustomObjectTypeEntity;
import com.sydeto.dbmaster.custom.field.client.model.UICustomObjectType;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.service.core.ISecurityContext;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.persist.Transactional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomTypeBackendService extends AbstractBackendService<
                                        CustomObjectTypeEntity, UICustomObjectType, Iterator<Boolean>> {
    
    @Inject
    Provider<CustomObjectService> serviceProvider;
    @Inject
    Provider<ISecurityContext> contextProvider;

    @Override
    public CustomObjectTypeEntity onCreate(RpcMap config, UICustomObjectType model) throws DispatchException {
        CustomObjectTypeEntity server = new CustomObjectTypeEntity();
        // The model's name becomes the object name, and its caption becomes the tab title.
        server.setObjectName(model.getName());
        server.setCreate(model.isCreate());
        server.setUpdate(model.isUpdate());
        server.setDelete(model.isDelete());
        server.setHidden(model.isHidden());
        server.setTabTitle(model.getCaption());
        // The new type comes back as a single entity, so a one-element iterator holding FALSE is
        // its key flag.
        setCovertorConfig(Collections.singletonList(Boolean.FALSE).iterator());
        return serviceProvider.get().createCustomObjectType(server);
    }

    @Override
    @Transactional
    public void onDelete(RpcMap config, UICustomObjectType model) throws DispatchException {
        CustomObjectService service = serviceProvider.get();
        // The type is reloaded by id, so the service deletes the persisted entity rather than the
        // client's copy.
        service.deleteCustomTypeObject(service.findCustomObjectTypeById(model.getId()));        
    }

    @Override
    @Transactional
    public CustomObjectTypeEntity onUpdate(RpcMap config, UICustomObjectType model, Map<String, Object> changes) throws DispatchException {
        CustomObjectService service = serviceProvider.get();
        CustomObjectTypeEntity typeEntity = service.findCustomObjectTypeById(model.getId());
        // Only the four flags and the tab title are copied; the object name set at creation is
        // left as stored.
        typeEntity.setCreate(model.isCreate());
        typeEntity.setUpdate(model.isUpdate());
        typeEntity.setDelete(model.isDelete());
        typeEntity.setHidden(model.isHidden());
        typeEntity.setTabTitle(model.getCaption());
        return service.updateCustomObjectType(typeEntity);
    }

    @Override
    public List<CustomObjectTypeEntity> listLoad(SortInfo sort, ModelData config) throws DispatchException {
        // The key column comes from a method on CustomObjectServiceImpl, so the bound service must
        // be that class.
        List<Object[]> tupleList = ((CustomObjectServiceImpl) serviceProvider.get())
                .getCustomObjectTypeListWithKey();
        
        List<CustomObjectTypeEntity> list = new ArrayList<CustomObjectTypeEntity>(tupleList.size());
        List<Boolean> keyList = new ArrayList<Boolean>(tupleList.size());
        
        for (Object[]t:tupleList){
            list.add((CustomObjectTypeEntity) t[0]);
            // A null key in the second column counts as FALSE. For example, the rows (A, null) and
            // (B, true) yield the flags [false, true].
            Boolean key = t[1] == null ? Boolean.FALSE : (Boolean) t[1];
            keyList.add(key);
        }
        // The flag iterator is set after the loop, so it holds exactly one value per entity in the
        // returned list.
        setCovertorConfig(keyList.iterator());
        return list;
    }
}
