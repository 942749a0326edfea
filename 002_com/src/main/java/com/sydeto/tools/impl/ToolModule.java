package com.sydeto.tools.impl;

import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.tools.api.ToolService;
import com.sydeto.tools.impl.api.ToolService2;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.tools.osgi.OsgiToolBootstrapper;
import com.google.common.eventbus.EventBus;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.util.List;

/**
 * Binds the tool services. Lives beside ToolService2Impl, which is package-private. The event bus
 * carries the events of tool runs, so all parties must share one.
 */
public final class ToolModule extends AbstractSingletonModule {

    @Override
    protected void configure() {
        bind(ToolService.class).to(ToolService2Impl.class);
        bind(ToolService2.class).to(ToolService2Impl.class);
        bind(new TypeLiteral<List<ToolConfig>>() {}).annotatedWith(Names.named("loader.tool.list"))
                .toProvider(OsgiToolBootstrapper.class);
        bind(EventBus.class).in(Singleton.class);
    }
}
