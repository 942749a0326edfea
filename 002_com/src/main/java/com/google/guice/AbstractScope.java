package com.google.guice;

import com.google.inject.Scope;

/**
 * Abstract implementation of a scope.
 */
public abstract class AbstractScope implements Scope {
    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean isSingletonScope(){
        return false;
    }
}
