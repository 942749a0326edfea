/*
 * Stores one security context per thread, gives each new child thread a clone of its parent's
 * context, and refuses access when no context is set. cloneOnGet is one field shared by all
 * threads, so while it is true, get returns a copy in every thread.
 */
package com.sydeto.service.base.impl;

import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.exception.AuthenticationApiException;

/**
 * Allow create a context in the thread and use by other instance threads
 * but check context on every method invocations
 *
 */
public final class InheritableThreadLocalSecurityContext extends InheritableThreadLocal<ISecurityContext> 
        implements SecurityContextGate {

    /** Will return context clone or original one
     */
    private volatile boolean cloneOnGet= false;
    
    @Override
    protected BaseSecurityContext childValue(ISecurityContext parentContext) {
        if (parentContext == null) { return null; }
        return ((BaseSecurityContext)parentContext).clone();
    }

    @Override
    public ISecurityContext get() {
        ISecurityContext securityContext = super.get();
        if (securityContext==null){
            throw new AuthenticationApiException("Call outside security");
        }
        // Each call returns a fresh clone, so changes made to it never reach the stored context.
        if (cloneOnGet){
            return ((BaseSecurityContext)securityContext).clone();
        }
        return securityContext;
    }

    @Override
    public void set(ISecurityContext context) {
        // These checks run only with assertions enabled; with them on, a context must be removed
        // before another is set.
        assert context != null : "context can't be null";
        assert super.get() == null : "Call outside security";
        super.set(context);
    }

    @Override
    public void remove() {
        super.remove();
    }
    
    @Override
    public String getCurrentUser() {
        ISecurityContext ctx = super.get();
        if (ctx != null && ctx.getCurrentUserId() != null) {
            return ctx.getCurrentUser().getUserName();
        }
        return null;
    }

    @Override
    public void setCloneOnGet(boolean cloneOnGet) {
        this.cloneOnGet = cloneOnGet;
    }

    @Override
    public boolean isCloneOnGet() {
        return cloneOnGet;
    }
}
