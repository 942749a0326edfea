/*
 * Connects the bulk backend adapter for database usage rows to the shared DbUsageConvertor
 * instance and to DbUsageBackendService, named by class with the DatabaseUsage entity type.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkBackendHandlerServiceAdapter;
import com.sydeto.inventory.model.DatabaseUsage;
import com.sydeto.itinventory.client.model.UIDatabaseUsage;
import com.sydeto.itinventory.server.converter.DbUsageConvertor;

public class DbUsageBackendHandler extends
        BulkBackendHandlerServiceAdapter<DatabaseUsage, UIDatabaseUsage, Object> {

    public DbUsageBackendHandler() {
        super(DbUsageConvertor.INSTANCE, DbUsageBackendService.class, DatabaseUsage.class);
    }
}
