package com.sydeto.dbmaster.rest.guice;

import com.sydeto.dbmaster.rest.AppResource;
import com.sydeto.guice.AbstractSingletonModule;
import com.google.inject.Singleton;
import com.google.inject.servlet.ServletModule;

import java.util.HashMap;
import java.util.Map;

import org.glassfish.jersey.servlet.ServletContainer;

public class RestApiModule extends AbstractSingletonModule {
    public static final String REST_CONTEXT = "/api/*";

    private static final class JerseyServletModule extends ServletModule {
        @Override
        protected void configureServlets() {
            Map<String, String> config = new HashMap<>();
            config.put("javax.ws.rs.Application",AppResource.class.getCanonicalName());

            // Filters run in the order they are declared, so the version header is checked before
            // the API key. Guice servlet requires served servlets to be singletons, hence the
            // binding below.
            filter(REST_CONTEXT).through(RestApiVersionAdapterFilter.class);
            filter(REST_CONTEXT).through(RestApiKeySecurityFilter.class);
            serve(REST_CONTEXT).with(ServletContainer.class,config);
            bind(ServletContainer.class).in(Singleton.class);
        }
    }

    @Override
    protected void configure() {
        install(new JerseyServletModule());
    }
}
