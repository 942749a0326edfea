/*
 * Static helpers for download responses: they set attachment, length and type headers on an
 * HttpServletResponse, and send an error status with a logged rather than thrown IOException.
 */
package com.sydeto.gwt.files;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

public abstract class FileUtil {

    private FileUtil() {
    };

    public static void setAttachmentFileName(HttpServletResponse resp, String fileName) {
        String encodedName = encodeURI(fileName);
        // The name is percent-encoded once and reused in both the plain and the UTF-8 extended
        // filename forms, e.g. "my report é.pdf" becomes "my%20report%20%C3%A9.pdf" in each.
        resp.setHeader("Content-Disposition", String.format(
                "attachment; filename=\"%1$s\"; filename*=UTF-8''%1$s", encodedName));
    }

    public static void setContentLength(HttpServletResponse resp, long size) {
        resp.setHeader("Content-Length", "" + size);
    }

    public static void setOctetStreamContentType(HttpServletResponse resp) {
        resp.setContentType("application/octet-stream");
    }

    public static void sendError(HttpServletResponse resp, int error) {
        try {
            // A failure to send the error is only logged with a null message, so callers carry on
            // as if it succeeded.
            resp.sendError(error);
        } catch (IOException ee) {
            // log exception
            LoggerFactory.getLogger(FileUtil.class).error(null, ee);
        }
    }

    // percent-encodes the name as a URI path
    private static String encodeURI(String name) {
        try {
            // The multi-argument constructor quotes characters that are illegal in a path, and
            // toASCIIString then escapes non-ASCII characters as UTF-8 octets; "/" is left as is.
            URI uri = new URI(null, null, name, null);
            return uri.toASCIIString();
        } catch (URISyntaxException e) {
            // shouldn't get here ever
            throw new IllegalStateException();
        }
    }

}
