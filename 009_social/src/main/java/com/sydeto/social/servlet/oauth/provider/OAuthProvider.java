/*
 * Defines the contract between the servlet and each login provider. The servlet calls start once
 * to redirect to the remote site, then calls validate on the same instance when the callback
 * arrives. Subclasses store profile data in the session under Info names and can report failures
 * through the shared popup page.
 */
package com.sydeto.social.servlet.oauth.provider;

import com.sydeto.social.client.AuthStatus;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OAuthProvider {

    /**
     * getClass() names the logger after the concrete provider subclass.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The constant names are used as session attribute keys, so renaming one changes the key
     * readers must use.
     */
    public enum Info {
        ID, NAME, FIRST_NAME, LAST_NAME, LINK, GENDER, RAW, EMAIL
    }

    public abstract void start(HttpServletRequest req, HttpServletResponse resp, String ap,
            Map<String, String> configMap, String returnUrl);

    /**
     * Returns true only after the profile has been stored in the session. On false the servlet
     * writes its own FAILED page.
     */
    public abstract boolean validate(HttpServletRequest req, HttpServletResponse resp);

    /**
     * Produces the same opener callback page as the servlet, with the AuthStatus ordinal as the
     * argument.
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
        } catch (Exception e) {
            logger.error(null, e);
        }
    }

}
