package com.google.guice;

import com.google.inject.Scope;

/**
 * Holds the shared lazy singleton scope instance.
 */
public class LazySingletonScope {
    
    public static Scope get(){
        return instance;
    }
    
    /**
     * A single instance, created when the class initializes, is shared by every get() call.
     */
    private static final Scope instance = new LazySingletonScopeImpl();
    
    private LazySingletonScope(){
    }
}
