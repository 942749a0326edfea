/*
 * Security context that also carries the server-side session of the request it was created for.
 * clone copies the current user and project ids and shares the same session object rather than
 * copying it.
 */
package com.sydeto.gwt.service.impl;

import com.sydeto.gwt.service.impl.session.Session;
import com.sydeto.service.base.impl.BaseSecurityContext;
import com.google.inject.Injector;

class WebSecurityContext extends  BaseSecurityContext {
    private final Session session;
    
    public WebSecurityContext(Injector injector, Session session) {
        super(injector);
        this.session = session;
    }
    
    public Session getSession() {
        return session;
    }

    @Override
    protected WebSecurityContext clone(){
        WebSecurityContext context = new WebSecurityContext(injector, session);
        context.currentUserId = currentUserId;
        context.currentProjectId = currentProjectId;
        return context;
    }
}
