package com.sydeto.dbmaster.connection;

import com.sydeto.service.connection.model.DatabaseConnection;

/**
 * Opens sessions to the server of one connection, as its driver entry of drivers.ini describes.
 * Subclasses named by connector_class need a public (DriverInfo, DatabaseConnection) constructor.
 */
public abstract class Connector {

    protected final DriverInfo driverInfo;
    protected final DatabaseConnection connection;

    public Connector(DriverInfo driverInfo, DatabaseConnection connection) {
        this.driverInfo = driverInfo;
        this.connection = connection;
    }

    public abstract Dialect connect();

    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    public DatabaseConnection getConnection() {
        return connection;
    }
}
