/*
 * Loads one page of connections for the all-connections store by handing offset, limit and two
 * config values to the GWT connection service; the sort argument is ignored.
 */
package com.sydeto.dbmaster.gwt.module.connection.handler;

import com.sydeto.dbmaster.gwt.module.connection.client.model.UIConnectionInfo;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.service.connection.api.GwtConnectionService;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.SortInfo;

public class AllConnectionsBackendService extends AbstractBackendService<DatabaseConnection, UIConnectionInfo, Object> {

    @Override
    public Slice<DatabaseConnection> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        GwtConnectionService service = getInstance(GwtConnectionService.class);
        // config must hold "query" as a String and "filter" as a Boolean; a value of any other
        // type makes the cast throw ClassCastException.
        return service.getFullConnectionList(offset, limit,
            (String)config.get("query"),(Boolean)config.get("filter"));
    }

}
