/*
 * connect() returns a JdbcDialect, whose constructor calls getJdbcConnection(null), so every
 * session starts here. getJdbcConnection layers Properties as driver defaults, then the
 * connection's own properties, then user and password, then the database name property, each later
 * layer overriding the same keys. It loads the driver class by name with this class's loader and
 * calls Driver.connect directly. Subclasses may override getUrl to change the address used.
 */
package com.sydeto.dbmaster.connection;

import com.sydeto.dbmaster.connection.DriverInfo.ConnectorProperty;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.sydeto.service.connection.model.DatabaseConnection.PropertyInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Connects through the JDBC driver class of the driver entry, with the connection's URL, user,
 * password and properties (driver defaults fill the keys the connection leaves out).
 */
public class JdbcConnector extends Connector {

    public JdbcConnector(DriverInfo driverInfo, DatabaseConnection connection) {
        super(driverInfo, connection);
    }

    @Override
    public Dialect connect() {
        return new JdbcDialect(this);
    }

    protected String getUrl() {
        return connection.getUrl();
    }

    /**
     * Opens a new connection. With a database given, it is selected through the driver's
     * database name property, or else as the connection's catalog. A JDBC driver class that is not
     * installed gives DriverNotFoundApiException.
     */
    public Connection getJdbcConnection(String database) {
        Properties properties = new Properties();
        if (driverInfo.getProperties() != null) {
            for (ConnectorProperty p : driverInfo.getProperties()) {
                // Driver defaults with an empty value are skipped, while connection properties
                // below are kept even when empty, so a user can pass an empty value on purpose.
                if (p.getKey() != null && p.getValue() != null && !p.getValue().isEmpty()) {
                    properties.setProperty(p.getKey(), p.getValue());
                }
            }
        }
        if (connection.getProperties() != null) {
            for (PropertyInfo p : connection.getProperties()) {
                if (p.getKey() != null && p.getValue() != null) {
                    properties.setProperty(p.getKey(), p.getValue());
                }
            }
        }
        if (connection.getUsername() != null) {
            properties.setProperty("user", connection.getUsername());
        }
        if (connection.getPassword() != null) {
            properties.setProperty("password", connection.getPassword());
        }
        // Example: database "sales" with databaseNameProperty "databaseName" sets
        // databaseName=sales before connecting; without such a property, "sales" is applied after
        // connecting with setCatalog.
        boolean byProperty = database != null && driverInfo.getDatabaseNameProperty() != null;
        if (byProperty) {
            properties.setProperty(driverInfo.getDatabaseNameProperty(), database);
        }
        Class<?> clazz;
        try {
            // This failure is thrown outside the try below, so it reaches the caller as
            // DriverNotFoundApiException and is not wrapped into ConnectionApiException.
            clazz = Class.forName(driverInfo.getJdbcDriverClass(), true, JdbcConnector.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new DriverNotFoundApiException(driverInfo);
        }
        try {
            Driver driver = (Driver) clazz.getDeclaredConstructor().newInstance();
            Connection jdbcConnection = driver.connect(getUrl(), properties);
            // Driver.connect returns null for a URL the driver does not handle; turning that into
            // SQLException routes it into the wrapping catch below.
            if (jdbcConnection == null) {
                throw new SQLException("Driver " + driverInfo.getJdbcDriverClass() + " does not accept url " + getUrl());
            }
            if (database != null && !byProperty) {
                // If the catalog cannot be set, the just opened connection is closed before
                // rethrowing so it is not left open; a failure while closing is attached as
                // suppressed.
                try {
                    jdbcConnection.setCatalog(database);
                } catch (SQLException | RuntimeException e) {
                    try {
                        jdbcConnection.close();
                    } catch (SQLException closeError) {
                        e.addSuppressed(closeError);
                    }
                    throw e;
                }
            }
            return jdbcConnection;
        } catch (Exception e) {
            // Every other failure, including instantiating the driver, the cast, the connect call
            // and setCatalog, becomes a ConnectionApiException naming the connection.
            throw new ConnectionApiException("Cannot connect to " + connection.getName() + ": " + e.getMessage(), e);
        }
    }
}
