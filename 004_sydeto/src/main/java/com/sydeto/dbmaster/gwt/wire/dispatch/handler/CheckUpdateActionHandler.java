/*
 * Answers an update-check action with the result of VersionHelper.checkUpdate, but only for admin
 * users.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch.handler;

import com.sydeto.dbmaster.wire.client.dispatch.action.CheckUpdateAction;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.util.VersionHelper;

public class CheckUpdateActionHandler extends DbMasterActionHandler<CheckUpdateAction, StringResult>{

    public CheckUpdateActionHandler() {
        super(CheckUpdateAction.class);
    }

    @Override
    public StringResult execute(ExecutionContext context, CheckUpdateAction action)
            throws Exception {
        if (getContext().isUserAdmin()){
            return new StringResult(VersionHelper.checkUpdate());
        } else {
            // Non-admins get a null result rather than an exception, so the client has to cope
            // with a missing StringResult.
            return null;
        }
    }
}
