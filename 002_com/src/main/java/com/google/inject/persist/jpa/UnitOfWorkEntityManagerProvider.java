package com.google.inject.persist.jpa;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import javax.persistence.EntityManager;

@Singleton
public final class UnitOfWorkEntityManagerProvider implements Provider<EntityManager> {
    private final JpaPersistService emProvider;
    private final ThreadLocal<EntityManager> isolated;

    @Inject
    UnitOfWorkEntityManagerProvider(JpaPersistService emProvider) {
        this.emProvider = emProvider;
        // Inheritable, so threads created after setIsolated see the same EntityManager. Threads
        // started earlier do not.
        this.isolated = new InheritableThreadLocal<EntityManager>();
    }

    @Override
    public EntityManager get() {
        //check if there is an isolated em spread across threads
        EntityManager em = isolated.get();
        // An isolated manager wins over the unit-of-work one, even inside an active unit of work.
        if (null != em)
            return em;

        //check if the unit of work has begun, if not, throw an exception
        if (emProvider.isWorking())
            return emProvider.get();

        //or die trying
        throw new OutsideUnitOfWorkException();
    }

    /**
     * Passing null means no isolated manager, because get() and hasIsolated treat null as absent.
     */
    public void setIsolated(EntityManager em) {
        isolated.set(em);
    }

    /**
     * Clears only the calling thread's value. Child threads keep their inherited copy.
     */
    public void removeIsolated() {
        isolated.remove();
    }

    public boolean hasIsolated() {
        return isolated.get() != null;
    }

}
