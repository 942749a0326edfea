package com.sydeto.tools.api;

import com.sydeto.service.core.exception.IllegalStateApiException;

import org.osgi.framework.Version;

/**
 * Stored history data can't be read back because its classes are missing or changed. The tool
 * service adds whether the tool bundle is installed and which version the data needs.
 */
public class ToolHistoryClassDeserializationException extends IllegalStateApiException {

    private static final long serialVersionUID = 1L;

    private boolean bundleInstalled;
    private Version requiredVersion;

    public ToolHistoryClassDeserializationException(Exception cause) {
        super(cause);
    }

    public boolean isBundleInstalled() {
        return bundleInstalled;
    }

    public void setBundleInstalled(boolean bundleInstalled) {
        this.bundleInstalled = bundleInstalled;
    }

    public Version getRequiredVersion() {
        return requiredVersion;
    }

    public void setRequiredVersion(Version requiredVersion) {
        this.requiredVersion = requiredVersion;
    }
}
