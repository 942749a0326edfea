/*
 * Guice module that wires the database explorer services, so that requests for ModelService or
 * ModelSyncSessionService get ModelServiceImpl and ModelSyncSessionServiceImpl.
 */
package com.sydeto.dbmaster.database.guice;

import com.sydeto.dbmaster.database.api.ModelService;
import com.sydeto.dbmaster.database.api.ModelSyncSessionService;
import com.sydeto.dbmaster.database.impl.ModelServiceImpl;
import com.sydeto.dbmaster.database.impl.ModelSyncSessionServiceImpl;
import com.sydeto.guice.AbstractSingletonModule;

public final class DatabaseExplorerModule extends AbstractSingletonModule {

    @Override
    protected void configure() {
        bind(ModelService.class).to(ModelServiceImpl.class);
        bind(ModelSyncSessionService.class).to(ModelSyncSessionServiceImpl.class);
    }

}
