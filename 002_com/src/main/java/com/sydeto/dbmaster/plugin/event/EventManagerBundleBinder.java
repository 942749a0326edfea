/*
 * Registers event listeners that bundles supply, as those bundles start, and removes them again
 * when the bundles stop. On a STARTED event, a bundle carrying an EventListener.groovy resource
 * has that script evaluated with a per-bundle scripting context bound as "dbm" and its logger
 * bound as "logger". The script's "listener" binding is added to the EventManager and recorded in
 * that context. The map keyed by bundle id links the two events: on STOPPED it gives back the
 * context, whose resources are closed and whose recorded listeners are detached. As a synchronous
 * bundle listener, it is called during the bundle state change itself.
 */
package com.sydeto.dbmaster.plugin.event;

import com.sydeto.scripting.DbMasterImpl;
import com.sydeto.scripting.api.impl.ScriptFactoryManager;
import com.google.inject.Injector;

import io.dbmaster.event.EventListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventManagerBundleBinder implements SynchronousBundleListener {
    private final Logger logger = LoggerFactory.getLogger(EventManagerBundleBinder.class);

    private final EventManager eventManager;
    /**
     * Bundle id to scripting context; an entry exists only for bundles whose started event found
     * the listener script, so stop events for other bundles find nothing.
     */
    private final Map<Long, DbMasterEventImpl> bundleIdMap = new ConcurrentHashMap<>();
    private final Injector injector;

    /**
     * Scripting context given to listener scripts; every transaction method throws
     * UnsupportedOperationException, so scripts get no transaction control through it, and the
     * list keeps the listeners created for its bundle so they can be detached on stop.
     */
    private static class DbMasterEventImpl extends DbMasterImpl {
        protected final List<EventListener> eventListeners = new ArrayList<>();

        DbMasterEventImpl(Injector injector, Logger logger) {
            super(injector,logger);
        }

        @Override
        public void setRollbackOnly() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void begin() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void commit()  {
            throw new UnsupportedOperationException();
        }

        @Override
        public void rollback() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean getRollbackOnly() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isActive() {
            throw new UnsupportedOperationException();
        }

        /**
         * Returns the logger passed to the constructor, which the binder always sets to its own
         * logger.
         */
        @Override
        protected Logger getLogger() {
            return logger;
        }
    }

    public EventManagerBundleBinder(EventManager eventManager, Injector injector) {
        this.eventManager = eventManager;
        this.injector = injector;
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        int eventType = event.getType();
        if (eventType == BundleEvent.STARTED) {
            URL url = event.getBundle().getResource("EventListener.groovy");
            if (url != null) {
                // computeIfAbsent reuses an existing context if the same bundle id is started
                // again without a stop, so the new listener is appended to the same context and
                // removed together with the earlier ones.
                DbMasterEventImpl dbm = bundleIdMap.computeIfAbsent(event.getBundle().getBundleId(), k -> new DbMasterEventImpl(injector, logger));
                // The cast throws ClassCastException if the script's "listener" binding holds
                // something other than an EventListener, and then nothing is registered for this
                // start.
                EventListener listener = (EventListener) new ScriptFactoryManager().scriptFromUrl(url)
                    .setBinding("logger", dbm.getLogger())
                    .setBinding("dbm", dbm)
                    .eval()
                    .getBinding("listener");
                eventManager.addListener(listener);
                dbm.eventListeners.add(listener);
            }
        } else if (eventType == BundleEvent.STOPPED) {
            DbMasterEventImpl dbm = bundleIdMap.remove(event.getBundle().getBundleId());
            if (dbm != null) {
                // Resources are closed first; then every listener recorded for the bundle is
                // detached and the list is cleared, so the context holds no references once
                // removed from the map.
                dbm.closeResources();
                dbm.eventListeners.forEach(l -> eventManager.removeListener(l));
                dbm.eventListeners.clear();
            }
        }
    }
}
