/*
 * Wires a new SecurityObjectConvertor, the SecurityObjectBackendService class and the
 * SecurityObject entity class into the bulk-capable adapter serving UISecurityObject models.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkBackendHandlerServiceAdapter;
import com.sydeto.inventory.model.SecurityObject;
import com.sydeto.itinventory.client.model.UISecurityObject;
import com.sydeto.itinventory.server.converter.SecurityObjectConvertor;

public class SecurityObjectBackendHandler  
        extends BulkBackendHandlerServiceAdapter<SecurityObject, UISecurityObject, Object> {

    public SecurityObjectBackendHandler() {
        super(new SecurityObjectConvertor(), SecurityObjectBackendService.class, SecurityObject.class);
    }
    
}
