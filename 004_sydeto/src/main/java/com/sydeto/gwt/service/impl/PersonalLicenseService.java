/*
 * License service for the single-user personal edition: connections are unlimited, exactly one
 * user is licensed, no licenses are listed, and activating or deactivating a license throws
 * UnsupportedOperationException.
 */
package com.sydeto.gwt.service.impl;

import com.sydeto.service.base.impl.LicenseService;
import com.sydeto.service.license.client.License;

import java.util.Collections;
import java.util.List;

public class PersonalLicenseService implements LicenseService {
    public int getLicensedConnection() {
        return Integer.MAX_VALUE;
    }

    public int getLicensedUser() {
        return 1;
    }

    @Override
    public void activateLicense(String licensee, String licenseKey) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deactivateLicense(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<License> getLicenseList() {
        return Collections.emptyList();
    }
}
