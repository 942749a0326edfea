package com.sydeto.service.license.client;

/**
 * A licence could not be read, decoded, activated or deactivated.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
