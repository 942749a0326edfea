package com.sydeto.dbmaster.connection;

import com.sydeto.service.core.exception.ApiException;

/**
 * Thrown when the JDBC driver of a connection is not installed; carries the driver's
 * description so that the client can show how to install it.
 */
public class DriverNotFoundApiException extends ApiException {

    private static final long serialVersionUID = 4611279815206431237L;

    private final DriverInfo driverInfo;

    public DriverNotFoundApiException(DriverInfo driverInfo) {
        super("Driver " + driverInfo.getName() + " is not found");
        this.driverInfo = driverInfo;
    }

    public DriverInfo getDriverInfo() {
        return driverInfo;
    }
}
