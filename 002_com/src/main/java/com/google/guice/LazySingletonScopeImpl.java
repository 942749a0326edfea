/*
 * Guice scope that builds each instance on the first get() instead of eagerly. Each call to
 * scope() wraps the unscoped provider in one that caches its result, and isSingletonScope()
 * reports the scope as a singleton.
 */
package com.google.guice;

import com.google.inject.Key;
import com.google.inject.Provider;

/**
 * Singleton scope that creates the instance on its first use, not when the injector is built.
 */
class LazySingletonScopeImpl extends AbstractScope {

    @Override
    public <T> Provider<T> scope(Key<T> key, final Provider<T> unscoped) {
        return new Provider<T>() {
            private volatile T instance;

            @Override
            public T get() {
                // Double-checked locking: the volatile field lets the unlocked read see a fully
                // built instance, and the second check under the lock stops two threads that both
                // saw null from building twice; a null result is not cached, so unscoped is called
                // again.
                if (instance == null) {
                    synchronized (this) {
                        if (instance == null) {
                            instance = unscoped.get();
                        }
                    }
                }
                return instance;
            }

            @Override
            public String toString() {
                return "LazySingleton(" + unscoped + ")";
            }
        };
    }

    @Override
    public boolean isSingletonScope() {
        return true;
    }

    @Override
    public String toString() {
        return "LazySingletonScope";
    }
}
