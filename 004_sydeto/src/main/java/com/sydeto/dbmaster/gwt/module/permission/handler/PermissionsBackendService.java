/*
 * Backend operations for permissions: paging, create, delete and update, each obtaining its
 * services through getInstance. The UIRole of an incoming model is turned into Permission.Role
 * with PermissionConvertor.enumCast before it reaches PermissionService. Of the four, only update
 * checks the caller's rights in this class; it requires an admin or FULL_CONTROL user and is
 * marked transactional.
 */
package com.sydeto.dbmaster.gwt.module.permission.handler;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.permission.client.model.UIPermission;
import com.sydeto.dbmaster.gwt.module.permission.convertor.PermissionConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.service.base.api.PermissionService;
import com.sydeto.service.base.api.UserService;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.AuthenticationApiException;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.Map;

public class PermissionsBackendService 
extends AbstractBackendService<Permission, UIPermission,Object> {  
   
       
    @Override
    public Slice<Permission> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        // The page is chosen by offset and limit, so offset 20 with limit 10 returns the third
        // page of ten permissions.
        PermissionService service = getInstance(PermissionService.class);
        Slice<Permission> permissionList = service.getPermissionList(offset, limit);        
        return permissionList;
    }
        
    @Override
    public Permission onCreate(RpcMap config, UIPermission model)
        throws DispatchException {
        // Only the model's user name and converted role are passed to persistPermission.
        PermissionService service = getInstance(PermissionService.class);
        String userName = model.getUserName();
        Permission.Role role = PermissionConvertor.enumCast(Permission.Role.class, model.getRole());
        return service.persistPermission( userName, role );
    }

    @Override
    public void onDelete(RpcMap config, UIPermission model) throws DispatchException {
        PermissionService service = getInstance(PermissionService.class);
        // The permission is deleted by the model's id alone.
        service.deletePermission( model.getId());
    }

    @Transactional
    @Override
    public Permission onUpdate(RpcMap config, UIPermission model, Map<String, Object> changes)
        throws DispatchException {

        String userName = model.getUserName();
        Permission.Role role = PermissionConvertor.enumCast(Permission.Role.class, model.getRole());
        long id         = model.getId();
           
        UserService userService = getInstance(UserService.class);
        ISecurityContext context = getInstance(ISecurityContext.class);

        // The rights check runs before any lookup or change, so a caller who is neither admin nor
        // in FULL_CONTROL gets AuthenticationApiException and nothing is modified.
        if (!context.isUserAdmin() && !context.isUserInRole(Permission.Role.FULL_CONTROL)){
            throw new AuthenticationApiException(Permission.Role.FULL_CONTROL);
        }

        PermissionService service = getInstance(PermissionService.class);

        User user;

        // A null user name sets no user on the permission instead of looking one up, giving the
        // form the client shows as "Any User".
        if (userName!=null){
            user=userService.findUserByName(userName);
        } else {
            user=null;
        }

        // The stored permission is loaded by id and only its user and role are overwritten before
        // merging, so fields the model does not carry keep their stored values.
        Permission permission = service.findPermissionById(id);
        permission.setUser(user);
        permission.setRole(role);

        return service.mergePermission(permission);
    }

}
