/*
 * Answers a ConnectionHistoryAction. The connection named in the action is looked up via
 * ConnectionService, the same service produces its history text, and the text is returned as a
 * StringResult. The service comes from InjectorUtil on every call.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.itinventory.client.command.ConnectionHistoryAction;
import com.sydeto.service.connection.api.ConnectionService;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.util.InjectorUtil;

public class ConnectionHistoryActionHandler extends DbMasterActionHandler<ConnectionHistoryAction, StringResult> {

    public ConnectionHistoryActionHandler() {
        super(ConnectionHistoryAction.class);
    }

    @Override
    public StringResult execute(ExecutionContext context, ConnectionHistoryAction action) {
        ConnectionService connectionService = InjectorUtil.getInstance(ConnectionService.class);
        // The lookup result goes straight into getConnectionHistoryInfo, so how an unknown name is
        // handled is left to ConnectionService.
        DatabaseConnection connection = connectionService.findByName(action.getConnectionName());
        String info = connectionService.getConnectionHistoryInfo(connection);
        return new StringResult(info);
    }
}
