/*
 * Singleton converter that fills a client UIUser from a server User, copying the base entity
 * fields through BaseEntityConvertor and then the admin flag and the first, last and user names.
 * factoryClient returns a new empty UIUser as the target.
 */
package com.sydeto.dbmaster.gwt.module.permission.convertor;

import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseEntityConvertor;

public class UserPermissionConvertor
extends AbstractListEntityConvertor<UIUser,User, Object> {

    public static final UserPermissionConvertor INSTANCE = new UserPermissionConvertor();

    private UserPermissionConvertor(){}

    @Override
    public UIUser toClient(UIUser client, User server, Object config) {
        BaseEntityConvertor.INSTANCE.toClient(client, server, config);

        client.setAdmin(server.isAdmin());
        client.setFirstName( server.getFirstName() );
        client.setLastName(server.getLastName());

        client.setUserName(server.getUserName());
        return client;
    }

    @Override
    protected UIUser factoryClient(User server){
        return new UIUser();
    }
}
