/*
 * Wraps the Felix RepositoryAdmin service in a proxy built from the providing bundle's class
 * loader, and guards repository work with one fair reentrant lock. lock waits for that lock but
 * refuses while a long-lock owner is recorded. longLock records the caller as owner, and unlock
 * clears the owner when its last hold is released. A counter rises on every bundle event, and
 * setRemoteVersion ties a remote timestamp to a value of that counter.
 */
package com.sydeto.tools.osgi;

import com.sydeto.service.core.exception.IllegalStateApiException;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.wiring.BundleWiring;

/**
 * WARN: reentrant lock are used here
 * 
 */
public final class ObrRepoInfo {
    private final RepositoryAdmin repoAdmin;
    private final ReentrantLock lock;
    private volatile Thread longThread;
    private final AtomicInteger version;
    private volatile long remoteCache = 0;
    private volatile int remoteVersion;
    
    ObrRepoInfo(BundleContext context) {
        ServiceReference<?> serviceReference = context.getServiceReference(RepositoryAdmin.class.getName());
        if (serviceReference == null) {
            throw new IllegalStateApiException("RepositoryAdmin service is not correctly intalled");
        }
        // Uses the class loader of the bundle that provides the service, for ProxyGenerator to
        // build the RepositoryAdmin view from.
        ClassLoader cl = ((BundleWiring)serviceReference.getBundle().adapt(BundleWiring.class)).getClassLoader(); 
        repoAdmin = new ProxyGenerator(cl).as(context.getService(serviceReference), RepositoryAdmin.class);
        // A fair lock grants access to waiting threads in arrival order.
        lock = new ReentrantLock(true);
        version = new AtomicInteger();
        context.addBundleListener(new SynchronousBundleListener(){
            public void bundleChanged(BundleEvent event) {
                incVersion();
            }});
    }
    
    public RepositoryAdmin getRepositoryAdmin() {
        return repoAdmin;
    }

    public boolean lock() {
        // Returns false even for the thread that holds the long lock; only other callers block on
        // lock.lock().
        if (longThread!=null) {
            return false;
        }
        lock.lock();
        return true;
    }
    
    /**
     * Reentrant for the owning thread; other threads get false while it is held. Synchronized, so
     * two threads can't both find it free and take it.
     */
    public synchronized boolean longLock() {
        if (longThread != null && longThread != Thread.currentThread()) {
            return false;
        }
        longThread = Thread.currentThread();
        lock.lock();
        return true;
    }

    public void unlock() {
        // Example: longLock called twice gives a hold count of 2; the first unlock keeps the owner
        // and the second clears it.
        if (lock.getHoldCount() == 1 && Thread.currentThread() == longThread) {
            longThread = null;
        }
        lock.unlock();
    }
    
    public int getVersion() {
        return version.get();
    }

    private int incVersion(){
        return version.incrementAndGet();
    }
    
    public void setRemoteVersion(long date) {
        // Takes a new version when the date changes, or when the date is the same but bundle
        // events have moved the counter since. A first call with 0 while the counter is 0 changes
        // nothing.
        if (remoteCache != date || remoteCache == date && remoteVersion != getVersion()) {
            remoteVersion = incVersion();
            remoteCache = date;
        }
    }
}
