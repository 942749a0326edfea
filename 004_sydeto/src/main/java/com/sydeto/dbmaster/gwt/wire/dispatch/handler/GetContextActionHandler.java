/*
 * Returns the signed-in user as a client model, which tells the client who is logged in.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch.handler;

import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.gwt.module.user.convertor.UserConvertor;
import com.sydeto.dbmaster.gwt.security.UISecurityContext;
import com.sydeto.dbmaster.wire.client.dispatch.action.GetContextAction;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.service.base.api.IApplicationConfigureService;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.exception.AuthenticationApiException;

public class GetContextActionHandler extends DbMasterActionHandler<GetContextAction, UISecurityContext> {

    public GetContextActionHandler() {
        super(GetContextAction.class);
    }
    
    @Override
    public UISecurityContext execute(ExecutionContext context, GetContextAction action) throws Exception {
        try {
            ISecurityContext ctx = getInstance(ISecurityContext.class);
            UIUser clientUser = UserConvertor.INSTANCE.toClient(ctx.getCurrentUser(), null);
            return clientUser;
        } catch (AuthenticationApiException ex) {
            IApplicationConfigureService playService = getInstance(IApplicationConfigureService.class);
            ex.setCreate(!playService.isConfigured());
            throw ex;
        }
    }

}
