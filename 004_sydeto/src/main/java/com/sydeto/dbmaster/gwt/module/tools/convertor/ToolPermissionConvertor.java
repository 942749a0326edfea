/*
 * Converts tool permissions for the client. It copies the base entity fields, the user's names
 * when a user is set, and a single role derived from two access flags. toServerRole maps a role
 * back to the set of accesses it stands for.
 */
package com.sydeto.dbmaster.gwt.module.tools.convertor;

import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolPermission;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseEntityConvertor;
import com.sydeto.tools.model.ToolPermission;
import com.sydeto.tools.model.ToolPermission.ToolAccess;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class ToolPermissionConvertor extends AbstractListEntityConvertor<UIToolPermission, ToolPermission, Object>{

    public static final ToolPermissionConvertor INSTANCE = new ToolPermissionConvertor();

    private ToolPermissionConvertor() {
    };

    @Override
    public UIToolPermission toClient(UIToolPermission client, ToolPermission server, Object config) {
        BaseEntityConvertor.INSTANCE.toClient(client,server,config);
        User user = server.getUser();
        if (user!=null){
            client.setUserName(user.getUserName());
            client.setFirstName(user.getFirstName());
            client.setLastName(user.getLastName());
        }
        client.setRole(toClientRole(server));
        return client;
    }

    // role index = (view bit | execute bit) - 1
    public static UIToolPermission.UIToolRole toClientRole(ToolPermission server) {
        // Example: view only gives 1 and index 0, execute only gives 2 and index 1, and both give
        // 3 and index 2, so UIToolRole must declare its roles in that order. A permission with
        // neither flag gives index -1 and throws ArrayIndexOutOfBoundsException.
        int bits = (server.isAllowed(ToolAccess.VIEW_HISTORY)? 1:0) |
                   (server.isAllowed(ToolAccess.EXECUTE)? 2:0);
        return UIToolPermission.UIToolRole.values()[bits-1];        
    }
    
    public static Set<ToolAccess> toServerRole(UIToolPermission.UIToolRole role){
        switch(role) {
        case EXECUTE: return EnumSet.of(ToolAccess.EXECUTE);
        case VIEW: return EnumSet.of(ToolAccess.VIEW_HISTORY);
        case FULL: return EnumSet.of(ToolAccess.VIEW_HISTORY,ToolAccess.EXECUTE);
        // Any role not named above maps to no access at all.
        default: return Collections.emptySet();
        }
    }

    @Override
    protected UIToolPermission factoryClient(ToolPermission server) {
        return new UIToolPermission();
    }
    
}
