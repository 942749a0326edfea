package com.sydeto.gwt.dispatch.shared;

/**
 * A result that carries one int.
 */
public class IntegerResult implements Result {

    private int value;

    IntegerResult() {
    }

    public IntegerResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
