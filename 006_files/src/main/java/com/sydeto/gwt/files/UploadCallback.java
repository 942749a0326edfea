/*
 * Upload handler contract: the callback walks the uploaded parts through an enumeration of stream
 * items, may use the raw request and response, and answers with an UploadResult.
 */
package com.sydeto.gwt.files;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface UploadCallback {
    public interface UploadStreamItem {
        public InputStream getInputStream() throws IOException;

        public String getName();

        public String getFieldName();

        public boolean isFormField();

        public String getContentType();
        
        public String getStringOrNull(int bytesCount);
    }

    /**
     * Parts are read through the Enumeration methods hasMoreElements and nextElement.
     */
    public static interface UploadItemIterator
    	extends Enumeration<UploadStreamItem> {

        public String peekFormName();

    }

    /**
     * The returned result's status tells the caller how the upload ended; any exception
     * propagates.
     */
    UploadResult onUpload(UploadItemIterator items,
            HttpServletRequest req, HttpServletResponse resp) throws Exception;
    
}
