package com.sydeto.dbmaster.connection;

import com.sydeto.service.connection.model.DatabaseConnection;

/**
 * A JDBC connector for an ODBC bridge driver: a connection URL that is not a JDBC URL is taken as
 * the ODBC data source name.
 */
public class OdbcConnector extends JdbcConnector {

    public OdbcConnector(DriverInfo driverInfo, DatabaseConnection connection) {
        super(driverInfo, connection);
    }

    @Override
    protected String getUrl() {
        String url = super.getUrl();
        return url.startsWith("jdbc:") ? url : "jdbc:odbc:" + url;
    }
}
