/*
 * Immutable outcome of an upload, built only through static factories that pair a status with
 * optional HTML.
 */
package com.sydeto.gwt.files;

public final class UploadResult {
    public enum UploadStatus {
        SUCCESS,
        ERROR,
        RAW
    }
    
    private final UploadStatus status;
    /**
     * Holds HTML for both SUCCESS and ERROR results despite the getter name; it is null for the
     * no-argument success and for RAW.
     */
    private final String html;

    
    private UploadResult(UploadStatus status, String errorHtml) {
        this.status = status;
        this.html = errorHtml;
    }

    public static UploadResult successUploadResult() {
        return new UploadResult(UploadStatus.SUCCESS, null);
    }
    
    public static UploadResult successUploadResult(String html) {
        return new UploadResult(UploadStatus.SUCCESS, html);
    }
    
    public static UploadResult errorUploadResult(String errorHtml) {
        return new UploadResult(UploadStatus.ERROR, errorHtml);
    }
    
    public static UploadResult rawUploadResult(){
        return new UploadResult(UploadStatus.RAW, null);
    }
    
    public UploadStatus getStatus() {
        return status;
    }

    public String getErrorHtml() {
        return html;
    }
}
