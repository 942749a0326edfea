/*
 * Describes a single handler registration: an id plus one callback given either as an instance or
 * as a class for the injector to build.
 */
package com.sydeto.gwt.files.guice;

import com.sydeto.gwt.files.DownloadCallback;
import com.sydeto.gwt.files.UploadCallback;

interface FilesHandlerMap {
    String getId();
    Class<? extends DownloadCallback> getDownloadCallbackClass();
    Class<? extends UploadCallback> getUploadCallbackClass();    
    DownloadCallback getDownloadCallback();
    UploadCallback getUploadCallback();
}
