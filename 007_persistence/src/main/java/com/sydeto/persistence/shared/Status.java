/*
 * Reports the outcome of a create, delete or update as an optional Error value and an optional
 * model. Every constructor delegates to the two-argument one, so any part not given stays null.
 */
package com.sydeto.persistence.shared;

import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

public class Status<T extends UIBaseEntity> implements Result {
    public static enum Error {
        ADDED, UPDATED, DELETED
    };

    private Error error;
    private T model;

    public Status(Error error) {
        this(error, null);
    }

    public Status() {
        this(null, null);
    }

    public Status(Error error, T model) {
        this.error = error;
        this.model = model;
    }

    public Status(T model) {
        this(null, model);
    }

    public Error getError() {
        return error;
    }

    public T getModel() {
        return model;
    }

    private void setError(Error error) {
        this.error = error;
    }

    /**
     * Package-private, so only code in this package can replace the model.
     */
    void setModel(T model) {
        this.model = model;
    }
}
