/*
 * Wires the bulk backend adapter for databases to a new DatabaseConvertor and to
 * DatabaseBackendService, named by class along with the Database entity type.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkBackendHandlerServiceAdapter;
import com.sydeto.inventory.model.Database;
import com.sydeto.itinventory.client.model.UIDatabase;
import com.sydeto.itinventory.server.converter.DatabaseConvertor;

public class DatabaseBackendHandler extends BulkBackendHandlerServiceAdapter<Database, UIDatabase, Object> {

    public DatabaseBackendHandler() {
        super(new DatabaseConvertor(),DatabaseBackendService.class, Database.class);
    }
}
