/*
 * Guice module for the personal setup. It binds IWebAuthenticator to WebAuthenticationDelegate,
 * AuthenticationDelegate to WebPersonalAuthenticationDelegate and LicenseService to
 * PersonalLicenseService, then registers the same three named session constants as
 * WebAuthenticatorModule. It does not extend that module, so it has no overridable bind() step and
 * supplies no activation.url provider.
 */
package com.sydeto.gwt.service.guice;

import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.gwt.service.api.IWebAuthenticator;
import com.sydeto.gwt.service.impl.AuthenticationDelegate;
import com.sydeto.gwt.service.impl.PersonalLicenseService;
import com.sydeto.gwt.service.impl.WebAuthenticationDelegate;
import com.sydeto.gwt.service.impl.WebPersonalAuthenticationDelegate;
import com.sydeto.service.base.impl.LicenseService;
import com.google.inject.name.Names;

public final class WebAuthenticatorPersonalModule extends AbstractSingletonModule {

    private final long sessionLifeTime;
    private final int sessionIdLength;
    private final String sidHeaderName;

    public WebAuthenticatorPersonalModule(String sidHeaderName, long sessionLifeTime, int sessionIdLength) {
        this.sessionLifeTime = sessionLifeTime;
        this.sessionIdLength = sessionIdLength;
        this.sidHeaderName = sidHeaderName;
    }

    /**
     * Defaults the session id length to 16, as the other modules do.
     */
    public WebAuthenticatorPersonalModule(String sidHeaderName, long sessionLifeTime) {
        this(sidHeaderName, sessionLifeTime, 16);
    }

    @Override
    protected void configure() {
        // All bindings sit directly in configure. A change to the shared constant names has to be
        // made here and in WebAuthenticatorModule separately.
        bind(IWebAuthenticator.class).to(WebAuthenticationDelegate.class);
        bind(AuthenticationDelegate.class).to(WebPersonalAuthenticationDelegate.class);
        bind(LicenseService.class).to(PersonalLicenseService.class);
                        
        bindConstant().annotatedWith(Names.named("sessionLifeTime")).to(sessionLifeTime);
        bindConstant().annotatedWith(Names.named("sessionIdLength")).to(sessionIdLength);
        bindConstant().annotatedWith(Names.named("sidHeaderName")).to(sidHeaderName);
    }

}
