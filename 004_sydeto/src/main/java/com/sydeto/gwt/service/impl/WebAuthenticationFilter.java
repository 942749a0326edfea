/*
 * Passes every request through the AuthenticationDelegate bound in the injector. The delegate gets
 * the chain and itself decides whether and when the request goes further; init and destroy hold no
 * state.
 */
package com.sydeto.gwt.service.impl;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands each request to the edition's AuthenticationDelegate, which binds the web session and its
 * user to the request and then continues the chain.
 */
@Singleton
public class WebAuthenticationFilter implements Filter {

    /**
     * Held as a Provider rather than the delegate itself, so this singleton filter asks the
     * injector on each request and respects whatever scope the delegate binding has.
     */
    private final Provider<AuthenticationDelegate> delegate;

    @Inject
    public WebAuthenticationFilter(Provider<AuthenticationDelegate> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        // The casts are not checked first, so a request that is not HTTP fails here with
        // ClassCastException. The chain continues only if the delegate calls it.
        delegate.get().doFilter((HttpServletRequest) req, (HttpServletResponse) resp, chain);
    }

    @Override
    public void destroy() {
    }
}
