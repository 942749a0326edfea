package com.sydeto.dbmaster.connection;

/**
 * An open session with a database server, got from Connector.connect(); closing it releases the
 * server connection.
 */
public abstract class Dialect implements AutoCloseable {

    @Override
    public abstract void close();
}
