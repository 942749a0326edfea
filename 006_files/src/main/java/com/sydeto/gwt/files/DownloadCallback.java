/*
 * Download handler that writes the servlet response itself; it may throw any exception.
 */
package com.sydeto.gwt.files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface DownloadCallback {

    void onDownload(HttpServletRequest req, HttpServletResponse resp) throws Exception;

}
