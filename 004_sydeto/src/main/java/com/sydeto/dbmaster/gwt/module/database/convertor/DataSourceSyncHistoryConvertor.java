/*
 * Flattens a link between a sync session and a data source into one client history row. The row
 * holds the session's id and timestamps plus the names of the data source and of its model. Only
 * the client direction is defined here, and the bean argument is not read.
 */
package com.sydeto.dbmaster.gwt.module.database.convertor;

import com.sydeto.dbmaster.gwt.module.database.client.history.model.UIDataSourceSyncHistory;
import com.sydeto.dbmaster.model.ModelDataSource;
import com.sydeto.dbmaster.model.SyncSessionDataSource;
import com.sydeto.dbmaster.sync.model.DbmSyncSession;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;

public class DataSourceSyncHistoryConvertor extends
        AbstractListEntityConvertor<UIDataSourceSyncHistory, SyncSessionDataSource,String> {

    public static final DataSourceSyncHistoryConvertor INSTANCE = new DataSourceSyncHistoryConvertor();

    private DataSourceSyncHistoryConvertor(){}

    @Override
    public UIDataSourceSyncHistory toClient(UIDataSourceSyncHistory client, SyncSessionDataSource server,String bean) {
        // The row id comes from the link's stored session id, while sessionId is read from the
        // loaded session object. The session, the data source and its model must all be non-null,
        // or the calls below throw.
        client.setId(server.getSyncSessionId());
        DbmSyncSession syncSession = server.getSyncSession();
        ModelDataSource dataSource = server.getDataSource();
        
        client.setSessionId(syncSession.getId());
        client.setUpdated(syncSession.getUpdated());
        client.setSyncDate(syncSession.getCreated());
        client.setDataSourceName(dataSource.getName());
        client.setModelName(dataSource.getModel().getName());
        return client;
    }

    @Override
    protected UIDataSourceSyncHistory factoryClient(SyncSessionDataSource server) { 
        return new UIDataSourceSyncHistory();
    }
}
