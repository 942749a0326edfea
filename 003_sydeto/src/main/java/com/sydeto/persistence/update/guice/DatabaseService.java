/*
 * A service that is started and shut down around database use, together with the property keys for
 * connection settings. When nothing else is bound, Guice uses the do-nothing implementation below.
 */
package com.sydeto.persistence.update.guice;

import com.google.inject.ImplementedBy;

@ImplementedBy(DatabaseService.NoDatabaseService.class)
public interface DatabaseService {

    public static final String CONNECTION_URL = "connection.url";
    public static final String CONNECTION_USER = "connection.user";
    public static final String CONNECTION_PASS = "connection.pass";
    public static final String CONNECTION_MAX_POOL_SIZE = "connection.pool.size";

    void start();
    
    void shutdown();
    
    class NoDatabaseService implements DatabaseService {
        @Override
        public void start() {
            // Nothing to do
        }
        @Override
        public void shutdown() {
            // Nothing to do
        }
    }
}
