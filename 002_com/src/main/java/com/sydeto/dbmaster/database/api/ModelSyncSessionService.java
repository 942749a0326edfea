package com.sydeto.dbmaster.database.api;

import com.sydeto.dbmaster.model.SyncSessionDataSource;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;

/**
 * The synchronization history of the model data sources.
 */
public interface ModelSyncSessionService {

    Slice<SyncSessionDataSource> getSessionsSlice(QueryRequest request, boolean includePairs);
}
