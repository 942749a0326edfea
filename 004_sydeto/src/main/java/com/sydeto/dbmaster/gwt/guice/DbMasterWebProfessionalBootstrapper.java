/*
 * Web bootstrapper for the "pro" edition. It keeps the parent's GWT module setup but uses the
 * profession web authenticator, the ProToolLimitImpl license binding and etag suffix "pro".
 */
package com.sydeto.dbmaster.gwt.guice;

import com.sydeto.gwt.service.guice.WebAuthenticatorProfessionModule;
import com.sydeto.service.base.impl.ClientLicenseService;
import com.sydeto.tools.impl.ToolLicense;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Stage;
import com.google.inject.servlet.GuiceServletContextListener;

import java.util.Set;

public class DbMasterWebProfessionalBootstrapper extends DbMasterWebBootstrapper {
    public DbMasterWebProfessionalBootstrapper(Stage stage) {
        super(stage);
    }

    /**
     * Overrides the parent without calling super, so RestApiModule is not installed for this
     * edition either.
     */
    @Override
    protected void configureAuthModule(Set<Module> modules) {
        modules.add(new WebAuthenticatorProfessionModule("X-APP-SID",86400000L));
        modules.add(new AbstractModule(){
            @Override
            protected void configure() {
                bind(ToolLicense.class).to(ClientLicenseService.ProToolLimitImpl.class);
            }
        });
    }
    
    
    /**
     * Context listener that builds this edition's injector in PRODUCTION stage.
     */
    public static class ContextListener extends GuiceServletContextListener {
        protected Injector getInjector() {
            return new DbMasterWebProfessionalBootstrapper(Stage.PRODUCTION).getInjector();
        }
    }

    /**
     * Gives etags such as "V-pro", distinct from the other editions' pages.
     */
    @Override
    protected String getEtagSuffix() {
        return "pro";
    }
}
