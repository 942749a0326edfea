/*
 * Logs the current user out and answers with VoidResult.SUCCESS.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch.handler;

import com.sydeto.dbmaster.wire.client.dispatch.action.LogoutAction;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.VoidResult;
import com.sydeto.gwt.service.api.IWebAuthenticator;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class LogoutActionHandler extends DbMasterActionHandler<LogoutAction, VoidResult>{
    
    /**
     * A Provider, so the authenticator is resolved on each call rather than fixed when the handler
     * is injected.
     */
    @Inject
    private Provider<IWebAuthenticator> webAuthenticatorProvider;

    public LogoutActionHandler() {
        super(LogoutAction.class);
    }
    
    @Override
    public VoidResult execute(ExecutionContext context, LogoutAction action)
            throws Exception {
        webAuthenticatorProvider.get().logout();
        return VoidResult.SUCCESS;
    }
}
