package com.sydeto.tools.api;

/**
 * Output formats of a tool. The ordinal is sent by the client (download parameter "et"), so the
 * order follows the client's export types.
 */
public enum ExportType {
    XSLX("xlsx"), PDF("pdf"), HTML("html");

    private final String extension;

    private ExportType(String extension) {
        this.extension = extension;
    }

    /**
     * File name extension of an export in this format, without the dot.
     */
    public String getExtension() {
        return extension;
    }
}
