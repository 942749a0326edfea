/*
 * Registry of upload and download callbacks, each under a string key; when nothing else is bound,
 * Guice supplies FilesServlet as its implementation.
 */
package com.sydeto.gwt.files;

import com.sydeto.gwt.files.impl.FilesServlet;
import com.google.inject.ImplementedBy;

@ImplementedBy(FilesServlet.class)
public interface FilesMechanism {
    
    public void addUploadCallback(String callbackKey, UploadCallback callback);
    
    public void removeUploadCallback(String callbackKey);
    
    public void addDownloadCallback(String callbackKey, DownloadCallback callback);
    
    public void removeDownloadCallback(String callbackKey);
    
}
