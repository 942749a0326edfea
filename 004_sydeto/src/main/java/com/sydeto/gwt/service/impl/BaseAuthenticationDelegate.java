/*
 * Shared base for session-aware authentication delegates. It holds the injector, the session
 * manager and the name of the header that carries the session id. It also defines the session
 * attribute key under which a logged-in user's id is stored.
 */
package com.sydeto.gwt.service.impl;

import com.sydeto.gwt.service.impl.session.ISession;
import com.sydeto.gwt.service.impl.session.SessionManager;
import com.google.inject.Injector;

public abstract class BaseAuthenticationDelegate implements AuthenticationDelegate {
    public static final String SID_ATTRIBUTE_NAME = "sid";
    public static final String SID_HEADER_NAME = "sidHeaderName";
    
    protected static final String USER_ID = WebAuthenticationFilter.class.getName() + ".userId";

    protected final String sidHeaderName;
    protected final Injector injector;
    protected final SessionManager sessionManager;

    protected BaseAuthenticationDelegate(Injector injector, SessionManager sessionManager, String sidHeaderName) {
        this.injector = injector;
        this.sessionManager = sessionManager;
        this.sidHeaderName = sidHeaderName;
    }
    
    /**
     * Null-safe read of the user id stored under USER_ID: a missing session and a missing
     * attribute both give null.
     */
    public static Long getUserIdFromSession(ISession session) {
        if (session != null) {
            return (Long) session.getAttribute(USER_ID);
        }
        return null;
    }
}
