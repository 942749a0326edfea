/*
 * Points the repository at an external SQL Server through a Hikari pool, and holds the pool and
 * JNDI helpers that the HSQLDB module uses too. The database service binds the pool in JNDI on
 * start and closes it on shutdown; a start after a shutdown builds a new pool with the same
 * settings, because a closed pool is not reopened.
 */
package com.sydeto.service.core.guice;

import com.sydeto.dbmaster.guice.DbMasterBootstrapper;
import com.sydeto.deployment.script.ScriptUpdater;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.persistence.custom.search.search.node.sqlserver.SqlServerCustomSearchModule;
import com.sydeto.persistence.update.guice.DatabaseService;
import com.sydeto.persistence.update.guice.SchemaUpdateCallback;
import com.sydeto.persistence.update.guice.SchemaUpdater;
import com.zaxxer.hikari.HikariDataSource;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * The repository in a SQL Server database reached through the configured URL. The pooled
 * DataSource is bound in JNDI under DbMasterBootstrapper.JDBC_DS when the database service starts.
 */
public class SqlServerDatabaseModule extends AbstractSingletonModule {

    private final String connectionUrl;
    private final String user;
    private final String password;
    private final int maxPoolSize;

    public SqlServerDatabaseModule(String connectionUrl, String user, String password, int maxPoolSize) {
        this.connectionUrl = connectionUrl;
        this.user = user;
        this.password = password;
        this.maxPoolSize = maxPoolSize;
    }

    @Override
    protected void configure() {
        final HikariDataSource dataSource = pool("com.microsoft.sqlserver.jdbc.SQLServerDriver", connectionUrl, user,
                password, maxPoolSize);
        bind(DatabaseService.class).toInstance(new DatabaseService() {
            // After each start this names the pool that start bound in JNDI.
            private HikariDataSource active = dataSource;

            @Override
            public void start() {
                // A closed HikariDataSource hands out no connections, so a start after shutdown
                // needs a new pool.
                if (active.isClosed()) {
                    active = pool("com.microsoft.sqlserver.jdbc.SQLServerDriver", connectionUrl, user,
                            password, maxPoolSize);
                }
                bindJndi(active);
            }

            @Override
            public void shutdown() {
                // the server runs on its own; only the connection pool is closed
                active.close();
            }
        });
        bindConstant().annotatedWith(SchemaUpdater.SchemaUpdateJpa.class).to("sqlserver");
        bindConstant().annotatedWith(ScriptUpdater.ScriptUpdateJpa.class).to("sqlserver");
        bind(SchemaUpdateCallback.class).annotatedWith(SchemaUpdater.SchemaUpdateJpa.class)
                .to(SchemaUpdateCallback.NoBackupSchemaUpdateCallback.class);
        install(new SqlServerCustomSearchModule());
    }

    /**
     * A connection pool that opens its first connection when it is first asked for one.
     */
    static HikariDataSource pool(String driverClass, String url, String user, String password, int maxPoolSize) {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setDriverClassName(driverClass);
        dataSource.setJdbcUrl(url);
        dataSource.setUsername(user);
        dataSource.setPassword(password);
        // maxPoolSize caps the open connections; other pool settings keep Hikari's defaults.
        dataSource.setMaximumPoolSize(maxPoolSize);
        return dataSource;
    }

    /**
     * Binds the DataSource as java:comp/env/jdbcdb, creating the env context if needed.
     */
    static void bindJndi(DataSource dataSource) {
        // Only the text after the last slash is used as the name under env; for a name without a
        // slash, slash is -1 and the whole name is used.
        String name = DbMasterBootstrapper.JDBC_DS;
        int slash = name.lastIndexOf('/');
        try {
            InitialContext initialContext = new InitialContext();
            // java:comp must already exist in the naming environment; a failed lookup ends up as
            // the IllegalStateException below.
            Context parent = (Context) initialContext.lookup("java:comp");
            try {
                parent = (Context) parent.lookup("env");
            } catch (NameNotFoundException e) {
                // The env context is created on the first bind when the environment lacks it.
                parent = parent.createSubcontext("env");
            }
            // rebind replaces an earlier binding, so every start can call this again and the name
            // then refers to the newest pool.
            parent.rebind(name.substring(slash + 1), dataSource);
        } catch (NamingException e) {
            throw new IllegalStateException("Cannot bind " + name, e);
        }
    }
}
