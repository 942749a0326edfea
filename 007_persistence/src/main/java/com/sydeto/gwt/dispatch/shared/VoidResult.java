package com.sydeto.gwt.dispatch.shared;

/**
 * The result of an action that answers nothing.
 */
public class VoidResult implements Result {

    public static final VoidResult SUCCESS = new VoidResult();
}
