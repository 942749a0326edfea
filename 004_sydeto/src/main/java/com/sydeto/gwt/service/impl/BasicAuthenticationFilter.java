/*
 * Servlet filter that authenticates each request from an HTTP Basic Authorization header or from a
 * session id passed as a request parameter, then runs the rest of the chain with a
 * BaseSecurityContext bound to the thread. Failures become status codes: authentication errors
 * give 401 with a Basic challenge for the configured realm, authorization errors give 403, and
 * anything else gives 500. The thread-bound context is removed after every request, however it
 * ends.
 */
package com.sydeto.gwt.service.impl;

import com.sydeto.dbmaster.core.User;
import com.sydeto.gwt.service.impl.session.Session;
import com.sydeto.gwt.service.impl.session.SessionManager;
import com.sydeto.service.base.api.UserService;
import com.sydeto.service.base.impl.BaseSecurityContext;
import com.sydeto.service.base.impl.SecurityContextGateUtil;
import com.sydeto.service.core.exception.AuthenticationApiException;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.util.InjectorUtil;
import com.google.inject.Injector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

public class BasicAuthenticationFilter implements Filter {
    private static final String BASIC = "Basic ";

    private final String realm;
    private final boolean sidParameterSupport;
    private final boolean basicAuthSupport;
    private final String sidParameterName;
    private Injector injector;

    public BasicAuthenticationFilter(String realm) {
        // Basic authentication is on and the session-id parameter is off, because a null parameter
        // name disables it.
        this(realm, true, null);
    }
    
    public BasicAuthenticationFilter(
         String realm, boolean basicAuthSupport, String sidParameterName) {
        this.realm = realm;
        this.sidParameterSupport = sidParameterName != null;
        this.sidParameterName = sidParameterName;
        this.basicAuthSupport = basicAuthSupport;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // init must run before doFilter, since doFilter reads this injector on every request.
        injector = InjectorUtil.getInjector();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
                         throws IOException, ServletException {
        HttpServletRequest httpReq = (HttpServletRequest) req;
        HttpServletResponse httpResp = (HttpServletResponse) resp;
        try {
            BaseSecurityContext context = new BaseSecurityContext(injector);
            SecurityContextGateUtil.get().set(context);
            String authorization = httpReq.getHeader("Authorization");
            // The prefix check is case-sensitive and takes priority: when a Basic header is
            // present, the sid parameter is not consulted.
            if (basicAuthSupport && authorization!=null && authorization.startsWith(BASIC)) {
                authorization = authorization.substring(BASIC.length());
                String pair = new String(Base64.decodeBase64(authorization.getBytes(StandardCharsets.UTF_8)),StandardCharsets.UTF_8);

                // A limit of 2 keeps any colons in the password, so the decoded pair bob:a:b gives
                // user bob and password a:b; a pair with no colon fails with 401.
                String[] split = pair.split(":", 2);
                if (split.length < 2){
                    throw new AuthenticationApiException();
                }
                String userName = split[0];
                String password = split[1];                    
                User user =((UserService)injector.getInstance(UserService .class)).checkCredential(userName,password);
                if (user==null){
                    throw new AuthenticationApiException();
                }
                context.setCurrentUserId(user.getId());
            } else if (sidParameterSupport){
                String sid = httpReq.getParameter(sidParameterName);
                // Without the parameter, the request continues with no current user set; a
                // parameter that names no session, or a session with no stored user id, gives 401.
                if (sid!=null){
                    Session session = ((SessionManager)injector.getInstance(SessionManager.class)).getSession(sid,false);
                    Long userId = BaseAuthenticationDelegate.getUserIdFromSession(session);
                    if (userId==null){
                        throw new AuthenticationApiException();
                    }
                    context.setCurrentUserId(userId);
                }
            }        
            // Exceptions thrown further down the chain are mapped by the same catch blocks as
            // authentication failures.
            chain.doFilter(req, resp);
        } catch (AuthenticationApiException e) {
            try {
                // Each 401 is delayed by 1.5 seconds; if the thread is interrupted, the wait ends
                // early and the interrupt flag is restored.
                Thread.sleep(1500);
            } catch (InterruptedException ei) {
                Thread.currentThread().interrupt();
            }
            httpResp.setHeader("WWW-Authenticate", String.format("Basic realm=\"%s\"",realm));
            httpResp.sendError(HttpServletResponse.SC_UNAUTHORIZED); // 401
            return;
        } catch (AuthorizationApiException e) {
            httpResp.sendError(HttpServletResponse.SC_FORBIDDEN); // 403
            return;
        } catch (Exception e) {
            httpResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage()); // 500
            return;
        } finally {
            SecurityContextGateUtil.get().remove();
        }
    }
}
