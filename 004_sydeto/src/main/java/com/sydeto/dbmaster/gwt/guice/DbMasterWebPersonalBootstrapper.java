/*
 * Web bootstrapper for the "per" edition. It keeps the parent's GWT module setup but swaps in the
 * personal web authenticator, a different ToolLicense binding and etag suffix "per".
 */
package com.sydeto.dbmaster.gwt.guice;

import com.sydeto.gwt.service.guice.WebAuthenticatorPersonalModule;
import com.sydeto.service.base.impl.ClientLicenseService;
import com.sydeto.tools.impl.ToolLicense;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Stage;
import com.google.inject.servlet.GuiceServletContextListener;

import java.util.Set;

public class DbMasterWebPersonalBootstrapper extends DbMasterWebBootstrapper {
    public DbMasterWebPersonalBootstrapper(Stage stage) {
        super(stage);
    }

    /**
     * Replaces the parent method without calling super, so this edition adds no RestApiModule.
     */
    @Override
    protected void configureAuthModule(Set<Module> modules) {
        modules.add(new WebAuthenticatorPersonalModule("X-APP-SID",86400000L));
        modules.add(new AbstractModule(){
            @Override
            protected void configure() {
                bind(ToolLicense.class).to(ClientLicenseService.PerToolLimitImpl.class);
            }
        });
    }
    
    
    /**
     * Context listener that starts this edition's injector in PRODUCTION stage.
     */
    public static class ContextListener extends GuiceServletContextListener {
        protected Injector getInjector() {
            return new DbMasterWebPersonalBootstrapper(Stage.PRODUCTION).getInjector();
        }
    }

    /**
     * Gives etags such as "V-per", keeping cached pages of different editions apart.
     */
    @Override
    protected String getEtagSuffix() {
        return "per"; 
    }
}
