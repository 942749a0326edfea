/*
 * Copies a server User into a client UIUser through the shared singleton INSTANCE; the private
 * constructor prevents other instances. toClient first lets BaseEntityConvertor fill the base
 * entity state, then copies the user flags, names, email, user name and last login. Password and
 * API key never reach the client, only flags saying whether each exists.
 */
package com.sydeto.dbmaster.gwt.module.user.convertor;

import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseEntityConvertor;

import org.apache.commons.lang.StringUtils;

public class UserConvertor extends AbstractListEntityConvertor<UIUser, User, Object> {
    public static final UserConvertor INSTANCE = new UserConvertor();

    private UserConvertor(){}

    @Override
    public UIUser toClient(UIUser client, User server, Object config) {
        // Fills the UIBaseEntity part, such as the id, before the user-specific fields.
        BaseEntityConvertor.INSTANCE.toClient(client, server, config);
        
        client.setAdmin(server.isAdmin());
        client.setCreateProject(server.isCreateProject());
        client.setDisabled(server.isDisabled());

        client.setEmail(server.getEmail());
        client.setFirstName(server.getFirstName());
        client.setLastName(server.getLastName());
        
        // Always cleared, so a stored password value is never sent to the client.
        client.setPassword(null);
        
        // StringUtils.isNotEmpty treats both null and "" as absent, so either gives false.
        client.setHasApiKey(StringUtils.isNotEmpty(server.getApiKey()));
        client.setHasPassword(StringUtils.isNotEmpty(server.getPassword()));
        client.setUserName(server.getUserName());
        
        client.setLastLogin(server.getLastLogin());
        
        return client;
    }

    @Override
    protected UIUser factoryClient(User server) {
        // Fresh empty model for the base converter to pass into toClient when no client object
        // exists yet.
        return new UIUser();
    }
}
