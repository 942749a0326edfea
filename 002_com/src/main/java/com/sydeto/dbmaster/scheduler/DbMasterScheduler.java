/*
 * Prepares the Quartz scheduler when it is injected: before keeping the Scheduler, the constructor
 * runs the named updates ToolHistory.failRunningJob and ToolHistory.deletePreparedJob in one
 * transaction. run() then starts the scheduler and ends the process with exit code 77 if starting
 * throws.
 */
package com.sydeto.dbmaster.scheduler;

import com.google.inject.Inject;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.quartz.Scheduler;
import org.slf4j.LoggerFactory;

public final class DbMasterScheduler {
    private final Scheduler scheduler;
    
    @Inject
    DbMasterScheduler(Scheduler scheduler, EntityManagerFactory emf){
        EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            em.createNamedQuery("ToolHistory.failRunningJob").executeUpdate();
            em.createNamedQuery("ToolHistory.deletePreparedJob").executeUpdate();
            em.getTransaction().commit();
        } finally {
            // If commit was not reached, the still-active transaction is rolled back before the
            // EntityManager is closed, and the exception leaves the constructor, so no
            // DbMasterScheduler is created.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
        this.scheduler = scheduler;
    }
    
    public void run(){
        try {
            scheduler.start();
        } catch (Exception e) {
            LoggerFactory.getLogger(DbMasterScheduler.class).error("Cannot start scheduler",e);
            System.exit(77);
        }
    }
}
