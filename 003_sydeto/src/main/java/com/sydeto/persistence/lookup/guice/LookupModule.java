/*
 * Guice module that makes LookupServiceImpl the implementation injected for LookupService; the
 * config path constant names the binding from which LookupLoader reads its XML file path.
 */
package com.sydeto.persistence.lookup.guice;

import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.persistence.lookup.LookupService;
import com.sydeto.persistence.lookup.impl.LookupServiceImpl;

public class LookupModule extends AbstractSingletonModule {
    public final static String LOOKUP_SERVICE_CONFIG_PATH = "lookup.service.config.path";
    
    @Override
    protected void configure() {
        bind(LookupService.class).to(LookupServiceImpl.class);
    }
}
