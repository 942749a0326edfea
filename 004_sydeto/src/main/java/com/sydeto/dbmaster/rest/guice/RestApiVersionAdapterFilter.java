/*
 * Servlet filter that checks an optional X-Api-Version header before the request continues. A
 * missing header passes through unchanged, and an integer inside the supported range passes
 * through. An integer outside the range gets 400 with the range in the message. A non-integer gets
 * a bare 404 status, and the chain is not called.
 */
package com.sydeto.dbmaster.rest.guice;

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

@Singleton
public class RestApiVersionAdapterFilter implements Filter {
    private static final String X_API_VERSION = "X-Api-Version";
    private static final int API_VERSION_MIN = 1;
    /**
     * Both bounds are 1, so only version 1 is accepted. Changing either bound also changes the
     * range text in the 400 message.
     */
    private static final int API_VERSION_MAX = 1;
    
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest)request;
        String apiVersionString = httpServletRequest.getHeader(X_API_VERSION);
        Integer apiVersion = null;
        
        if (apiVersionString != null) {
            try {
               apiVersion = Integer.valueOf(apiVersionString);
               // For example, a header of 2 fails the upper bound and gets 400 with "Supported
               // version range is [1..1]".
               if (apiVersion < API_VERSION_MIN || apiVersion > API_VERSION_MAX) {
                   HttpServletResponse httpServletResponse = (HttpServletResponse)response;
                   httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Supported version range is ["+API_VERSION_MIN+".."+API_VERSION_MAX+"]");
                   return;
               }
            } catch(NumberFormatException e) {
                HttpServletResponse httpServletResponse = (HttpServletResponse)response;
                // Values such as v1 or 1.0 fail Integer.valueOf and end here. setStatus only sets
                // the code and writes no error page.
                httpServletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            chain.doFilter(httpServletRequest, response);
            return;
        } 
        
        // Proceed request without change
        chain.doFilter(httpServletRequest, response);
    }

    public void destroy() {
    }
}
