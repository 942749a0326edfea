/*
 * Base thread for background work that needs its own Guice unit of work and security context. run
 * is final and fixes the order: prepare begins a unit of work and takes the EntityManager and
 * ISecurityContext from the injector, then onBefore, runTask and onAfter run. An Exception goes to
 * onException and any other Throwable to onThrowable, and both log by default. onFinally and then
 * release run last in every case. Subclasses implement runTask and may override the hooks.
 */
package com.sydeto.service.core;

import com.sydeto.persistence.CurrentUserService;
import com.google.inject.Injector;
import com.google.inject.persist.UnitOfWork;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WorkThread extends Thread {
    public static final ThreadGroup GROUP =  new ThreadGroup("SecureThread");
    /**
     * Counter for default thread names; nextThreadNum is synchronized, so two threads never get
     * the same number.
     */
    private static int threadInitNumber = 0;
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final Injector injector;
    protected ISecurityContext context; 
    protected UnitOfWork unitOfWork;
    protected EntityManager em;

    private static synchronized int nextThreadNum() {
        return threadInitNumber++;
    }
    public WorkThread(Injector injector) {
        // The current user is read in the thread that calls the constructor, not in the new
        // thread.
        this(Thread.NORM_PRIORITY,"SecureThread" + "-" + CurrentUserService.getCurrentUser() + "-" + nextThreadNum(),injector);
    }
    public WorkThread(int priority, Injector injector) {
        this(priority,"SecureThread" + "-" + CurrentUserService.getCurrentUser() + "-" + nextThreadNum(),injector);
    }    
    public WorkThread(String name, Injector injector) {
        this(Thread.NORM_PRIORITY,name,injector);
    }
    public WorkThread(int priority,String name, Injector injector) {
        super(GROUP,name);
        setPriority(priority);
        this.injector = injector;
    }
    
    public final void run() {
        try{
            prepare();
            onBefore();
            runTask();
            onAfter();
        } catch( Exception e) {
            onException(e);
        } catch( Throwable e) {
            onThrowable(e);
        } finally {
            onFinally();
            // unitOfWork is still null if getInstance failed in prepare, so release skips end in
            // that case.
            release();
        }
    }

    protected void onBefore() {};
    protected void onAfter() {};
    protected void onFinally() {};

    protected abstract void runTask() throws Throwable;
    
    protected void onException( Exception e ) {
        logger.error("Unhandled error", e);
    };

    protected void onThrowable( Throwable e ) {
        logger.error("Unhandled error", e);
    };
    
    private void prepare() {
        unitOfWork = injector.getInstance(UnitOfWork.class);
        unitOfWork.begin();
        em  = injector.getInstance(EntityManager.class);
        context = injector.getInstance(ISecurityContext.class);
    }

    private void release() {
        if (unitOfWork!=null) {
            unitOfWork.end();
        }    
    }
}
