package com.sydeto.gwt.dispatch.shared;

import java.util.ArrayList;

/**
 * A result that carries a list.
 */
public abstract class AbstractListResult<T> extends AbstractResult<ArrayList<T>> {

    protected AbstractListResult() {
    }

    public AbstractListResult(ArrayList<T> list) {
        super(list);
    }
}
