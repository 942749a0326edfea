package com.sydeto.gwt.dispatch.shared;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holder of the marker that exceptions carry when they undo a batch of actions.
 */
public class BatchAction {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface RollbackBatchMarker {
    }
}
