/*
 * Registers the three bulk request types with their server handlers through an action-handler
 * module installed into this Guice module. Selection, operation and cleanup requests are each
 * bound to the handler that works on the same per-session snapshot.
 */
package com.sydeto.dbmaster.gwt.module.bulk.guice;

import com.sydeto.dbmaster.gwt.module.bulk.client.action.BulkCleanupAction;
import com.sydeto.dbmaster.gwt.module.bulk.client.action.BulkOperationAction;
import com.sydeto.dbmaster.gwt.module.bulk.client.action.BulkSelectAction;
import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkCleanupActionHandler;
import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkOperationActionHandler;
import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkSelectActionHandler;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.gwt.dispatch.server.guice.ActionHandlerModule;

public final class BulkGwtModule extends AbstractSingletonModule {

    @Override
    protected void configure() {
        install(new ActionHandlerModule() {
            @Override
            protected void configureHandlers() {
                // Each action class maps to exactly one handler here; a new bulk action class has
                // no handler from this module until it gets its own binding.
                bindHandler(BulkOperationAction.class, BulkOperationActionHandler.class);
                bindHandler(BulkSelectAction.class, BulkSelectActionHandler.class);
                bindHandler(BulkCleanupAction.class, BulkCleanupActionHandler.class);
            }
        });
    }

}
