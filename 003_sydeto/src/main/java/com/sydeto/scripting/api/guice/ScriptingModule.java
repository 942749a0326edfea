/*
 * A Guice module that binds ScriptFactory to ScriptFactoryManager, so injecting ScriptFactory
 * yields that implementation.
 */
package com.sydeto.scripting.api.guice;

import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.scripting.api.ScriptFactory;
import com.sydeto.scripting.api.impl.ScriptFactoryManager;

public class ScriptingModule extends AbstractSingletonModule {
    @Override
    protected void configure() {
        bind(ScriptFactory.class).to(ScriptFactoryManager.class);
    }
}
