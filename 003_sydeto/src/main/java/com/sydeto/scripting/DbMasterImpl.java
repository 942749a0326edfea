/*
 * Implements the script object by asking the Guice injector for services and for the EntityManager
 * on each call. Every transaction method works on that manager's current transaction. begin
 * remembers the transaction it started, and commit and rollback forget it. closeResources can then
 * roll back one that a script left active.
 */
package com.sydeto.scripting;

import com.google.inject.Injector;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbMasterImpl implements DbMaster {

    protected final Injector injector;
    protected final Logger logger;
    /** The transaction begun through this object and not yet ended. */
    private EntityTransaction begun;

    public DbMasterImpl(Injector injector, Logger logger) {
        this.injector = injector;
        this.logger = logger;
    }

    public static DbMaster getInstance(Injector injector) {
        return getInstance(injector, LoggerFactory.getLogger(DbMaster.class));
    }

    /**
     * logger is where the scripts of this object log to.
     */
    public static DbMaster getInstance(Injector injector, Logger logger) {
        return new DbMasterImpl(injector, logger);
    }

    protected Logger getLogger() {
        return logger;
    }

    @Override
    public <T> T getService(Class<T> clazz) {
        return injector.getInstance(clazz);
    }

    /**
     * Looked up on each call, so the transaction belongs to whatever EntityManager the injector
     * gives at that moment.
     */
    private EntityTransaction transaction() {
        return injector.getInstance(EntityManager.class).getTransaction();
    }

    @Override
    public void begin() {
        EntityTransaction tx = transaction();
        tx.begin();
        // Recorded only after begin returns, so a begin that throws is not tracked.
        begun = tx;
    }

    @Override
    public void commit() {
        transaction().commit();
        // Cleared only once commit returns. If commit throws, begun stays set, and closeResources
        // rolls it back when it is still active.
        begun = null;
    }

    @Override
    public void rollback() {
        transaction().rollback();
        begun = null;
    }

    @Override
    public void setRollbackOnly() {
        transaction().setRollbackOnly();
    }

    @Override
    public boolean getRollbackOnly() {
        return transaction().getRollbackOnly();
    }

    @Override
    public boolean isActive() {
        return transaction().isActive();
    }

    @Override
    public void closeResources() {
        // Only a transaction begun through this object is rolled back. One the caller began
        // elsewhere is left alone.
        if (begun != null && begun.isActive()) {
            getLogger().warn("Transaction was not ended by the script, rolled back");
            begun.rollback();
        }
        begun = null;
    }
}
