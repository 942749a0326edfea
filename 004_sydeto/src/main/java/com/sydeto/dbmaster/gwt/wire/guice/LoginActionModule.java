/*
 * Guice module that maps each login-related dispatch action class to its handler and serves the
 * OAuth and OpenID servlets under their context paths. It also provides two values named by
 * SocialConfig keys. The return URL is the bound "dbmaster.url" string, passed on unchanged, and
 * the OAuth map comes from the property supplier. Injecting either value fails unless a
 * "dbmaster.url" string and an IPropertySupplier are bound in another module.
 */
package com.sydeto.dbmaster.gwt.wire.guice;

import com.sydeto.cfg.IPropertySupplier;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.GetContextActionHandler;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.LoginActionHandler;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.LogoutActionHandler;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.OAuthActionHandler;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.OpenIdActionHandler;
import com.sydeto.dbmaster.wire.client.dispatch.action.GetContextAction;
import com.sydeto.dbmaster.wire.client.dispatch.action.LoginAction;
import com.sydeto.dbmaster.wire.client.dispatch.action.LogoutAction;
import com.sydeto.dbmaster.wire.client.dispatch.action.OAuthAction;
import com.sydeto.dbmaster.wire.client.dispatch.action.OpenIdAction;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.gwt.dispatch.server.guice.ActionHandlerModule;
import com.sydeto.social.guice.SocialConfig;
import com.sydeto.social.servlet.oauth.OAuthServlet;
import com.sydeto.social.servlet.openid.OpenIdAuthenticationServlet;
import com.google.inject.Provides;
import com.google.inject.name.Named;
import com.google.inject.servlet.ServletModule;

import java.util.Map;

/**
 * Login, logout and context actions, and the OAuth and OpenID servlets. The servlets call back to
 * the public URL; the OAuth providers are set by the "oauth." settings, e.g.
 * oauth.google.provider, oauth.google.key and oauth.google.secret.
 */
public class LoginActionModule extends AbstractSingletonModule {

    @Override
    protected void configure() {
        // Each action class is registered with its own handler in an anonymous
        // ActionHandlerModule.
        install(new ActionHandlerModule() {
            @Override
            protected void configureHandlers() {
                bindHandler(LoginAction.class, LoginActionHandler.class);
                bindHandler(LogoutAction.class, LogoutActionHandler.class);
                bindHandler(GetContextAction.class, GetContextActionHandler.class);
                bindHandler(OAuthAction.class, OAuthActionHandler.class);
                bindHandler(OpenIdAction.class, OpenIdActionHandler.class);
            }
        });
        install(new ServletModule() {
            @Override
            protected void configureServlets() {
                // The servlets read the step ("/s" start, "/r" response) from the path info.
                serve(OAuthServlet.CONTEXT + "/*").with(OAuthServlet.class);
                serve(OpenIdAuthenticationServlet.CONTEXT + "/*").with(OpenIdAuthenticationServlet.class);
            }
        });
    }

    @Provides
    @Named(SocialConfig.RETURN_URL)
    String returnUrl(@Named("dbmaster.url") String url) {
        return url;
    }

    @Provides
    @Named(SocialConfig.OAUTH_CONGIG)
    Map<String, String> oauthConfig(IPropertySupplier config) {
        // The returned map holds the "oauth." settings as IPropertySupplier reports them. What the
        // true flag changes is up to that supplier.
        return config.getProperties("oauth.", true);
    }
}
