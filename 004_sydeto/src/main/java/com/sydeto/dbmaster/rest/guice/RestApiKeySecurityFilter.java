/*
 * Servlet filter that authenticates each API request by its X-Api-Key header. UserService maps the
 * key to a user, and the filter installs a security context holding that user's id before passing
 * the request down the chain. A missing key yields 401. An unknown key yields 403 after a pause,
 * and a disabled-user exception yields 403 with a message. Any other exception is logged and
 * becomes a 500 if the response is not yet committed. The context is removed in finally, so what
 * is set here does not outlive the request.
 */
package com.sydeto.dbmaster.rest.guice;

import com.sydeto.dbmaster.core.User;
import com.sydeto.service.base.api.UserService;
import com.sydeto.service.base.impl.BaseSecurityContext;
import com.sydeto.service.base.impl.SecurityContextGateUtil;
import com.sydeto.service.core.exception.AuthenticationApiException;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.service.core.exception.DisabledUserApiException;
import com.sydeto.util.InjectorUtil;
import com.google.inject.Inject;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RestApiKeySecurityFilter implements Filter {
    private static final String X_API_KEY = "X-Api-Key";
    private final UserService userService;
    private final Logger logger = LoggerFactory.getLogger(RestApiKeySecurityFilter.class);

    @Inject
    public RestApiKeySecurityFilter(UserService userService) {
        this.userService = userService;
    }

    @Override
    public void init(FilterConfig arg) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpReq = (HttpServletRequest)req;
        HttpServletResponse httpResp = (HttpServletResponse)resp;

        try {
            String apiKey = httpReq.getHeader(X_API_KEY);

            if (apiKey == null)
                throw new AuthenticationApiException();
            
            // A null user means the key matched nobody, so the request gets 403 rather than the
            // 401 used for a missing header.
            User user = userService.checkCredential(apiKey);
            if (user==null)
                throw new AuthorizationApiException();

            BaseSecurityContext context = new BaseSecurityContext(InjectorUtil.getInjector());
            context.setCurrentUserId(user.getId());
            SecurityContextGateUtil.get().set(context);

            // The whole chain runs inside this try. Exceptions thrown by later filters or
            // resources also land in the catches below, so an authorization exception raised
            // downstream is answered with 403 as well.
            chain.doFilter(req, resp);
        } catch (AuthenticationApiException e) {
            sleepAndReturn(httpResp, HttpServletResponse.SC_UNAUTHORIZED, null);
        } catch (DisabledUserApiException e) {
            sleepAndReturn(httpResp, HttpServletResponse.SC_FORBIDDEN, "User is disabled. Please contact your administrator.");
        } catch (AuthorizationApiException e) {
            sleepAndReturn(httpResp, HttpServletResponse.SC_FORBIDDEN, null);
        } catch (Exception e) {
            logger.error("Rest-Api unexpected exception", e);
            // Another component may already have written the response, and sendError on a
            // committed response throws IllegalStateException. The 500 is therefore only sent
            // while nothing has been committed.
            if (!httpResp.isCommitted()) {
                httpResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        } finally {
            // This runs on success and on every failure path, so the context never stays set after
            // the request has been handled.
            SecurityContextGateUtil.get().remove();
        }
    }

    private void sleepAndReturn(HttpServletResponse httpResp, int code, String msg) throws IOException {
        try {
            // Every auth failure waits a fixed 1.5 seconds before answering, which slows repeated
            // attempts with bad keys. If the wait is interrupted, the interrupt flag is restored
            // and the error is still sent.
            Thread.sleep(1500);
        } catch (InterruptedException ei) {
            Thread.currentThread().interrupt();
        }
        httpResp.sendError(code, msg);
    }
}
