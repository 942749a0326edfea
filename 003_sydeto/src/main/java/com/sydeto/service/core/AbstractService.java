package com.sydeto.service.core;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

import javax.persistence.EntityManager;

/**
 * Base of the services. The security context is the one current in the calling thread, so an
 * instance made outside security (e.g. for a filter) serves each request's user and project.
 */
public abstract class AbstractService {

    @Inject
    protected Injector injector;

    @Inject
    private Provider<ISecurityContext> context;

    @Inject
    private Provider<EntityManager> entityManager;

    public ISecurityContext getContext() {
        return context.get();
    }

    /**
     * The entity manager of the current unit of work.
     */
    protected EntityManager getEm() {
        return entityManager.get();
    }
}
