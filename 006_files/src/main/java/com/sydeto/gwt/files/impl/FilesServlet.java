/*
 * Routes POST requests by URI prefix to upload or download callbacks that other code registers
 * under string ids, so one servlet serves many endpoints. Callbacks are added to and removed from
 * two synchronized maps; doPost strips the configured prefix from the request URI and uses the
 * remainder as the lookup id. Uploads are parsed as streamed multipart items with Commons
 * FileUpload and handed to the callback through a lazy iterator that can look one item ahead. The
 * returned UploadResult is then written as a small HTML page whose body starts with OK or ER. A
 * failed download is also replaced by an ER page, unless the response was already committed.
 */
package com.sydeto.gwt.files.impl;

import com.sydeto.gwt.files.DownloadCallback;
import com.sydeto.gwt.files.FilesMechanism;
import com.sydeto.gwt.files.UploadCallback;
import com.sydeto.gwt.files.UploadResult;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FilesServlet extends HttpServlet implements FilesMechanism {

    public static final String FILE_DOWNLOAD_URL_PREFIX = "fileDownloadUrlPrefix";
    public static final String FILE_UPLOAD_URL_PREFIX   = "fileUploadUrlPrefix";
    public static final String CONTENTTYPE_TEXT_HTML = "text/html";

    /**
     * Keyed by callback id, which is the URI remainder after the prefix. The maps are synchronized
     * wrappers, so registration calls and lookups from request threads can interleave.
     */
    protected final Map<String, UploadCallback> uploadCallbacks = Collections
            .synchronizedMap(new HashMap<String, UploadCallback>());
    protected final Map<String, DownloadCallback> downloadCallbacks = Collections
            .synchronizedMap(new HashMap<String, DownloadCallback>());

    /**
     * Instance fields set once by injection. They are matched with startsWith against the full
     * request URI, so they must include any context path.
     */
    protected final String FILE_UPLOAD_PREFIX;
    protected final String FILE_DOWNLOAD_PREFIX;

    protected final Logger logger = LoggerFactory.getLogger(FilesServlet.class);

    @Inject
    public FilesServlet(@Named(FILE_UPLOAD_URL_PREFIX) String fileUploadPrefix,
    					@Named(FILE_DOWNLOAD_URL_PREFIX) String fileDownloadUrlPrefix){
        this.FILE_UPLOAD_PREFIX = fileUploadPrefix;
        this.FILE_DOWNLOAD_PREFIX = fileDownloadUrlPrefix;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // Example: with upload prefix "/app/up/" and URI "/app/up/avatar", the id is "avatar". The
        // upload prefix is tested first, so it wins if one prefix starts with the other. An
        // unmatched URI gets a 500 response, not a 404.
        String prefix = request.getRequestURI();
        // Must run before the body is parsed, so multipart field names and values decode as UTF-8
        // when the client sent no charset.
        setUtf8CharacterEncodingIfMissed(request);
        if (prefix.startsWith(FILE_UPLOAD_PREFIX)) {
            onUpload(request, response, prefix.substring(FILE_UPLOAD_PREFIX.length()));
        } else if (prefix.startsWith(FILE_DOWNLOAD_PREFIX)) {
            onDownload(request, response, prefix.substring(FILE_DOWNLOAD_PREFIX.length()));
        } else {
            logger.warn("Unsupported server request {}:{}", prefix, request.getRequestURL());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unsupported server request " + prefix);
        }
    }

    protected void setUtf8CharacterEncodingIfMissed(HttpServletRequest request)
            throws UnsupportedEncodingException {
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }
    }

    protected void callDownloadCallback(DownloadCallback callback, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        callback.onDownload(request, response);
    }

    protected void parseUploadRequest(final UploadCallback callback, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // Non-multipart bodies get a bare 400 before any callback runs, and no HTML page is
        // written.
        if (!ServletFileUpload.isMultipartContent(request)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // Any Throwable from parsing or the callback is turned into an ERROR result carrying the
        // escaped message, so the finally block has a status to report.
        UploadResult result = null;
        try {
            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload();
            // Parse the request
            final FileItemIterator iterator = upload.getItemIterator(request);
            // The adapter wraps checked exceptions from the FileUpload iterator in
            // IllegalArgumentException, which the surrounding catch turns into an ER page.
            result = callUploadCallback(callback, new UploadCallback.UploadItemIterator() {
                // item read ahead by peekFormName, handed out by the next nextElement call
                FileItemStream item;

                @Override
                public boolean hasMoreElements() {
                    try{
                        // A peeked item still counts as remaining even when the underlying
                        // iterator is exhausted.
                        if (item != null) {
                            return true;
                        }
                        return iterator.hasNext();
                    } catch (Exception e) {
                        throw new IllegalArgumentException(e);
                    }
                }

                @Override
                public UploadCallback.UploadStreamItem nextElement() {
                    try {
                        FileItemStream tmp;
                        // A peeked item is handed out first and then cleared, so it is returned
                        // exactly once. For example, peekFormName followed by nextElement yields
                        // the same part, and the next nextElement call advances.
                        if (item != null) {
                            tmp = item;
                            item = null;
                        } else {
                            tmp = iterator.next();
                        }
                        return new UploadStreamItemImpl(tmp);
                    } catch (Exception e) {
                        throw new IllegalArgumentException(e);
                    }
                }

                @Override
                public String peekFormName() {
                    try{
                        // Repeated peeks without a nextElement call return the same name without
                        // advancing. When no parts remain, the result is null.
                        if (item == null && iterator.hasNext()) {
                            item = iterator.next();
                        }

                        if (item == null) {
                            return null;
                        }
                        return item.getFieldName();
                    } catch (Exception e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }, request, response);
        } catch (Throwable e) {
            logger.error("File upload", e);
            // The message is escaped because it is embedded in the HTML page. A null message gives
            // a null error HTML, so only "ER" is written.
            result = UploadResult.errorUploadResult(escapeHtml(e.getMessage()));
        } finally
        {
            // Only the SUCCESS and ERROR statuses produce a body here. For any other status,
            // nothing is written, and the response is left as the callback made it. The error HTML
            // is printed after OK or ER without further escaping.
            if (result.getStatus() == UploadResult.UploadStatus.SUCCESS) {
                PrintWriter writer = response.getWriter();
                writer.print("<!DOCTYPE HTML><html><body>");
                writer.print("OK");
                if (result.getErrorHtml() != null) {
                    writer.print(result.getErrorHtml());
                }
                writer.print("</body><html>");
            } else if (result.getStatus() == UploadResult.UploadStatus.ERROR) {
                PrintWriter writer = response.getWriter();
                writer.print("<!DOCTYPE HTML><html><body>");
                writer.print("ER");
                if (result.getErrorHtml() != null) {
                    writer.print(result.getErrorHtml());
                }
                writer.print("</body><html>");
            }
        }
    }

    /**
     * Protected hook, so a subclass can add behaviour around each upload callback;
     * callDownloadCallback plays the same role for downloads.
     */
    protected UploadResult callUploadCallback(UploadCallback callback, UploadCallback.UploadItemIterator iterator, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return callback.onUpload(iterator, request, response);
    }

    protected void onDownload(HttpServletRequest request, HttpServletResponse response, String id)
            throws IOException {
        // An unknown id throws IllegalStateException out of doPost, which leaves the error
        // response to the container.
        DownloadCallback callback = downloadCallbacks.get(id);
        if (callback == null) {
            throw new IllegalStateException("Callback for " + id + " not found");
        }
        try {
            logger.info("Download file id={}" , id);
            callDownloadCallback(callback, request, response);
        } catch (Throwable e) {
            // assume that page already downloaded
            if (response.isCommitted()) {
                logger.error("Request already commited for {}", id, e);
                return;
            }
            logger.error("File download for {}", id, e);
            // Clears the buffered output and any headers the callback set, so the error page is
            // not mixed with partial file data.
            response.reset();

            // A null message is concatenated as the text "null", giving a body of "ERnull".
            String result = "<!DOCTYPE HTML><html><body>ER" + escapeHtml(e.getMessage()) + "</body><html>";
            response.setContentType(CONTENTTYPE_TEXT_HTML);
            response.setCharacterEncoding("UTF-8");
            try {
                PrintWriter writer = response.getWriter();
                writer.print(result);
                writer.flush();
            } catch (IOException ew) {
                // cannot do much much here
                logger.error("", ew);
            }
        }
    }

    /**
     * Escapes the five HTML-special characters, e.g. "a<b & 'c'" becomes "a&lt;b &amp;
     * &#39;c&#39;". Null in gives null out.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    protected void onUpload(HttpServletRequest request, HttpServletResponse response, String id)
            throws IOException, ServletException {
        // The id is looked up before the body is touched, so an unknown id fails without parsing
        // the request.
        UploadCallback callback = uploadCallbacks.get(id);
        if (callback == null) {
            throw new IllegalStateException("Callback for " + id + " not found");
        }
        logger.info("Upload file id={}",id);
        parseUploadRequest(callback, request, response);
    }

    @Override
    public void addUploadCallback(String callbackId, UploadCallback callback) {
        if (callbackId == null) {
            throw new NullPointerException("Callback id can't be null");
        }

        // put runs before the duplicate check, so when the exception is thrown the new callback is
        // already stored in place of the old one. A null callback can be stored, and a later
        // lookup then reports "not found".
        UploadCallback oldCallback = uploadCallbacks.put(callbackId, callback);
        if (oldCallback != null) {
            throw new IllegalArgumentException(callbackId+" already exist "+oldCallback);
        }
    }

    @Override
    public void removeUploadCallback(String callbackId) {
        // Removing an unknown id does nothing.
        uploadCallbacks.remove(callbackId);
    }

    @Override
    public void addDownloadCallback(String callbackId, DownloadCallback callback) {
        if (callbackId == null) {
            throw new NullPointerException("Callback id can't be null");
        }
        DownloadCallback oldCallback = downloadCallbacks.put(callbackId, callback);
        if (oldCallback != null) {
            throw new IllegalArgumentException(callbackId+" already exist "+oldCallback);
        }
    }

    @Override
    public void removeDownloadCallback(String callbackId) {
        downloadCallbacks.remove(callbackId);
    }

    /**
     * Thin adapter over one streamed part; equality and hashing delegate to the wrapped
     * FileItemStream.
     */
    static class UploadStreamItemImpl implements UploadCallback.UploadStreamItem {
        private final FileItemStream item;
        public UploadStreamItemImpl(FileItemStream item){
            this.item = item;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Each item's stream can be opened only once, so getInputStream and getStringOrNull
            // cannot both read the same item.
            return item.openStream();
        }

        @Override
        public String getName() {
            // For file parts, FilenameUtils.getName drops any directory path the client sent, e.g.
            // "C:\docs\a.txt" becomes "a.txt". Form fields return the raw name.
            if (!item.isFormField()) {
                return FilenameUtils.getName(item.getName());
            }
            return item.getName();
        }

        @Override
        public String getFieldName() {
            return item.getFieldName();
        }

        @Override
        public boolean isFormField() {
            return item.isFormField();
        }

        @Override
        public String getContentType() {
            return item.getContentType();
        }

        // returns null when the content is longer than limit; limit <= 0 means no limit
        @Override
        public String getStringOrNull(int limit) {
            try {
                if (limit<=0){
                    // With no limit, the whole part is read into memory as UTF-8.
                    return IOUtils.toString(getInputStream(), "UTF-8");
                } else {
                    StringWriter sw = new StringWriter(limit);
                    InputStreamReader input = new InputStreamReader(getInputStream(), "UTF-8");
                    // The buffer holds at most 4096 chars, and each read asks for no more than the
                    // remaining limit. The limit counts chars, not bytes.
                    char[] buffer = new char[Math.min(limit,4096)];
                    int n = 0;
                    // Traces with limit 5: "hi" reads 2 chars, then read returns -1, so "hi" is
                    // returned. "hello" reads 5 chars, the limit drops to 0, and the probe read
                    // finds end of stream, so "hello" is returned. "hello!" stops the same way,
                    // but the probe read finds '!', so the result is null.
                    while (limit > 0 && -1 != (n = input.read(buffer,0,Math.min(limit,buffer.length)))) {
                        sw.write(buffer,0,n);
                        limit-=n;
                    }
                    if (n!=-1 && input.read()!=-1) {
                        return null;
                    }
                    return sw.toString();
                }
            } catch (IOException e) {
                // I/O failures surface as unchecked IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public int hashCode() {
            return item.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof UploadStreamItemImpl)) {
                return false;
            } else {
                UploadStreamItemImpl other = (UploadStreamItemImpl) obj;
                return item.equals(other.item);
            }
        }
    }
}
