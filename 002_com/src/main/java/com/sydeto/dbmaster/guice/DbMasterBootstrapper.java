/*
 * Builds the application's Guice injector, or from the command line runs only the script and
 * schema updates. Startup takes a process-wide lock and reads config.ini from the data dir. It
 * then picks a database module and Hibernate settings by connection.engine, gathers modules,
 * including a subclass's extras, and creates the injector. Both updaters run next. A normal start
 * then starts persistence, registers a shutdown hook, runs the scheduler and returns the injector.
 * Update mode shuts the database service down and returns null.
 */
package com.sydeto.dbmaster.guice;

import com.sydeto.cfg.properties.PropertyService;
import com.sydeto.dbmaster.scheduler.DbMasterScheduler;
import com.sydeto.deployment.script.ScriptUpdater;
import com.sydeto.persistence.CurrentUserService;
import com.sydeto.persistence.update.guice.DatabaseService;
import com.sydeto.persistence.update.guice.SchemaUpdater;
import com.sydeto.service.base.impl.SecurityContextGateUtil;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.service.core.guice.DbMasterServiceModule;
import com.sydeto.service.core.guice.HsqlDatabaseModule;
import com.sydeto.service.core.guice.SqlServerDatabaseModule;
import com.sydeto.util.ApplicationLock;
import com.sydeto.util.DataDirHelper;
import com.sydeto.util.SharedLibraryLoader;
import com.sydeto.util.VersionHelper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.PrivateModule;
import com.google.inject.Stage;
import com.google.inject.persist.PersistService;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public abstract class DbMasterBootstrapper {
    /**
     * JNDI name given to Hibernate as its datasource for both engines.
     */
    public static final String JDBC_DS = "java:comp/env/jdbcdb";
    
    // configuration keys
    private static final String CONNECTION_PASSWORD = "connection.password";
    private static final String CONNECTION_USER     = "connection.user";
    private static final String CONNECTION_URL      = "connection.url";
    private static final String CONNECTION_POOL_SIZE= "connection.pool.size";
    
    // held for the life of the process: an unreachable lock's file is closed, which drops it
    private static ApplicationLock instanceLock;

    /**
     * Passed straight to Guice.createInjector.
     */
    private final Stage stage;

    public DbMasterBootstrapper(Stage stage) { 
        this.stage = stage;
    }

    /**
     * Called first in startup so that java.util.logging output from libraries reaches the same
     * SLF4J logs.
     */
    private void interceptJUL() {
        // Optionally remove existing handlers attached to j.u.l root logger
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        // add SLF4JBridgeHandler to j.u.l's root logger
        SLF4JBridgeHandler.install();
    }
    
    /**
     * With no arguments, or any unknown one, this prints usage and returns without starting
     * anything.
     */
    protected final void runAsUpdate(Class<?> mainClazz, String[] args) {
        Runnable printInfo = () -> {
            System.out.println("DBMaster update:");
            System.out.println("java "+mainClazz.getCanonicalName()+" [-scheme-update] [-script-update] [-u <userOverride>] [-p <passwordOverride>]");
        };
        boolean scriptUpdate = false;
        boolean schemeUpdate = false;
        String overrideUser = null;
        String overridePassword = null;
        if (args.length==0) {
            printInfo.run();
            return;
        }
        try {
            int i=0;
            while (i<args.length) {
                // Each flag advances i, and -u and -p also consume the next argument. For example,
                // "-u admin -scheme-update" sets overrideUser to admin and schemeUpdate to true.
                switch (args[i++]) {
                    case "-scheme-update" : schemeUpdate = true; break;
                    case "-script-update" : scriptUpdate = true; break;
                    case "-u" : overrideUser = args[i++]; break;
                    case "-p" : overridePassword = args[i++]; break;
                    default : 
                        printInfo.run();
                        return;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            printInfo.run();
            return;
        }
        // The result is discarded. If only -u or -p were given, both flags stay false and this
        // runs the normal startup with those overrides.
        getInjector(scriptUpdate, schemeUpdate, overrideUser, overridePassword);
    }
    
    /**
     * Normal startup with no overrides; returns the live injector.
     */
    public Injector getInjector() {
        return getInjector(false,false,null,null);
    }
    
    private Injector getInjector(boolean updateScript, boolean updateScheme, String overrideUser, String overridePassword) {
        interceptJUL();
        
        Logger logger = LoggerFactory.getLogger("startup");
        
        // On failure the process exits with status -5 before any database work.
        if ((instanceLock = ApplicationLock.tryLock("dbmaster.lock")) == null) {
            logger.error("Another instance of DbMaster is running");
            System.exit(-5);
        } 

        logger.info("System JVM properties - {}", System.getProperties());
        logger.info("Data dir - {}", DataDirHelper.getDataDir());
        logger.info("DbMaster version - {}", VersionHelper.getAppVersion());

        // Native libraries are loaded before any module is built.
        SharedLibraryLoader.get().loadLibraries();

        final Map<String, String> defJpaConfigs;        
        final String config;
        final Module dbModule;

        String dataDir = DataDirHelper.getDataDir();
        // Paths under the data dir are joined by plain concatenation, with no separator added.
        PropertyService configService = new PropertyService(dataDir + "config.ini");

        if (overrideUser != null) {
            configService.getProperty(CONNECTION_USER, overrideUser);
        }
        if (overridePassword != null) {
            configService.getProperty(CONNECTION_PASSWORD, overridePassword);
        }
        
        // Defaults to 20. A non-numeric value makes parseInt throw and aborts startup.
        int maxConnectionPoolSize = Integer.parseInt(configService.getProperty(CONNECTION_POOL_SIZE, "20"));
        
        defJpaConfigs = new HashMap<>();
        config = dataDir + "lookups.xml";
        
        // Defaults to hsql; any value other than sqlserver or hsql throws below.
        String connectionEngine = configService.getProperty("connection.engine", "hsql");
        
        if ("sqlserver".equals(connectionEngine)) {
            String connectionUrl = configService
                    .getProperty(CONNECTION_URL, "jdbc:sqlserver://localhost\\dbmaster");
            // A command-line override wins over config.ini, which in turn wins over the default
            // sa.
            String connectionUser = overrideUser != null ? overrideUser : configService.getProperty(CONNECTION_USER, "sa");
            String connectionPassword = overridePassword != null ? overridePassword : configService.getProperty(CONNECTION_PASSWORD, "");
            dbModule = new SqlServerDatabaseModule(
                    connectionUrl, connectionUser, connectionPassword,maxConnectionPoolSize);
            
            defJpaConfigs.put("hibernate.dialect","com.sydeto.service.core.sqlserver.SQLServer2012DialectWithKeywords");
            defJpaConfigs.put("hibernate.connection.datasource", JDBC_DS);
            defJpaConfigs.put("hibernate.auto_quote_keyword", Boolean.TRUE.toString());
            
            defJpaConfigs.put("hibernate.session_factory.interceptor", "com.sydeto.service.core.sqlserver.SqlServerInterceptor");
            defJpaConfigs.put("hibernate.query.in_clause_parameter_padding", Boolean.TRUE.toString());
        } else if ("hsql".equals(connectionEngine)) {
            String hsqldbDatabasePath = "file:/"+(dataDir.startsWith("/") ? "/"+dataDir : dataDir)+"database/db";
            String hsqldbDbName = "dbmaster";
            // The default URL reaches an HSQL server on localhost port 9001 with the database name
            // dbmaster.
            String connectionUrl = configService.getProperty(CONNECTION_URL, "jdbc:hsqldb:hsql://localhost:9001/"+hsqldbDbName); 
            String connectionUser = overrideUser != null ? overrideUser : configService.getProperty(CONNECTION_USER, "sa");
            String connectionPassword = overridePassword != null ? overridePassword : configService.getProperty(CONNECTION_PASSWORD, "");
            
            defJpaConfigs.put("hibernate.dialect", "org.hibernate.dialect.HSQLDialect");
            defJpaConfigs.put("hibernate.connection.datasource", JDBC_DS);

            dbModule = new HsqlDatabaseModule(
                    hsqldbDatabasePath, hsqldbDbName, 
                    connectionUrl, connectionUser,  connectionPassword, maxConnectionPoolSize);        
        } else {
            throw new IllegalArgumentApiException("Supported only [sqlserver,hsql] values for connection.engine");
        }
        
         
        
        // Insertion order is kept, with the database module first and subclass extras last.
        Set<Module> modules = new LinkedHashSet<>();
        modules.add(dbModule);
        // the command-line update needs only the database and the updaters' settings
        if (!(updateScript || updateScheme)) {
            modules.add(new DbMasterServiceModule(config));
        }
        modules.add(new JpaHibernateModule(configService, defJpaConfigs));
        // Binds ISecurityContext to the security gate's provider and exposes only that binding
        // from the private module.
        modules.add(new PrivateModule() {
            @Override
            protected void configure() {
                bind(ISecurityContext.class).toProvider(SecurityContextGateUtil.get());
                expose(ISecurityContext.class);
            }
        });
        // Runs after the built-in modules are added and before the injector exists, so extras can
        // add their own bindings.
        configureExtraModules(modules);

        Injector injector = Guice.createInjector(stage, modules);
        
        // Points CurrentUserService at the same gate that backs the ISecurityContext binding.
        CurrentUserService.setImpl(SecurityContextGateUtil.get());
        
        // Try to update Schema and Data
        if (updateScript) {
            // Set process-wide after the injector is built and before the updaters' update calls.
            System.setProperty("script.update", Boolean.TRUE.toString());
        }
        if (updateScheme) {
            System.setProperty("schema.update", Boolean.TRUE.toString());
        }
        
        // Both updaters run in every mode, script first, then schema.
        injector.getInstance(ScriptUpdater.class).update();
        injector.getInstance(SchemaUpdater.class).update();
        
        // Raise PersistService
        if (!(updateScript || updateScheme)) {
            // Persistence starts only in a normal start, after both updates have run.
            final PersistService persistService = injector.getInstance(PersistService.class);
            persistService.start();

            // at this point the Tx guard is initialized and ready.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    persistService.stop();
                }
            });
    
            // run scheduler
            injector.getInstance(DbMasterScheduler.class).run();
            return injector;
        } else {
            // the database server's threads would keep the command-line update running
            injector.getInstance(DatabaseService.class).shutdown();
            // Update mode returns null; runAsUpdate ignores the result.
            return null;
        }
    }
    
    /**
     * Called once per startup with the module set; implementations add modules to it.
     */
    protected abstract void configureExtraModules(Set<Module> modules);

    /**
     * Returns a new, empty Properties on each call.
     */
    public static Properties getJndiProperties() {
        final Properties env = new Properties();
        return env;
    }
}
