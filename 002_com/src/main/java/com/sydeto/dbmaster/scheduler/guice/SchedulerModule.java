/*
 * Builds the application's Quartz scheduler on first request, as a lazy singleton. The provider
 * assembles a daemon thread pool sized from configuration, a JDBC job store that reaches the
 * database through a JNDI connection provider, and a shutdown hook plugin, and registers them with
 * DirectSchedulerFactory under the name "tools". Jobs are created through InjectorUtil instead of
 * by Quartz itself, so job classes receive injected dependencies. Any setup failure is logged and
 * exits the process with code 77, as DbMasterScheduler.run does on start failure.
 */
package com.sydeto.dbmaster.scheduler.guice;

import com.sydeto.cfg.IPropertySupplier;
import com.sydeto.dbmaster.guice.DbMasterBootstrapper;
import com.sydeto.dbmaster.scheduler.DbMasterScheduler;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.util.InjectorUtil;
import com.google.guice.LazySingleton;
import com.google.inject.Provides;

import java.util.Collections;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.DirectSchedulerFactory;
import org.quartz.impl.jdbcjobstore.HSQLDBDelegate;
import org.quartz.impl.jdbcjobstore.JobStoreTX;
import org.quartz.plugins.management.ShutdownHookPlugin;
import org.quartz.simpl.SimpleThreadPool;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.quartz.utils.ConnectionProvider;
import org.quartz.utils.DBConnectionManager;
import org.quartz.utils.JNDIConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerModule extends AbstractSingletonModule {
    /**
     * Configuration key for the worker thread count; "7" is used when the property is absent.
     */
    public static final String SCHEDULER_POOL_SIZE = "scheduler.pool.size";

    @Override
    protected void configure() {
    }

    @Provides @LazySingleton
    Scheduler provideSheduler(IPropertySupplier config){
        final String QUARTZ_SCHEDULER = "tools";
        Logger logger = LoggerFactory.getLogger(DbMasterScheduler.class);
        try {
            // Set before the factory is used so Quartz skips its update check.
            System.setProperty("org.quartz.scheduler.skipUpdateCheck",Boolean.TRUE.toString());
            DirectSchedulerFactory factory = DirectSchedulerFactory.getInstance();
            SimpleThreadPool threadPool = new SimpleThreadPool();
            // Daemon worker threads do not keep the JVM alive at shutdown.
            threadPool.setMakeThreadsDaemons(true);
            // A non-numeric value throws NumberFormatException, which the catch below turns into
            // exit code 77.
            threadPool.setThreadCount(Integer.parseInt(config.getProperty(SCHEDULER_POOL_SIZE,"7")));
            threadPool.setThreadNamePrefix("Quartz");
            threadPool.initialize();

            // This name links the job store's data source to the connection provider registered in
            // DBConnectionManager, so both calls must use the same string.
            final String dataSourceName = "hsql";
            ConnectionProvider connectionProvider = new JNDIConnectionProvider("java:comp/env/jdbcdb", DbMasterBootstrapper.getJndiProperties(),false);
            DBConnectionManager.getInstance().addConnectionProvider(dataSourceName,connectionProvider);

            JobStoreTX jobStore = new JobStoreTX();
            // The HSQLDB delegate and the QRTZ_ prefix set the SQL dialect and the table names the
            // store reads and writes.
            jobStore.setDriverDelegateClass(HSQLDBDelegate.class.getCanonicalName());
            jobStore.setTablePrefix("QRTZ_");
            jobStore.setDataSource(dataSourceName);
            
            // The scheduler name is also used as its instance id, the RMI registry host is null
            // and JMX export is off.
            factory.createScheduler(QUARTZ_SCHEDULER, QUARTZ_SCHEDULER, threadPool, jobStore,
                    Collections.singletonMap("shutdown",new ShutdownHookPlugin()), null, 0, -1, -1, false, null);
            Scheduler scheduler = factory.getScheduler(QUARTZ_SCHEDULER);

            scheduler.setJobFactory(new JobFactory() {
                @Override
                public Job newJob(TriggerFiredBundle bundle, Scheduler scheduler) throws SchedulerException {
                    JobDetail jobDetail = bundle.getJobDetail();
                    // The job class comes from the stored JobDetail; the unchecked cast lets
                    // InjectorUtil build it as a Job.
                    Class<Job> jobClass = (Class<Job>) jobDetail.getJobClass();
                    return InjectorUtil.getInstance(jobClass);
                }
            });
            return scheduler;
        } catch (Exception e) {
            logger.error("Cannot initialize scheduler",e);
            System.exit(77);
            // System.exit does not return normally; the return only satisfies the compiler.
            return null;
        }
    }
}
