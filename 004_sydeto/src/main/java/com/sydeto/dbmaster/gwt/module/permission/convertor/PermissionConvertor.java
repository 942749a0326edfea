/*
 * Singleton converter from a server Permission to a client UIPermission. Base entity fields are
 * copied first, then the user's names when a user is set, then the role converted with enumCast.
 */
package com.sydeto.dbmaster.gwt.module.permission.convertor;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.permission.client.model.UIPermission;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseEntityConvertor;

public class PermissionConvertor extends AbstractListEntityConvertor<UIPermission,Permission,Object> {

    public static final PermissionConvertor INSTANCE = new PermissionConvertor();

    private PermissionConvertor() {
    }

    @Override
    public UIPermission toClient(UIPermission client, Permission server, Object config){
        BaseEntityConvertor.INSTANCE.toClient(client, server, config);

        User user = server.getUser();
        // Without a user the name fields keep what the client object already held, which for a new
        // UIPermission is null, so its display name becomes "Any User".
        if (user != null){
            client.setUserName( user.getUserName());
            client.setFirstName( user.getFirstName());
            client.setLastName( user.getLastName());
        }

        // PermissionsBackendService applies the same enumCast helper in the other direction, from
        // UIRole back to Permission.Role.
        client.setRole(enumCast(UIPermission.UIRole.class, server.getRole()));
        return client;
   }

   @Override
   protected UIPermission factoryClient(Permission server) {
       return new UIPermission();
   }

}
