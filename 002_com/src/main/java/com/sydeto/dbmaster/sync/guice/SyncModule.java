/*
 * Binds SyncService to SyncServiceImpl, so injected SyncService references resolve to that
 * implementation.
 */
package com.sydeto.dbmaster.sync.guice;

import com.sydeto.dbmaster.sync.api.SyncService;
import com.sydeto.dbmaster.sync.impl.SyncServiceImpl;
import com.sydeto.guice.AbstractSingletonModule;

public final class SyncModule extends AbstractSingletonModule{
    @Override
    protected void configure() {
        bind(SyncService.class).to(SyncServiceImpl.class);
    }
}
