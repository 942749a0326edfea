package com.sydeto.service.core;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

import javax.persistence.EntityManager;

/**
 * Base of the services. The security context is the one current when the service instance is
 * created, so an instance serves the user (and project) it was created for.
 */
public abstract class AbstractService {

    @Inject
    protected Injector injector;

    @Inject
    private ISecurityContext context;

    @Inject
    private Provider<EntityManager> entityManager;

    public ISecurityContext getContext() {
        return context;
    }

    /**
     * The entity manager of the current unit of work.
     */
    protected EntityManager getEm() {
        return entityManager.get();
    }
}
