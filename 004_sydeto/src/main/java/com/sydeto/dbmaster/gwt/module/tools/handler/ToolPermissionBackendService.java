/*
 * Lists, creates, updates and deletes the permission rows of one tool, the tool being named by the
 * "id" key of the config. A null user name stands for a permission that applies to every user. The
 * three write operations run in a transaction.
 */
package com.sydeto.dbmaster.gwt.module.tools.handler;

import static com.sydeto.dbmaster.gwt.module.tools.convertor.ToolPermissionConvertor.toServerRole;

import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolPermission;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.service.base.api.UserService;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.tools.api.ToolPermissionService;
import com.sydeto.tools.model.ToolPermission;
import com.sydeto.tools.model.ToolPermission.ToolAccess;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.Map;
import java.util.Set;

public class ToolPermissionBackendService extends AbstractBackendService<ToolPermission, UIToolPermission, Object> {

    @Override
    public Slice<ToolPermission> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        // sort is ignored. The page comes back unordered and unfiltered, limited only by offset
        // and limit.
        String toolId = (String) config.get("id");
        
        return getInstance(ToolPermissionService.class).getToolPermissionSlice(toolId, 
                                            new QueryRequest(offset, limit, (OrderBy) null, null));
    }
    
    @Override
    @Transactional
    public ToolPermission onCreate(RpcMap config, UIToolPermission model) throws DispatchException {
        String toolId = (String) config.get("id");
        // With no user name the permission is stored without a user, which the tool history check
        // treats as a grant to everyone.
        User user = (model.getUserName()==null) ? null : getInstance(UserService.class).findUserByName(model.getUserName());
        Set<ToolAccess> role = toServerRole(model.getRole());
        return getInstance(ToolPermissionService.class)
                        .createToolPermission(user, role, toolId);
    }

    @Override
    @Transactional
    public void onDelete(RpcMap config, UIToolPermission model) throws DispatchException {
        ToolPermissionService service = getInstance(ToolPermissionService.class);
        // Looks the permission up by the client id first, so deleteToolPermission gets the stored
        // entity.
        service.deleteToolPermission(service.findToolPermissionById(model.getId()));
    }

    @Override
    @Transactional
    public ToolPermission onUpdate(RpcMap config, UIToolPermission model, Map<String, Object> changes) throws DispatchException {
        // Both the user and the access set are replaced from the full client model. The changes
        // map is not read, and the tool is left as it was.
        User user = (model.getUserName()==null) ? null : getInstance(UserService.class).findUserByName(model.getUserName());
        Set<ToolAccess> roles = toServerRole(model.getRole());
        ToolPermissionService service = getInstance(ToolPermissionService.class);
        
        ToolPermission toolPermission = service.findToolPermissionById(model.getId());
        toolPermission.setAccessSet(roles);
        toolPermission.setUser(user);
        return service.mergeToolPermission(toolPermission);
    }
}
