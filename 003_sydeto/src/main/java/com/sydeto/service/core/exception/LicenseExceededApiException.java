/*
 * API exception with error code 507 for an exceeded license limit. It carries which limit was hit
 * (USER, CONNECTION or SCHEDULE) and a flag, passed in by the caller, saying whether a license is
 * present.
 */
package com.sydeto.service.core.exception;

public class LicenseExceededApiException extends ApiException {
    
    private static final long serialVersionUID = -4227461313061571130L;

    private final LimitType limit;
    private final boolean hasLicense;
    
    public static enum LimitType { USER, CONNECTION, SCHEDULE }
    
    @Override
    public int getErrorCode() {
        return 507;
    }
    
    public LicenseExceededApiException(LimitType limit, boolean hasLicense, String paramString) {
        super(paramString);
        this.limit = limit;
        this.hasLicense = hasLicense;
    }

    public LimitType getLimitType() {
        return limit;
    }
    
    public boolean hasLicense() {
        return hasLicense;
    }
    
}
