/*
 * Handles the test-connection action: it builds the connection to test, runs it through the
 * connection service and returns the databases found, readable ones first and then by name. When
 * the action carries form data, the connection comes from that data, merged with the stored
 * connection when the password is masked. When it carries no form data, the stored connection is
 * looked up by name. The whole call runs in one transaction.
 */
package com.sydeto.dbmaster.gwt.module.connection.handler;

import com.sydeto.dbmaster.gwt.module.connection.client.command.TestConnectionAction;
import com.sydeto.dbmaster.gwt.module.connection.client.command.TestConnectionAction.DatabaseInfoListResult;
import com.sydeto.dbmaster.gwt.module.connection.client.model.UIConnectionInfo;
import com.sydeto.dbmaster.gwt.module.connection.convertor.ConnectionEntityConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.dbmaster.model.DatabaseInfo;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.ActionException;
import com.sydeto.service.connection.api.ConnectionService;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.service.connection.model.DatabaseConnection.PropertyInfo;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.google.inject.persist.Transactional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestConnectionActionHandler extends DbMasterActionHandler<TestConnectionAction, TestConnectionAction.DatabaseInfoListResult> {

    public TestConnectionActionHandler() {
        super(TestConnectionAction.class);
    }

    @Override
    @Transactional
    public DatabaseInfoListResult execute(ExecutionContext context, TestConnectionAction action) throws Exception {
        UIConnectionInfo client = action.getInfo();
        ConnectionService service = getInstance(ConnectionService.class);

        DatabaseConnection connection;
        if (client != null) {
            connection = ConnectionEntityConvertor.INSTANCE.toServer(client, new DatabaseConnection(),null);
            // The form copy is tested with disabled cleared, whatever the form said.
            connection.setDisabled(false);
            if (client.getId() != null) {
                // masked password: take the stored password and merge in the stored properties
                if ("********************".equals(client.getPassword())) {
                    DatabaseConnection ci = service.findConnectionById(client.getId());
                    if (ci == null) {
                        throw new ActionException("Connection was removed");
                    }
                    connection.setPassword(ci.getPassword());
                    // With no form properties, the stored ones are used as they are. Otherwise
                    // form entries win per key and stored entries fill only the keys the form
                    // lacks; for example, form {a=1} with stored {a=2,b=3} gives {a=1,b=3}.
                    if (connection.getProperties()==null || connection.getProperties().length==0) {
                        connection.setProperties(ci.getProperties());
                    } else {
                        Map<String, PropertyInfo> props = new HashMap<>();
                        for(PropertyInfo pi:connection.getProperties()) {
                            props.put(pi.getKey(), pi);
                        }
                        if (ci.getProperties() != null) { 
                            for(PropertyInfo pi:ci.getProperties()) {
                                if (!props.containsKey(pi.getKey())) {
                                    props.put(pi.getKey(), pi);
                                }
                            }
                        }
                        // HashMap iteration order is arbitrary, so the merged properties do not
                        // keep their original order.
                        connection.setProperties(props.values().toArray(new PropertyInfo[props.size()]));
                    }
                }
            }
        } else {
            try {
                // The not-found error from the name lookup becomes a message asking the user to
                // choose a connection first.
                connection = ((ConnectionService)getInstance(ConnectionService.class)).findByName(action.getConnectionName()); 
            } catch (EntityNotFoundApiException e) {
                throw new ActionException("Connection is not set. Please choose connection first");
            }
        }

        List<DatabaseInfo> databases = service.testConnection(connection);
        
        ArrayList<DatabaseInfoListResult.DatabaseInfo> databaseNames = new ArrayList<>(databases.size());
        for (DatabaseInfo database : databases) {
            // A readable database gets a null state, and only unreadable ones keep the service's
            // state; the sort below depends on this.
            databaseNames.add(new DatabaseInfoListResult.DatabaseInfo(database.getName(), 
                    database.isReadable() ? null : database.getState()));
        }
        
        // readable databases first, then by name
        Collections.sort(databaseNames,new Comparator<DatabaseInfoListResult.DatabaseInfo>() {
            @Override
            public int compare(DatabaseInfoListResult.DatabaseInfo o1,
                               DatabaseInfoListResult.DatabaseInfo o2) {
                String status1 = o1.getState();
                String status2 = o2.getState();
                // When both states are null or both are set, entries are ordered by name ignoring
                // case. Otherwise the null-state (readable) entry comes first; for example,
                // readable "zeta" sorts before unreadable "alpha".
                if ((status1==null) == (status2==null)){
                    return o1.getName().compareToIgnoreCase(o2.getName());
                } else {
                    if (status1==null){
                        return -1;
                    }
                    return 1;
                }
            }            
        });
        
        return new DatabaseInfoListResult(databaseNames);
    }
}
