/*
 * Servlet filter that controls HTTP caching headers for each response. init reads the init
 * parameters once into shared fields: a disable switch, MIME types that get a fixed ETag, and MIME
 * types that are force-cached with Expires and a Cache-Control max-age; URIs containing .cache.
 * are also force-cached. For each request, doFilter does one of three things: it wraps the
 * response to strip caching headers, answers 304 when If-None-Match equals the configured ETag, or
 * wraps the response so caching headers are added lazily. Those lazy headers go on at the first
 * write or flush, after the servlet has set the content type and before the response is committed.
 */
package com.sydeto.http;

import com.google.inject.Singleton;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache filter for GWT purpose (add etag header).
 */
@Singleton
public class GwtCacheFilter implements Filter {

    private final Logger logger = LoggerFactory.getLogger(GwtCacheFilter.class);

    public static final String DISABLE_HTTP_CACHE_PARAM = "disable.http.cache";
    public static final String ETAG_MIME_PARAM = "etag-mime";
    public static final String ETAG_VALUE_PARAM = "etag-value";
    public static final String FORCE_CACHE_MIME_PARAM = "force-cache-mime";
    public static final String FORCE_CACHE_MAXAGE_PARAM = "force-cache-maxage";

    /**
     * Force-cache lifetime in seconds, multiplied by 1000 for the Expires date.
     */
    private long maxage;
    /**
     * Configured ETag including its surrounding double quotes. It stays null when no ETag MIME
     * types are configured, which turns off the 304 path.
     */
    private String etag;
    private boolean disabledCache;
    /**
     * Content types are matched against these sets as exact strings, so an entry must equal the
     * response's full content type, including any charset suffix.
     */
    private Set<String> etagMime;
    private Set<String> forceCacheMime;

    public void init(FilterConfig config) throws ServletException {
        // Caching is off if either the JVM system property or the init parameter named
        // disable.http.cache is true. In that mode the MIME sets and ETag stay unset, and doFilter
        // never reads them.
        disabledCache = Boolean.getBoolean(DISABLE_HTTP_CACHE_PARAM) ||
                Boolean.parseBoolean(config.getInitParameter(DISABLE_HTTP_CACHE_PARAM));
        logger.debug("Cache filter disable: "+disabledCache);
        if (!disabledCache) {
            String param = config.getInitParameter(ETAG_MIME_PARAM);
            if (param == null || param.length() == 0) {
                etagMime = Collections.emptySet();
                logger.debug("Etag mime types - no");
            } else {
                // The comma-separated list is split without trimming, so "text/html, text/css"
                // keeps a leading space on the second type.
                etagMime = new HashSet<String>(Arrays.asList(param.split(",")));
                param = config.getInitParameter(ETAG_VALUE_PARAM);
                if (param == null || param.length() == 0) {
                    throw new IllegalArgumentException(ETAG_VALUE_PARAM + " param must be specified");
                } else if (param.contains("\"")) {
                    throw new IllegalArgumentException(ETAG_VALUE_PARAM + " can't contain \"");
                }
                // With etag-value v1 the stored tag is "v1", quotes included, and a client must
                // send exactly that in If-None-Match; a quote inside the value would break this
                // quoting.
                etag = '"' + param + '"';
                logger.debug("Etag mime types: "+etagMime+", "+
                        ETAG_VALUE_PARAM+"="+etag);
            }

            param = config.getInitParameter(FORCE_CACHE_MIME_PARAM);
            if (param == null || param.length() == 0) {
                forceCacheMime = Collections.emptySet();
                logger.debug("Force cache mime types - no");
            } else {
                forceCacheMime = new HashSet<String>(Arrays.asList(param.split(",")));
                // A type may not be both ETag-tagged and force-cached; etagMime is always set by
                // this point, though it may be empty.
                if (!Collections.disjoint(etagMime, forceCacheMime)) {
                    throw new IllegalArgumentException("intersect " + etagMime + " and " + forceCacheMime);
                }
                try {
                    // A missing or non-numeric force-cache-maxage ends init with
                    // IllegalArgumentException.
                    maxage = Long.parseLong(config.getInitParameter(FORCE_CACHE_MAXAGE_PARAM));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(FORCE_CACHE_MIME_PARAM + " param must be specified", e);
                } catch (NullPointerException e) {
                    throw new IllegalArgumentException(FORCE_CACHE_MIME_PARAM + " param must be specified");
                }
                logger.debug("Force cache mime types: "+forceCacheMime+", max-age="+maxage+" s");
            }
        }
    }

