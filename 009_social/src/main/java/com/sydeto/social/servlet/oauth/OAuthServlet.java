/*
 * Runs a popup-based OAuth login in two requests. A GET to "/s?ap=<name>" looks up
 * "<name>.provider" in the injected config map, creates that OAuthProvider class by reflection,
 * stores it and the name in the HTTP session, and lets it redirect the browser to the remote site.
 * The remote site then calls back to "/r", whose full URL comes from the configured return URL
 * plus CONTEXT. That callback takes the provider from the session and asks it to validate. The
 * outcome is written as a small HTML page that calls window.opener.oauthStatus with the AuthStatus
 * ordinal and closes the popup, so "/s" must come before "/r" in the same session.
 */
package com.sydeto.social.servlet.oauth;

import com.sydeto.social.client.AuthStatus;
import com.sydeto.social.guice.SocialConfig;
import com.sydeto.social.servlet.oauth.provider.OAuthProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class OAuthServlet extends HttpServlet {

    private final Logger logger = LoggerFactory.getLogger(OAuthServlet.class);

    public static final String CONTEXT = "/rpc/oauth";

    public static final String OAUTH_START = "/s";

    private static final String OAUTH_RESPONSE = "/r";

    private final String returnUrl;

    private final Map<String, String> configMap;

    @Inject
    public OAuthServlet(@Named(SocialConfig.RETURN_URL) String returnUrl,
            @Named(SocialConfig.OAUTH_CONGIG) Map<String, String> configMap) {
        this.returnUrl = returnUrl;
        // The servlet is a singleton shared by concurrent requests, so config reads go through a
        // synchronized view of the injected map.
        this.configMap = Collections.synchronizedMap(configMap);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only a path info of exactly "/s" or "/r" is handled; any other value, including null
        // when nothing follows the mapping, gets 404.
        String uri = req.getPathInfo();
        if (OAUTH_START.equals(uri)) {
            oauthRequest(req, resp);
        } else if (OAUTH_RESPONSE.equals(uri)) {
            validateResponse(req, resp);
        } else {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    protected String getReturnUrl() {
        return returnUrl + CONTEXT + OAUTH_RESPONSE;
    }

    private void oauthRequest(HttpServletRequest req, HttpServletResponse resp) {
        String ap = req.getParameter("ap");

        // For ap=google the key is "google.provider". A missing ap parameter becomes the key
        // "null.provider", which normally has no entry and so ends in FAILED.
        String api = getParameter(ap + ".provider");
        if (api == null) {
            logger.error("Provider API isn't specified for {}", ap);
            writeResult(resp, AuthStatus.FAILED);
            return;
        }

        try {
            @SuppressWarnings("unchecked")
            Class<OAuthProvider> providerClass = (Class<OAuthProvider>) Class.forName(api);
            OAuthProvider provider = providerClass.newInstance();
            // The callback arrives as a separate request, so the provider instance, which holds
            // its per-login state in fields, must live in the session to be found again.
            HttpSession session = req.getSession(true);
            session.setAttribute("oauth", provider);
            session.setAttribute("provider", ap);
            provider.start(req, resp, ap, configMap, getReturnUrl());
        } catch (Exception e) {
            logger.error("Error during loading class", e);
            writeResult(resp, AuthStatus.FAILED);
        }

    }

    private void validateResponse(HttpServletRequest req, HttpServletResponse resp) {
        // A callback with no prior start in this session finds no "oauth" attribute and reports
        // FAILED.
        OAuthProvider provider = (OAuthProvider) req.getSession(true).getAttribute("oauth");
        if (provider == null || !provider.validate(req, resp)) {
            logger.error("Provider attribute isn't specified");
            writeResult(resp, AuthStatus.FAILED);
        } else {
            writeResult(resp, AuthStatus.SUCCESSFUL);
        }
    }

    protected String getParameter(String property) {
        return configMap.get(property);
    }

    /**
     * The page sends status.ordinal(): SUCCESSFUL 0, FAILED 1, REJECTED 2, CLOSED 3. Reordering
     * AuthStatus changes what the opener window receives.
     */
    protected void writeResult(HttpServletResponse resp, AuthStatus status) {
        try {
            resp.setContentType("text/html; charset=UTF-8");
            PrintWriter writer = resp.getWriter();
            writer.print("<html><head></head><body onload=\"window.opener.");
            writer.print("oauthStatus");
            writer.print('(');
            writer.print(status.ordinal());
            writer.print(");window.close();\"></body></html>");
            writer.flush();
        } catch (IOException e) {
            // Write failures are only logged, because the response cannot carry anything further.
            logger.error(null, e);
        }
    }
}
