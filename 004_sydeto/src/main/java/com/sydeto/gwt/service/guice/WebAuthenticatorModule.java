/*
 * Guice module that binds the web authentication, authentication delegate and license service
 * implementations, registers the session settings as named constants, and provides the license
 * activation URL from configuration. configure calls the overridable bind() before binding the
 * constants. Subclasses can therefore swap implementations while keeping the constants and the URL
 * provider.
 */
package com.sydeto.gwt.service.guice;

import com.sydeto.cfg.IPropertySupplier;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.gwt.service.api.IWebAuthenticator;
import com.sydeto.gwt.service.impl.AuthenticationDelegate;
import com.sydeto.gwt.service.impl.WebAuthenticationDelegate;
import com.sydeto.service.base.impl.ClientLicenseService;
import com.sydeto.service.base.impl.LicenseService;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.google.inject.Provides;
import com.google.inject.name.Names;

import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Named;

public class WebAuthenticatorModule extends AbstractSingletonModule {

    private final long sessionLifeTime;
    private final int sessionIdLength;
    private final String sidHeaderName;

    public WebAuthenticatorModule(String sidHeaderName, long sessionLifeTime, int sessionIdLength) {
        this.sessionLifeTime = sessionLifeTime;
        this.sessionIdLength = sessionIdLength;
        this.sidHeaderName = sidHeaderName;
    }

    /**
     * Defaults the session id length to 16.
     */
    public WebAuthenticatorModule(String sidHeaderName, long sessionLifeTime) {
        this(sidHeaderName, sessionLifeTime, 16);
    }

    @Override
    protected void configure() {
        // Subclasses replace this step; the constant bindings below still run for them.
        bind();
        
        bindConstant().annotatedWith(Names.named("sessionLifeTime")).to(sessionLifeTime);
        bindConstant().annotatedWith(Names.named("sessionIdLength")).to(sessionIdLength);
        bindConstant().annotatedWith(Names.named("sidHeaderName")).to(sidHeaderName);
    }
    
    protected void bind() {
        bind(IWebAuthenticator.class).to(WebAuthenticationDelegate.class);
        bind(AuthenticationDelegate.class).to(WebAuthenticationDelegate.class);
        bind(LicenseService.class).to(ClientLicenseService.class);
    }
    
    @Provides
    @Named("activation.url")
    URL provideLicenseServerUrl(final IPropertySupplier config) throws MalformedURLException {
        // Uses a built-in address when the property is absent. The prefix check ignores case and
        // also accepts https. Only one trailing slash is removed, so a value ending in "/lic/"
        // becomes ".../lic" while one ending in "/lic//" keeps a slash. A prefix such as "httpx:"
        // passes the check, but new URL then throws MalformedURLException.
        String url = config.getProperty("activation.url", "http://api.vendor.example/license");
        if (!url.toLowerCase().startsWith("http")) {
            throw new IllegalArgumentApiException("Parameter activation.url support http or https protocol only");
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return new URL(url);
    }
}
