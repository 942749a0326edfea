/*
 * Web bootstrapper for the "ent" edition: it adds DbMasterGwtModule with its etag suffix and then
 * the authentication modules. Subclasses change the edition by overriding configureAuthModule and
 * getEtagSuffix, both of which are called from configureExtraModules.
 */
package com.sydeto.dbmaster.gwt.guice;

import com.sydeto.dbmaster.guice.DbMasterBootstrapper;
import com.sydeto.dbmaster.rest.guice.RestApiModule;
import com.sydeto.gwt.service.guice.WebAuthenticatorModule;
import com.sydeto.service.base.impl.ClientLicenseService;
import com.sydeto.tools.impl.ToolLicense;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Stage;
import com.google.inject.servlet.GuiceServletContextListener;

import java.util.Set;

public class DbMasterWebBootstrapper extends DbMasterBootstrapper {
    
    public DbMasterWebBootstrapper(Stage stage) {
        super(stage);
    }

    @Override
    protected void configureExtraModules(Set<Module> modules) {
        // getEtagSuffix is overridable, so subclasses change the etag without touching this
        // method.
        modules.add(new DbMasterGwtModule(getEtagSuffix()));
        configureAuthModule(modules);
    }

    /**
     * Adds the web authenticator, the ToolLicense binding for this edition and the REST API
     * module; overriding subclasses replace all three.
     */
    protected void configureAuthModule(Set<Module> modules) {
        modules.add(new WebAuthenticatorModule("X-APP-SID",86400000L));
        modules.add(new AbstractModule(){

            @Override
            protected void configure() {
                bind(ToolLicense.class).to(ClientLicenseService.EntToolLimitImpl.class);
            }
            
        });
        modules.add(new RestApiModule());
    }
    
    /**
     * Servlet context listener that builds the injector for this edition in PRODUCTION stage.
     */
    public static class ContextListener extends GuiceServletContextListener {
        protected Injector getInjector() {
            return new DbMasterWebBootstrapper(Stage.PRODUCTION).getInjector();
        }
    }

    /**
     * Becomes the last part of the page etag, e.g. "V-ent".
     */
    protected String getEtagSuffix(){
        return "ent";
    }
}
