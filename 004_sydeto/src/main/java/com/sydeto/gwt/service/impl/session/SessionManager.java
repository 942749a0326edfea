/*
 * Creates, looks up, expires and removes sessions held in a concurrent map keyed by a random hex
 * id, and notifies registered listeners when a session starts or ends. Expiry is checked in two
 * places: lazily when a session is looked up, and by a daemon timer that sweeps the map once per
 * lifetime period. Each removal path holds the sessions lock and fires the removal event only
 * where that path took the session out of the map. The session's attributes are frozen after the
 * listeners run.
 */
package com.sydeto.gwt.service.impl.session;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SessionManager {
    public static final String SESSION_LIFE_TIME = "sessionLifeTime"; // life time in ms

    public static final String SESSION_ID_LENGTH = "sessionIdLength"; // number of random bytes in a session id

    protected final Logger logger = LoggerFactory.getLogger(SessionManager.class);

    /**
     * get is overridden because ConcurrentHashMap rejects a null key with NullPointerException;
     * looking up a null id yields null instead.
     */
    protected final Map<String,Session> sessions = new ConcurrentHashMap<String, Session>() {
        @Override
        public Session get(Object obj) {
            return obj != null ? super.get(obj) : null;
        }
    };

    /**
     * Guarded by its own monitor; listeners are called while that monitor is held, and on removal
     * also while the sessions lock is held.
     */
    protected final List<SessionListener> listeners = new ArrayList<SessionListener>();

    protected void fireSessionStarted(Session session) {
        synchronized (listeners) {
            for (SessionListener sl : listeners) {
                sl.sessionStarted(session);
            }
        }
    }

    protected void fireSessionRemoved(Session session) {
        synchronized (listeners) {
            for (SessionListener sl : listeners) {
                sl.sessionRemoved(session);
            }
        }
        // Freezing comes after the listeners, so they can still change the ending session's
        // attributes.
        session.cleanup();
    }

    public void addListener(SessionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(SessionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public interface SessionListener {
        void sessionRemoved(Session session);

        void sessionStarted(Session session);
    }

    protected final long sessionLifeTime; // life time in ms

    protected final int sessionIdLength;

    @Inject
    public SessionManager(@Named(SESSION_LIFE_TIME)long sessionLifeTime, @Named(SESSION_ID_LENGTH)int sessionIdLength) {
        this.sessionLifeTime = sessionLifeTime;
        this.sessionIdLength = sessionIdLength;

        // The daemon thread does not keep the JVM alive. The first sweep runs at once and then
        // every sessionLifeTime ms, which must be positive or schedule throws
        // IllegalArgumentException. An idle session can outlive its interval by up to one period
        // unless a lookup finds it first.
        Timer timer = new Timer("Session cleaner", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (sessions) {
                    long date = System.currentTimeMillis();
                    Iterator<Map.Entry<String, Session>> it = sessions.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Session> e = it.next();
                        Session session = e.getValue();
                        if ( date - session.getLastAccessedTime() > session.getMaxInactiveInterval() ){
                            if (logger.isDebugEnabled()) {
                                logger.debug("remove expired session, now " + date + ", " + session);
                            }
                            fireSessionRemoved(session);
                            it.remove();
                        }
                    }
                }
            }
        }, 0, sessionLifeTime);
    }

    public Session getSession(String sessionId){
        Session session = sessions.get(sessionId);
        if (logger.isDebugEnabled()) {
            logger.info("session by sessionId " + sessionId + ": " + session);
        }
        if (session != null){ // check for inactivity
            long date = System.currentTimeMillis();
            // Example: with an interval of 600000 ms, a last access at 1000 and now at 601001, the
            // difference 600001 exceeds the interval, so the session is dropped and null is
            // returned.
            if ( date - session.getLastAccessedTime() > session.getMaxInactiveInterval() ){
                synchronized(sessions){
                    if (logger.isDebugEnabled()) {
                        logger.debug("remove expired session, now " + date + ", " + session);
                    }
                    if (sessions.remove(sessionId) != null) { // to be sure session was not removed by another thread
                        fireSessionRemoved(session);
                    }
                    session = null;
                }
            } else {
                // A successful lookup slides the expiry window forward.
                session.setLastAccessedTime(date);
                if (logger.isDebugEnabled()) {
                    logger.debug("update last access for session " + session);
                }
            }
        }
        return session;
    }

    public Session getSession(String sessionId, boolean create){
        Session session = getSession(sessionId);
        // The new session gets a freshly generated id, not the one asked for, so the caller needs
        // the returned session's id.
        if (session == null && create) {
            session = createSession();
        }
        return session;
    }

    public void removeSession(String sessionId){
        synchronized(sessions){
            if (logger.isDebugEnabled()) {
                logger.debug("remove session by sessionId " + sessionId);
            }
            // sessionId must not be null, because ConcurrentHashMap.remove throws
            // NullPointerException on a null key.
            Session session = sessions.remove(sessionId);
            if (session != null) {
                fireSessionRemoved(session);
            }
        }
    }

    public Session createSession(){
        Session session;
        // Generating, checking and inserting the id under one lock keeps two concurrent creations
        // from taking the same id.
        synchronized(sessions){
            byte[] randomId = new byte[sessionIdLength];
            SecureRandom random = new SecureRandom();

            StringBuilder idBuilder = new StringBuilder(sessionIdLength*2);
            String sessionId;
            do {
                idBuilder.setLength(0);
                random.nextBytes(randomId);
                for(byte b : randomId) {
                    // Each byte becomes two lowercase hex digits. Adding 0x100 forces a
                    // three-digit string and substring drops the leading 1: byte 0x0a gives 266,
                    // then "10a", then "0a"; byte -1 gives 0xff, then 511, "1ff", "ff". An id is
                    // therefore 2*sessionIdLength characters long.
                    idBuilder.append(Integer.toHexString((b & 0xff) + 0x100).substring(1));
                }
            } while (sessions.containsKey(sessionId=idBuilder.toString()));
            if (logger.isDebugEnabled()) {
                logger.debug("sessionId " + sessionId + " generated");
            }
            session = createSessionInstance(sessionId);
            sessions.put(sessionId, session);
            fireSessionStarted(session);
        }
        return session;
    }

    /**
     * Overridable factory. A new session starts with its last access set to now and its inactivity
     * interval equal to the lifetime, narrowed to int.
     */
    protected Session createSessionInstance(String sessionId) {
        return new Session(sessionId,System.currentTimeMillis(),(int)sessionLifeTime);
    }
}
