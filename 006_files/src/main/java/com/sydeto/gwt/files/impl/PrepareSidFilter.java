/*
 * Requires a session id request parameter, whose name is injected, on every request it filters.
 * When the parameter is present, its value is copied into the request attribute "sid" for later
 * handlers. When it is missing, the filter answers 500 and the chain stops there.
 */
package com.sydeto.gwt.files.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class PrepareSidFilter implements Filter {

    public static final String PARAMETER_SID = "parameterSid";
    public static final String SID           = "sid";

    private final String SID_PARAMETER;

    @Inject
    public PrepareSidFilter(@Named(PARAMETER_SID) String sidPamameterName) {
        this.SID_PARAMETER = sidPamameterName;
    }

    /**
     * The lifecycle methods are empty because all configuration arrives through the injected
     * constructor.
     */
    @Override
    public void init(FilterConfig paramFilterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        String sid = httpRequest.getParameter(SID_PARAMETER);
        // Only absence fails; an empty value passes through.
        if (sid==null) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } else {
            // The attribute key is always the constant "sid", whatever the configured parameter
            // name.
            httpRequest.setAttribute(SID, sid);
            filterChain.doFilter(httpRequest, response);
        }
    }

}
