/*
 * Adds two paged lookups to the connection service that return slices of connections: one takes
 * offset, limit and filter text, the other a query request and a name.
 */
package com.sydeto.service.connection.api;

import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;

public interface GwtConnectionService extends ConnectionService {
    Slice<DatabaseConnection> getFullConnectionList(int offset, int limit, String filter, boolean incremental);
    Slice<DatabaseConnection> getConnectionSlice(QueryRequest params,String skiprecords);
}
