/*
 * A DecoratedDispatchException subtype that adds no state of its own; its constructor passes icon,
 * title, message and minWidht straight to the base class.
 */
package com.sydeto.dbmaster.gwt.module.connection.client.model;

import com.sydeto.dbmaster.gwt.activity4gwt.util.DecoratedDispatchException;

public class DriverNotFoundDispatchException extends DecoratedDispatchException {

    // Serialization Only
    protected DriverNotFoundDispatchException() {
    }

    public DriverNotFoundDispatchException(DecoratedDispatchException.Icon icon,
                                           String title, String message, int minWidht) {
        super(icon,title,message, minWidht);
    }
}
