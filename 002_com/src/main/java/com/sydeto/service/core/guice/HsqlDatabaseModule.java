/*
 * Runs the repository database as an HSQLDB server inside the JVM and gives the program a pooled
 * DataSource to it. configure builds one Hikari pool and shares it between the database service
 * and the backup callback. The service's start launches the server if it is not running, registers
 * a shutdown hook the first time and binds the pool in JNDI. shutdown stops the server and evicts
 * the pooled connections so a later start gets fresh ones. Before a schema update the callback
 * forces a CHECKPOINT and then zips the database folder.
 */
package com.sydeto.service.core.guice;

import com.sydeto.deployment.script.ScriptUpdater;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.persistence.custom.search.search.node.hsqldb.HsqlCustomSearchModule;
import com.sydeto.persistence.update.guice.DatabaseService;
import com.sydeto.persistence.update.guice.SchemaUpdateCallback;
import com.sydeto.persistence.update.guice.SchemaUpdater;
import com.sydeto.persistence.update.guice.hsql.BackupDatabase;
import com.sydeto.util.DataDirHelper;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hsqldb.server.Server;
import org.hsqldb.server.ServerConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The repository in an HSQLDB server run inside this process: the database files are under
 * &lt;data dir&gt;database, the server listens on localhost (port from the connection URL, 9001 by
 * default). The pooled DataSource is bound in JNDI under DbMasterBootstrapper.JDBC_DS when the
 * database service starts; before a schema update the database folder is backed up.
 */
public class HsqlDatabaseModule extends AbstractSingletonModule {
    private static final Logger logger = LoggerFactory.getLogger(HsqlDatabaseModule.class);
    private static final Pattern PORT = Pattern.compile("^jdbc:hsqldb:hsql://[^:/]+:(\\d+)/");

    private final String databasePath;
    private final String databaseName;
    private final String connectionUrl;
    private final String user;
    private final String password;
    private final int maxPoolSize;

    public HsqlDatabaseModule(String databasePath, String databaseName, String connectionUrl,
            String user, String password, int maxPoolSize) {
        this.databasePath = databasePath;
        this.databaseName = databaseName;
        this.connectionUrl = connectionUrl;
        this.user = user;
        this.password = password;
        this.maxPoolSize = maxPoolSize;
    }

    @Override
    protected void configure() {
        // The pool is built through the SQL Server module's helper and opens no connection here,
        // so configuring the injector does not need a running server.
        HikariDataSource dataSource = SqlServerDatabaseModule.pool("org.hsqldb.jdbc.JDBCDriver", connectionUrl, user,
                password, maxPoolSize);
        bind(DatabaseService.class).toInstance(new HsqlDatabaseService(dataSource));
        bindConstant().annotatedWith(SchemaUpdater.SchemaUpdateJpa.class).to("hsql");
        bindConstant().annotatedWith(ScriptUpdater.ScriptUpdateJpa.class).to("hsql");
        // The callback uses the same pool, so its CHECKPOINT reaches the server started by the
        // service.
        bind(SchemaUpdateCallback.class).annotatedWith(SchemaUpdater.SchemaUpdateJpa.class)
                .toInstance(new BackupCallback(dataSource));
        install(new HsqlCustomSearchModule());
    }

    /**
     * Owns the server; both methods are synchronized so a start and a shutdown from the hook
     * thread cannot interleave.
     */
    private class HsqlDatabaseService implements DatabaseService {
        private final HikariDataSource dataSource;
        private Server server;
        private boolean hook;

        HsqlDatabaseService(HikariDataSource dataSource) {
            this.dataSource = dataSource;
        }

        @Override
        public synchronized void start() {
            // server is null before the first start, after shutdown and after a failed start, so
            // calling start on a running server only rebinds JNDI.
            if (server == null) {
                Matcher port = PORT.matcher(connectionUrl);
                server = new Server();
                server.setSilent(true);
                server.setLogWriter(null);
                server.setErrWriter(null);
                // the hook closes the files; the command-line update shuts the server down itself
                server.setDaemon(true);
                server.setAddress("localhost");
                // Without a port in the URL, HSQLDB's default server port is used.
                server.setPort(port.find() ? Integer.parseInt(port.group(1)) : ServerConstants.SC_DEFAULT_HSQL_SERVER_PORT);
                server.setDatabaseName(0, databaseName);
                server.setDatabasePath(0, databasePath);
                // Keeps the HSQLDB server from calling System.exit when it stops.
                server.setNoSystemExit(true);
                server.start();
                if (server.getState() != ServerConstants.SERVER_STATE_ONLINE) {
                    Throwable error = server.getServerError();
                    // Cleared so that a later start tries again instead of treating the failed
                    // server as running.
                    server = null;
                    throw new IllegalStateException("Cannot start database server for " + databasePath, error);
                }
                logger.info("Database server started for {}", databasePath);
                // The flag keeps repeated start and shutdown cycles from adding one hook per
                // start; the hook calls shutdown, which does nothing if the server is already
                // stopped.
                if (!hook) {
                    hook = true;
                    Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
                }
            }
            SqlServerDatabaseModule.bindJndi(dataSource);
        }

        @Override
        public synchronized void shutdown() {
            if (server != null) {
                server.shutdown();
                server = null;
                // pooled connections to the stopped server are of no use after a restart
                if (dataSource.getHikariPoolMXBean() != null) {
                    // softEvictConnections closes idle connections now and the busy ones when they
                    // are returned.
                    dataSource.getHikariPoolMXBean().softEvictConnections();
                }
            }
        }
    }

    /**
     * Writes the database to its files (CHECKPOINT) and zips the database folder into
     * &lt;data dir&gt;backup.
     */
    private static class BackupCallback implements SchemaUpdateCallback {
        private final HikariDataSource dataSource;

        BackupCallback(HikariDataSource dataSource) {
            this.dataSource = dataSource;
        }

        @Override
        public void onBeforeUpdate() {
            // CHECKPOINT makes HSQLDB write its data files so the zip taken next holds the current
            // state; if it fails, the exception leaves onBeforeUpdate before any backup is made.
            try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
                statement.execute("CHECKPOINT");
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot checkpoint database", e);
            }
            String dataDir = DataDirHelper.getDataDir();
            new BackupDatabase().backup(new File(dataDir + "database"), new File(dataDir + "backup"), "db.tmp");
        }

        @Override
        public void onUpdateComplete() {
            // nothing to do
        }
    }
}
