/*
 * Answers a ConnectionExtraAction by finding the database connection with the requested name
 * through ConnectionService. It returns that service's extra-information text for the connection,
 * wrapped in a StringResult. The service is fetched from InjectorUtil on each call rather than
 * held in a field.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.itinventory.client.command.ConnectionExtraAction;
import com.sydeto.service.connection.api.ConnectionService;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.util.InjectorUtil;

public class ConnectionExtraActionHandler extends DbMasterActionHandler<ConnectionExtraAction, StringResult> {

    public ConnectionExtraActionHandler() {
        // Registers the action type this handler answers.
        super(ConnectionExtraAction.class);
    }

    @Override
    public StringResult execute(ExecutionContext context, ConnectionExtraAction action) {
        ConnectionService connectionService = InjectorUtil.getInstance(ConnectionService.class);
        DatabaseConnection connection = connectionService.findByName(action.getConnectionName());
        String info = connectionService.getConnectionExtraInfo(connection);
        return new StringResult(info);
    }
}
