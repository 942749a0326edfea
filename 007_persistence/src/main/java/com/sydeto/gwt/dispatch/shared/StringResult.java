package com.sydeto.gwt.dispatch.shared;

/**
 * A result that carries one String.
 */
public class StringResult implements Result {

    private String value;

    StringResult() {
    }

    public StringResult(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