    /**
     * Case-insensitive substring test over all values of the header, so "Cache-Control: No-Cache"
     * matches. It consumes the enumeration.
     */
    private static boolean contain(Enumeration<String> headers, String value) {
        while (headers.hasMoreElements()) {
            if (headers.nextElement().toLowerCase().contains(value.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (disabledCache) {
            chain.doFilter(request, new NoCacheResponseWrapper((HttpServletResponse)response));
        } else {
            final HttpServletRequest servletRequest = (HttpServletRequest)request;
            final HttpServletResponse servletResponse = (HttpServletResponse) response;
            // A client asking for no-cache gets the same header stripping as the disabled mode.
            if (contain(servletRequest.getHeaders("Cache-Control"), "no-cache")) {
                chain.doFilter(request, new NoCacheResponseWrapper((HttpServletResponse)response));
            } else if (etag != null && etag.equals(servletRequest.getHeader("If-None-Match"))) {
                // Return 304
                servletResponse.setHeader("ETag", etag);
                // The chain is not called, so the resource is not produced and the 304 carries no
                // body.
                servletResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            } else {
                // Process and flush headers
                final CacheResponseWrapper wrapper = new CacheResponseWrapper(servletResponse,
                        servletRequest.getRequestURI().contains(".cache."));
                chain.doFilter(servletRequest, wrapper);
                // Characters still buffered in the writer pass through StreamWrapper, whose write
                // sets the cache headers if no earlier write or flush did.
                if (wrapper.writer != null) {
                    wrapper.writer.flush();
                }
            }
        }
    }

    public void destroy() {
        etagMime = null;
        forceCacheMime = null;
    }

    /**
     * Delays the header decision until output starts. processed records that setupCacheHeaders has
     * run for the current response, so it runs at most once unless reset clears it.
     */
    private class CacheResponseWrapper extends HttpServletResponseWrapper {

        private HttpServletResponse response;

        private StreamWrapper stream;
        private PrintWriter writer;

        private boolean processed = false;
        private boolean forceCache = false;

        public CacheResponseWrapper(HttpServletResponse response, boolean forceCache) {
            super(response);
            this.response = response;
            this.forceCache = forceCache;
        }

        public ServletOutputStream getOutputStream() throws IOException {
            if (stream == null) {
                stream = new StreamWrapper();
            }
            return stream;
        }

        public PrintWriter getWriter() throws IOException {
            if (writer == null) {
                // The writer sits on the wrapping stream, so text output also triggers the header
                // setup; its encoding comes from the response.
                writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
            }
            return writer;
        }

        private void setupCacheHeaders() {
            final String contentType = response.getContentType();
            if (forceCache || forceCacheMime.contains(contentType)) {
                // With maxage 3600, this sets Expires to now plus 3,600,000 ms and Cache-Control
                // to "public, max-age=3600".
                response.setDateHeader("Expires", System.currentTimeMillis() + maxage*1000 );
                response.setHeader("Cache-Control", "public, max-age=" + maxage);
                processed = true;
            } else if (etagMime.contains(contentType)) {
                response.setHeader("ETag", etag);
                processed = true;
            }
        }

        public void reset() {
            // reset clears the headers on the real response, so processed is cleared to let them
            // be set again.
            response.reset();
            processed = false;
        }

        public void flushBuffer() throws IOException {
            // Headers are added only while the response is uncommitted, because header changes
            // after commit are ignored by the container.
            if (!isCommitted() && (!processed)) {
                setupCacheHeaders();
            }
            if (writer != null) {
                writer.flush();
            }
            getOutputStream().flush();
            response.flushBuffer();
        }

        public void setDateHeader(String name, long date) {
            // skip last modify
            if (!"Last-Modified".equalsIgnoreCase(name)) {
                super.setDateHeader(name, date);
            }
        }

        private class StreamWrapper extends ServletOutputStream {

            private ServletOutputStream stream;

            /**
             * Runs before each write or flush of the underlying stream, so the headers go out with
             * the first bytes.
             */
            private void change() {
                if (!processed) setupCacheHeaders();
            }

            public StreamWrapper() throws IOException {
                stream = response.getOutputStream();
            }

            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }

            /**
             * The stream reference is nulled even if close fails, so later writes throw "Stream
             * closed" and later flushes do nothing.
             */
            public void close() throws IOException {
                if (stream != null) {
                    try {
                        stream.close();
                    } finally {
                        stream = null;
                    }
                }
            }

            public void flush() throws IOException {
                if (stream == null) {
                    return;
                }
                change();
                stream.flush();
            }

            public void write(int b) throws IOException {
                if (stream == null) {
                    throw new IOException("Stream closed");
                }
                change();
                stream.write(b);
            }

        }
    }

    /**
     * Forces no-store headers at construction, then drops later attempts to change them. The
     * string setters ignore Cache-Control and Expires, and the date setters ignore Last-Modified
     * and Expires.
     */
    private class NoCacheResponseWrapper extends HttpServletResponseWrapper {

        private boolean cacheHeader(String name) {
            return name.equalsIgnoreCase("Cache-Control") || name.equalsIgnoreCase("Expires");
        }

        private boolean dateCacheHeader(String name) {
            return name.equalsIgnoreCase("Last-Modified") || name.equalsIgnoreCase("Expires");
        }

        public NoCacheResponseWrapper(HttpServletResponse response) {
            super(response);
            // Set on the underlying response directly, so this wrapper's own filtering does not
            // apply to them; Expires 0 dates the response at the epoch.
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
            response.setDateHeader("Expires", 0);
        }

        public void addHeader(String name, String value) {
            if (cacheHeader(name)) return;
            super.addHeader(name, value);
        }

        public void setHeader(String name, String value) {
            if (cacheHeader(name)) return;
            super.setHeader(name, value);
        }

        public void setDateHeader(String name, long date) {
            if (dateCacheHeader(name)) return;
            super.setDateHeader(name, date);
        }

        public void addDateHeader(String name, long date) {
            if (dateCacheHeader(name)) return;
            super.addDateHeader(name, date);
        }

    }

}
