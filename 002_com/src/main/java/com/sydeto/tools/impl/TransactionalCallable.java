package com.sydeto.tools.impl;

import com.sydeto.util.InjectorUtil;

import java.util.concurrent.Callable;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Runs a callable in a transaction of the calling thread's entity manager: committed when the
 * callable returns, rolled back when it throws. An already active transaction is joined.
 */
class TransactionalCallable<V> implements Callable<V> {
    private final Callable<V> callable;

    TransactionalCallable(Callable<V> callable) {
        this.callable = callable;
    }

    @Override
    public V call() throws Exception {
        EntityTransaction transaction = InjectorUtil.getInstance(EntityManager.class).getTransaction();
        if (transaction.isActive()) {
            return callable.call();
        }
        transaction.begin();
        boolean done = false;
        try {
            V result = callable.call();
            done = true;
            return result;
        } finally {
            if (transaction.isActive()) {
                if (done && !transaction.getRollbackOnly()) {
                    transaction.commit();
                } else {
                    transaction.rollback();
                }
            }
        }
    }
}
