/*
 * API exception whose getErrorCode always reports 507, the same code as
 * LicenseExceededApiException.
 */
package com.sydeto.service.core.exception;

public class ApplicationNotConfiguredApiException extends ApiException {
    
    private static final long serialVersionUID = -5464353111745019790L;
    
    @Override
    public int getErrorCode() {
        return 507;
    }

}
