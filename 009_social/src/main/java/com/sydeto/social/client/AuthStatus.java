package com.sydeto.social.client;

public enum AuthStatus {
        SUCCESSFUL, // user logged in successfully
        FAILED, // error state - couldn't login for some reason
        REJECTED, // user decided to not to grant access to his profile
        CLOSED // user closed popup before would login
    }
