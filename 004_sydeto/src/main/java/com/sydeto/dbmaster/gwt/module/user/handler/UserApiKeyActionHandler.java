/*
 * Updates a user's API key and returns that user with the raw key attached. If the requested id
 * matches the signed-in user, the session's User object is used; otherwise the user is loaded by
 * id. updateApiKey's returned user is then converted with UserConvertor, and apiKey is copied onto
 * the result by hand.
 */
package com.sydeto.dbmaster.gwt.module.user.handler;

import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.user.client.command.UserApiKeyAction;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.gwt.module.user.convertor.UserConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.service.base.api.UserService;
import com.sydeto.service.core.ISecurityContext;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class UserApiKeyActionHandler extends DbMasterActionHandler<UserApiKeyAction, UIUser>{
    @Inject
    UserService userService;

    @Inject
    Provider<ISecurityContext> contextProvider;

    public UserApiKeyActionHandler() {
        super(UserApiKeyAction.class);
    }

    @Override
    public UIUser execute(ExecutionContext context, UserApiKeyAction action) throws Exception {
        User user;
        ISecurityContext securityContext = contextProvider.get();
        // For the signed-in user's own id, the security context's User instance is reused instead
        // of being loaded again.
        if (securityContext.getCurrentUserId().equals(action.getUserId())) {
           user = securityContext.getCurrentUser();
        } else {
           user = userService.findUserById(action.getUserId());
        }

        // The returned user replaces the local one, so conversion and the key read below see the
        // updated state.
        user = userService.updateApiKey(user, action.isGenerateNew());

        UIUser clientUser = UserConvertor.INSTANCE.toClient(user, null);
        // UserConvertor sets only hasApiKey, so the raw key reaches the client only because it is
        // copied here.
        clientUser.setApiKey(user.getApiKey());

        return clientUser;
    }
}
