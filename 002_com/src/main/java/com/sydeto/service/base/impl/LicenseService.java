/*
 * Declares license operations: reading licensed connection and user counts, listing licenses,
 * activating by key with instance information, and deactivating by id.
 */
package com.sydeto.service.base.impl;

import com.sydeto.service.license.client.License;
import com.sydeto.service.license.client.LicenseException;

import java.util.List;

public interface LicenseService {

    int getLicensedConnection();
    int getLicensedUser(); 
    
    List<License> getLicenseList();
    
    void activateLicense(String licenseKey, String instanceInfo) throws LicenseException;
    void deactivateLicense(int id) throws LicenseException;
    
}
