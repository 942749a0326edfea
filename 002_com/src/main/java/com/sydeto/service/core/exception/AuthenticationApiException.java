package com.sydeto.service.core.exception;

import com.sydeto.dbmaster.core.Permission.Role;

/**
 * No user is signed in, or the user lacks the role named. create tells the client that the
 * application is not configured yet, so it offers the first-run setup instead of a login form.
 */
public class AuthenticationApiException extends ApiException {

    private static final long serialVersionUID = -2364721546339146519L;

    private boolean create;

    public AuthenticationApiException() {
        super("Authentication required");
    }

    public AuthenticationApiException(String message) {
        super(message);
    }

    public AuthenticationApiException(Role role) {
        super(role + " required");
    }

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }
}
