/*
 * Guice module that registers LicenseBackendHandler as the persistence handler for UILicense
 * entities under the key "license".
 */
package com.sydeto.dbmaster.gwt.module.license.guice;

import com.sydeto.dbmaster.gwt.module.license.client.model.UILicense;
import com.sydeto.dbmaster.gwt.module.license.handler.LicenseBackendHandler;
import com.sydeto.persistence.server.guice.PersistenceHandlerModule;

public class LicenseModule extends PersistenceHandlerModule {
    
    protected void configureHandlers() {
        bindHandler(UILicense.class, "license", LicenseBackendHandler.class);
    }
    
}
