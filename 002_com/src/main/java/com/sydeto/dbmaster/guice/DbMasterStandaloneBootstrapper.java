/*
 * Standalone entry point: a production-stage bootstrapper that adds a singleton module binding
 * ToolLicense to the client license implementation. Its main always goes through runAsUpdate, so
 * running it with no arguments only prints usage.
 */
package com.sydeto.dbmaster.guice;

import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.service.base.impl.ClientLicenseService;
import com.sydeto.tools.impl.ToolLicense;
import com.google.inject.Module;
import com.google.inject.Stage;

import java.util.Set;

public class DbMasterStandaloneBootstrapper extends DbMasterBootstrapper {
    
    public DbMasterStandaloneBootstrapper(Stage stage) {
        super(stage);
    }
    
    public DbMasterStandaloneBootstrapper() {
        super(Stage.PRODUCTION);
    }

    @Override
    protected void configureExtraModules(Set<Module> modules) {
        modules.add(new AbstractSingletonModule() {
            @Override
            protected void configure() {
                bind(ToolLicense.class).to(ClientLicenseService.EntToolLimitImpl.class);
            }});
    }
    
    public static final void main(String[] args) {
        new DbMasterStandaloneBootstrapper().runAsUpdate(DbMasterStandaloneBootstrapper.class, args);
    }

}
