/*
 * Holds one session's id, last-access time, inactivity limit and an attribute map that is created
 * only when the first non-null attribute is stored. The attribute methods and cleanup share the
 * instance lock, while the timestamps and interval are volatile so other threads see the latest
 * writes without locking. Once cleanup runs, the map becomes read-only.
 */
package com.sydeto.gwt.service.impl.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Session implements ISession {
    private final String sessionId;

    private volatile int maxInactiveInterval;

    private volatile long lastAccessedTime;

    private volatile Map<String,Object> container;

    public Session(String sessionId, long lastAccessedTime, int maxInactiveInterval) {
        this.sessionId = sessionId;
        setLastAccessedTime(lastAccessedTime);
        setMaxInactiveInterval(maxInactiveInterval);
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    protected void setLastAccessedTime(long lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;
    }

    @Override
    public synchronized void setAttribute(String name, Object value) {
        // Storing null into a session with no map does nothing and allocates no map; once a map
        // exists, null is stored as a value and the key stays present.
        if (value != null || container != null) {
            if (container == null) {
                container = new HashMap<String, Object>();
            }
            container.put(name, value);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <X> X getAttribute(String key) {
        return (X)(container == null ? null : container.get(key));
    }

    @Override
    public synchronized void removeAttribute(String name) {
        if (container != null) {
            container.remove(name);
        }
    }

    /**
     * After this, put and remove on the wrapped map throw UnsupportedOperationException, so
     * attributes can still be read but no longer changed.
     */
    protected synchronized void cleanup() {
        if (container != null) {
            container = Collections.unmodifiableMap(container);
        } else {
            container = Collections.unmodifiableMap(Collections.<String,Object>emptyMap());
        }
    }

    public void setMaxInactiveInterval (int interval) {
        maxInactiveInterval = interval;
    }

    public int getMaxInactiveInterval () {
        return maxInactiveInterval;
    }

    public String getId () {
        return sessionId;
    }

    @Override
    public String toString() {
        return container == null ? "[]" : container.toString();
    }
}
