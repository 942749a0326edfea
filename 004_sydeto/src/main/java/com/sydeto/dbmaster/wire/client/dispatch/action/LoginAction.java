/*
 * Carries the user name, password and remember-me flag of a login attempt from the client to the
 * server, where the dispatch answers with the user's UISecurityContext.
 */
package com.sydeto.dbmaster.wire.client.dispatch.action;

import com.sydeto.dbmaster.gwt.security.UISecurityContext;
import com.sydeto.gwt.dispatch.shared.Action;

/**
 * Login with user name and password; rememberMe keeps the session for later visits.
 */
public class LoginAction implements Action<UISecurityContext> {
    private String login;
    private String password;
    private boolean rememberMe;

    /**
     * Leaves the name and password null and rememberMe false; only the public constructor fills
     * all three.
     */
    LoginAction() {
    }

    public LoginAction(String login, String password, boolean rememberMe) {
        this.login = login;
        this.password = password;
        this.rememberMe = rememberMe;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }
}
