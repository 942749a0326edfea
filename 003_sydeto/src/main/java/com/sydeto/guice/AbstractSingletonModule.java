package com.sydeto.guice;

import com.google.inject.AbstractModule;

public abstract class AbstractSingletonModule extends AbstractModule {
    // modules of the same class are considered equal
    @Override
    public boolean equals(Object arg) {
        if (arg == null) return false;
        // Instances are equal when they share the exact runtime class, so Guice installs each
        // subclass only once.
        return this.getClass() == arg.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
