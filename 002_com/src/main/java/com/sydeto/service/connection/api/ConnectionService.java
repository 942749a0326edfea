/*
 * Declares the operations on DatabaseConnection entities: lookup by id or name, create, update and
 * delete, and listing either in full or as one page of a QueryRequest. It also covers testing a
 * connection for the DatabaseInfo it reports, listing driver info, and giving extra and history
 * text for a connection.
 */
package com.sydeto.service.connection.api;

import com.sydeto.dbmaster.connection.DriverInfo;
import com.sydeto.dbmaster.model.DatabaseInfo;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;

import java.util.List;

/**
 * Database connections of the current project, the configured drivers and connection tests.
 */
public interface ConnectionService {

    DatabaseConnection findConnectionById(long connectionId);

    DatabaseConnection findByName(String connectionName);

    List<DatabaseInfo> testConnection(DatabaseConnection connection);

    List<DriverInfo> getDriverList();

    DatabaseConnection createConnection(DatabaseConnection connection);

    DatabaseConnection updateConnection(DatabaseConnection connection);

    void deleteConnection(DatabaseConnection connection);

    List<DatabaseConnection> getConnectionList();

    /**
     * One page of connections for the request; the Slice also carries the offset and the total row
     * count.
     */
    Slice<DatabaseConnection> getConnectionSlice(QueryRequest params);

    String getConnectionExtraInfo(DatabaseConnection connection);

    String getConnectionHistoryInfo(DatabaseConnection connection);
}
