/*
 * Contract for a pluggable authentication step that takes the already-cast HTTP request and
 * response plus the chain to continue.
 */
package com.sydeto.gwt.service.impl;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AuthenticationDelegate {
    void doFilter(HttpServletRequest httpReq, HttpServletResponse httpResp, FilterChain chain) throws IOException, ServletException ;
}
