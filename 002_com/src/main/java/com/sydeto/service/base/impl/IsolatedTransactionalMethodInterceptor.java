/*
 * Runs an intercepted method in its own new entity manager and transaction. The manager is
 * registered with the unit-of-work provider as the isolated one for the call's duration and then
 * unregistered. The transaction is committed on normal return or rolled back otherwise, and then
 * the manager is closed.
 */
package com.sydeto.service.base.impl;

import com.sydeto.service.core.IsolatedTransactional;
import com.sydeto.util.InjectorUtil;
import com.google.inject.persist.Transactional;
import com.google.inject.persist.jpa.UnitOfWorkEntityManagerProvider;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class IsolatedTransactionalMethodInterceptor implements MethodInterceptor {

    @Override
    public Object invoke(MethodInvocation mi) throws Throwable {

        // Checks both the method and its declaring class, so combining the two annotations fails
        // before any entity manager is created.
        if (mi.getMethod().isAnnotationPresent(Transactional.class) ||
            mi.getMethod().getDeclaringClass().isAnnotationPresent(Transactional.class)) {
           throw new IllegalStateException("@"+Transactional.class.getName()+
                   " is not allowed with @"+IsolatedTransactional.class.getName()+" together");
        }
        
        UnitOfWorkEntityManagerProvider uoem = (UnitOfWorkEntityManagerProvider)InjectorUtil
                .getInstance(UnitOfWorkEntityManagerProvider.class);
        
        // A registered isolated manager means an isolated call is already running, so nesting is
        // rejected.
        if (uoem.hasIsolated()) {
            throw new IllegalStateException("Already has isolated, multiple call?");
        }
        
        EntityManagerFactory emf = (EntityManagerFactory)InjectorUtil.getInstance(EntityManagerFactory.class);
        EntityManager em = null;
        EntityTransaction transaction = null;
        boolean exception = true;
        try {
            em = emf.createEntityManager();
            uoem.setIsolated(em);
            transaction = em.getTransaction();
            transaction.begin();
            Object result = mi.proceed();
            // Reached only when proceed returns; any throwable leaves the flag true and forces a
            // rollback in the finally block.
            exception = false;
            return result;
        } finally {
            // Unregistered first so the provider is cleared even if commit or rollback throws.
            uoem.removeIsolated();
            if (em != null) {
                try {
                    if (transaction != null && transaction.isActive()) {
                        if (exception || transaction.getRollbackOnly()) {
                            transaction.rollback();
                        } else {
                            transaction.commit();
                        }
                    }
                } finally {
                    em.close();
                }
            }
        }
    }

}
