/*
 * Declares a holder for the current security context that doubles as a Guice provider for it and
 * as the current-user service, plus a clone-on-get flag.
 */
package com.sydeto.service.base.impl;

import com.sydeto.persistence.CurrentUserService;
import com.sydeto.service.core.ISecurityContext;
import com.google.inject.Provider;

public interface SecurityContextGate extends Provider<ISecurityContext> , CurrentUserService.ICurrentUserService {
    void set(ISecurityContext securityContext);

    @Override
    ISecurityContext get();

    void remove();
    
    /**
     * Return current application user name
     */
    public String getCurrentUser();

    public void setCloneOnGet(boolean cloneOnGet);

    public boolean isCloneOnGet();
}
