/*
 * Maps database usages to their UI model through the base convertor, then adds display values from
 * the linked application and database: application name, connection name, database name and data
 * size. toServer strips those four values from the client before delegating, so only the usage's
 * own data goes through. INSTANCE is the only instance.
 */
package com.sydeto.itinventory.server.converter;

import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.inventory.model.Application;
import com.sydeto.inventory.model.Database;
import com.sydeto.inventory.model.DatabaseUsage;
import com.sydeto.itinventory.client.model.UIDatabaseUsage;

public class DbUsageConvertor extends
        AbstractListEntityConvertor<UIDatabaseUsage, DatabaseUsage, Object> {

    public final static DbUsageConvertor INSTANCE = new DbUsageConvertor();

    private DbUsageConvertor() {
    }

    @Override
    public UIDatabaseUsage toClient(UIDatabaseUsage client, DatabaseUsage server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, config);
        
        // Either link may be null; its keys are then left unset instead of failing.
        Application application = server.getApplication();
        if (application!=null) {
            client.setCustomData("ApplicationName", application.getApplicationName());
        }
        Database database = server.getDatabase();
        if (database != null) {
            client.setCustomData("ConnectionName", database.getConnectionName());
            client.setCustomData("DatabaseName", database.getDatabaseName());
            // DataSize comes from the database's own custom data, not from a fixed field, so it
            // may be null.
            client.setCustomData("DataSize", database.getCustomData("DataSize"));
        }
        
        return client;
    }

    @Override
    public DatabaseUsage toServer(UIDatabaseUsage client, DatabaseUsage server, Object config) {
        // All four keys set in toClient are nulled here, on the caller's object; any new derived
        // key added above needs clearing here too.
        client.setCustomData("ConnectionName", null);
        client.setCustomData("ApplicationName", null);
        client.setCustomData("DatabaseName", null);
        client.setCustomData("DataSize", null);
        
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        return server;
    }

    @Override
    protected UIDatabaseUsage factoryClient(DatabaseUsage server) {
        return new UIDatabaseUsage();
    }
}
