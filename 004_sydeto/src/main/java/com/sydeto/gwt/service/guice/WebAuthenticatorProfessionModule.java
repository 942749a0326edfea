/*
 * Variant of WebAuthenticatorModule that overrides only bind(). It routes AuthenticationDelegate
 * to WebPersonalAuthenticationDelegate while keeping ClientLicenseService, and inherits the named
 * session constants, a session id length of 16 and the activation.url provider.
 */
package com.sydeto.gwt.service.guice;

import com.sydeto.gwt.service.api.IWebAuthenticator;
import com.sydeto.gwt.service.impl.AuthenticationDelegate;
import com.sydeto.gwt.service.impl.WebAuthenticationDelegate;
import com.sydeto.gwt.service.impl.WebPersonalAuthenticationDelegate;
import com.sydeto.service.base.impl.ClientLicenseService;
import com.sydeto.service.base.impl.LicenseService;

public final class WebAuthenticatorProfessionModule extends WebAuthenticatorModule {

    public WebAuthenticatorProfessionModule(String sidHeaderName, long sessionLifeTime) {
        super(sidHeaderName, sessionLifeTime);
    }

    @Override
    protected void bind() {
        // IWebAuthenticator has to be bound again here because this override replaces all of the
        // parent's bind() bindings.
        bind(IWebAuthenticator.class).to(WebAuthenticationDelegate.class);
        bind(AuthenticationDelegate.class).to(WebPersonalAuthenticationDelegate.class);
        bind(LicenseService.class).to(ClientLicenseService.class);
    }

}
