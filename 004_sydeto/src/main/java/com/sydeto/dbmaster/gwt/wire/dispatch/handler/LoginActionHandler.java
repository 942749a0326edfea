/*
 * Signs a user in with the action's login, password and remember-me flag, and returns the
 * authenticated user converted to its client model.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch.handler;

import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.gwt.module.user.convertor.UserConvertor;
import com.sydeto.dbmaster.gwt.security.UISecurityContext;
import com.sydeto.dbmaster.wire.client.dispatch.action.LoginAction;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.service.api.IWebAuthenticator;
import com.google.inject.Inject;
import com.google.inject.persist.Transactional;

public class LoginActionHandler extends DbMasterActionHandler<LoginAction, UISecurityContext> {
    
    @Inject
    private IWebAuthenticator webAuthenticator;

    public LoginActionHandler(){
        super(LoginAction.class);
    }
    
    
    /**
     * Guice's persist extension runs this method in a transaction when the handler is an
     * injector-made instance.
     */
    @Transactional
    @Override
    public UISecurityContext execute(ExecutionContext context, LoginAction action) throws Exception {
        String password = action.getPassword()==null ? "" : action.getPassword();   // protect from null password
        User user = webAuthenticator.login(action.getLogin(), password, action.isRememberMe());
        
        UIUser clientUser = UserConvertor.INSTANCE.toClient(user, null);
        return clientUser;
    }

}
