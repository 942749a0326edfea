package com.sydeto.service.license.client;

/**
 * The licence text was read but is not valid (bad signature, wrong licensee, refused by the
 * activation server).
 */
public class InvalidLicenseException extends LicenseException {

    public InvalidLicenseException(String message) {
        super(message);
    }
}
