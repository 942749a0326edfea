/*
 * Stores the value given to the constructor and hands it back unchanged from getValue.
 */
package com.sydeto.gwt.dispatch.shared;

/**
 * A result that carries one value.
 */
public abstract class AbstractResult<T> implements Result {

    private T value;

    /**
     * The value stays null here.
     */
    protected AbstractResult() {
    }

    public AbstractResult(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
