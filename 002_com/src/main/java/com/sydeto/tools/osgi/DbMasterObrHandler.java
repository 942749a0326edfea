package com.sydeto.tools.osgi;

import com.sydeto.util.VersionHelper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.osgi.service.url.AbstractURLStreamHandlerService;

public class DbMasterObrHandler extends AbstractURLStreamHandlerService {
    public final static String PROTOCOL_DBMASTER_OBR = "dbmaster-obr";
    /**
     * Host 0 with the root path, which transform maps to the first repository URL plus the version
     * query.
     */
    public final static String DEFAULT_URL = PROTOCOL_DBMASTER_OBR+"://0/";
    
    
    /**
     * The index equals the host digit of a dbmaster-obr URL, so only the first ten entries can
     * ever be addressed.
     */
    protected final String[] obrUrls;
    /**
     * Applied as both connect and read timeout, in milliseconds as URLConnection defines them.
     */
    private final int timeout;
    
    public DbMasterObrHandler(int timeout, String... repoUrls) throws MalformedURLException {
    this.timeout = timeout;
    this.obrUrls = repoUrls;
    
    for (String url:obrUrls) {
        // A query is rejected because transform appends "?version=..." to the repository URL for
        // the root path, which would produce a second '?'; new URL also throws here for a
        // malformed entry.
        Preconditions.checkArgument(new URL(url).getQuery() == null,"Repo url with query path %s is not supported",url);
    }
}
    
    @Override
    public URLConnection openConnection(URL u) throws IOException {
        // Must run before transform, which indexes obrUrls with the host digit without a bounds
        // check.
        validate(u);
        URLConnection connection = newUrlConnector(transform(u),u);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // Caching is turned off so that every request reaches the repository rather than a cached
        // copy.
        connection.setUseCaches(false);
        return connection;
    }
    
    
    protected void validate(URL u) throws MalformedURLException {
        if (!u.toExternalForm().matches(PROTOCOL_DBMASTER_OBR + "://[0-9]/.*")) {
            throw new MalformedURLException("Invalid URL: " + u.toExternalForm()); 
        }
        // parseInt cannot fail here because the regex has already guaranteed a single-digit host.
        int host = Integer.parseInt(u.getHost());
        if (host >= obrUrls.length) {
            throw new MalformedURLException("URL with id "+host+" is not specified: "+u.toExternalForm());
        }
    }
    
    /**
     * This method maps obr url's.
     * 
     * @param u resolved url
     * @return url for <i>u</i>.
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException 
     */
    protected URL transform(URL u) throws MalformedURLException, UnsupportedEncodingException {
        // Relies on validate having run, so the index is in range and the path starts with "/".
        String url = obrUrls[Integer.parseInt(u.getHost())];
        String path = u.getPath();
        if ("/".equals(path)) {
            return new URL(url + "?version="+URLEncoder.encode(VersionHelper.getAppVersion().toString(), StandardCharsets.UTF_8.name()));
        } else {
            try {
                return new URI(url).resolve(path.substring(1)).toURL();
            } catch (URISyntaxException e) {
                // Wraps the URISyntaxException as the cause so the method still throws only its
                // declared exception types.
                MalformedURLException malformedURLException = new MalformedURLException();
                malformedURLException.initCause(e);
                throw malformedURLException;
            }
        }
    }
    
    /**
     * A protected hook that subclasses can override to build a different connection from the
     * mapped URL and the original dbmaster-obr URL.
     */
    protected URLConnection newUrlConnector(URL url, URL src) throws IOException {
        return new URLConnectionWithCompression(url.openConnection());
    } 

    /**
     * A decorator that forwards each overridden URLConnection method to the wrapped connection, so
     * state such as headers, timeouts and streams lives only in the delegate.
     */
    protected static class URLConnectionWrapper extends URLConnection {
        protected final URLConnection urlConnection;

        public URLConnectionWrapper(URLConnection urlConnection) {
            // The superclass gets no URL, which is why getURL and the other URL-dependent calls
            // must be forwarded.
            super(null);
            this.urlConnection = urlConnection;
        }
        
        public <C extends URLConnection> C getDelegate(){
            // The cast is unchecked: a mismatched type argument fails with ClassCastException at
            // the caller's assignment, not here.
            return (C) urlConnection;
        }

        @Override
        public void connect() throws IOException {
            urlConnection.connect();
        }

        @Override
        public void setConnectTimeout(int timeout) {
            urlConnection.setConnectTimeout(timeout);
        }

        @Override
        public int getConnectTimeout() {
            return urlConnection.getConnectTimeout();
        }

        @Override
        public void setReadTimeout(int timeout) {
            urlConnection.setReadTimeout(timeout);
        }

        @Override
        public int getReadTimeout() {
            return urlConnection.getReadTimeout();
        }

        @Override
        public URL getURL() {
            return urlConnection.getURL();
        }

        @Override
        public int getContentLength() {
            return urlConnection.getContentLength();
        }

        @Override
        public String getContentType() {
            return urlConnection.getContentType();
        }

        @Override
        public String getContentEncoding() {
            return urlConnection.getContentEncoding();
        }

        @Override
        public long getExpiration() {
            return urlConnection.getExpiration();
        }

        @Override
        public long getDate() {
            return urlConnection.getDate();
        }

        @Override
        public long getLastModified() {
            return urlConnection.getLastModified();
        }

        @Override
        public String getHeaderField(String name) {
            return urlConnection.getHeaderField(name);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return urlConnection.getHeaderFields();
        }

        @Override
        public int getHeaderFieldInt(String name, int Default) {
            return urlConnection.getHeaderFieldInt(name, Default);
        }

        @Override
        public long getHeaderFieldDate(String name, long Default) {
            return urlConnection.getHeaderFieldDate(name, Default);
        }

        @Override
        public String getHeaderFieldKey(int n) {
            return urlConnection.getHeaderFieldKey(n);
        }

        @Override
        public String getHeaderField(int n) {
            return urlConnection.getHeaderField(n);
        }

        @Override
        public Object getContent() throws IOException {
            return urlConnection.getContent();
        }

        @Override
        public Object getContent(Class[] classes) throws IOException {
            return urlConnection.getContent(classes);
        }

        @Override
        public Permission getPermission() throws IOException {
            return urlConnection.getPermission();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return urlConnection.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return urlConnection.getOutputStream();
        }

        @Override
        public String toString() {
            return urlConnection.toString();
        }

        @Override
        public void setDoInput(boolean doinput) {
            urlConnection.setDoInput(doinput);
        }

        @Override
        public boolean getDoInput() {
            return urlConnection.getDoInput();
        }

        @Override
        public void setDoOutput(boolean dooutput) {
            urlConnection.setDoOutput(dooutput);
        }

        @Override
        public boolean getDoOutput() {
            return urlConnection.getDoOutput();
        }

        @Override
        public void setAllowUserInteraction(boolean allowuserinteraction) {
            urlConnection.setAllowUserInteraction(allowuserinteraction);
        }

        @Override
        public boolean getAllowUserInteraction() {
            return urlConnection.getAllowUserInteraction();
        }

        @Override
        public void setUseCaches(boolean usecaches) {
            urlConnection.setUseCaches(usecaches);
        }

        @Override
        public boolean getUseCaches() {
            return urlConnection.getUseCaches();
        }

        @Override
        public void setIfModifiedSince(long ifmodifiedsince) {
            urlConnection.setIfModifiedSince(ifmodifiedsince);
        }

        @Override
        public long getIfModifiedSince() {
            return urlConnection.getIfModifiedSince();
        }

        @Override
        public boolean getDefaultUseCaches() {
            return urlConnection.getDefaultUseCaches();
        }

        @Override
        public void setDefaultUseCaches(boolean defaultusecaches) {
            urlConnection.setDefaultUseCaches(defaultusecaches);
        }

        @Override
        public void setRequestProperty(String field, String newvalue) {
            urlConnection.setRequestProperty(field, newvalue);
        }

        @Override
        public void addRequestProperty(String field, String newvalue) {
            urlConnection.addRequestProperty(field, newvalue);
        }

        @Override
        public String getRequestProperty(String field) {
            return urlConnection.getRequestProperty(field);
        }

        @Override
        public Map<String, List<String>> getRequestProperties() {
            return urlConnection.getRequestProperties();
        }

        @Override
        public int hashCode() {
            return urlConnection.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            // Equality requires the same runtime class, so a plain wrapper never equals a
            // compression wrapper around the same delegate; hashCode follows the delegate to
            // match.
            return urlConnection.equals(URLConnectionWrapper.class.cast(obj).urlConnection);
        }
        
        
    }
    
    private static class URLConnectionWithCompression extends URLConnectionWrapper {
        public URLConnectionWithCompression(URLConnection urlConnection) {
            super(urlConnection);
            // Set in the constructor, before anything can connect, because request properties can
            // no longer be changed once a URLConnection is connected.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
        }

        public long getContentLengthAsLong(){
            try {
                // Returns -1 when the header is absent (parseLong(null) throws) or not a valid
                // long.
                return Long.parseLong(urlConnection.getHeaderField("Content-Length"));
            } catch (Exception e) {
                return -1;
            }
        }
        
        @Override
        public InputStream getInputStream() throws IOException {
            InputStream is;
            // getResponseCode connects if needed, and any status other than 200 takes the error
            // branch, including 206 and 304. Non-HTTP connections skip this check.
            if (urlConnection instanceof HttpURLConnection &&
                    ((HttpURLConnection)urlConnection).getResponseCode() != 200) {
                HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
                int responseCode = httpUrlConnection.getResponseCode();
                // The error body is closed and the connection dropped before throwing, so the
                // failed response does not keep resources open; a failure while closing is
                // ignored.
                InputStream errorStream = httpUrlConnection.getErrorStream();
                try {
                    if (errorStream != null) {
                        errorStream.close();
                    }
                } catch (IOException ignored) {
                    // The response code is reported below.
                }
                httpUrlConnection.disconnect();
                // Unchecked, so callers that catch only IOException will not intercept a bad
                // status.
                throw new IllegalArgumentException("Response code is " + responseCode + " for " + httpUrlConnection.getURL());
            } 

            is = urlConnection.getInputStream();            
            // Only the exact value "gzip" triggers decompression; any other encoding is returned
            // as read.
            if ("gzip".equals(urlConnection.getContentEncoding())) {
               is = new GZIPInputStream(is);
            }            
            return is;
        }
    }

    /**
     * Each instance adds a weak reference to itself to the shared static list and removes it on
     * close, forceClose or finalize. All list access synchronizes on the list.
     */
    private static class InputStreamWrapper extends InputStream {
        static final List<WeakReference<InputStreamWrapper>> list = new LinkedList<>();
        
        private final InputStream src;
        /**
         * Stored only to be reported by getSize; reads are not limited by it.
         */
        private final long size;
        private final WeakReference<InputStreamWrapper> thisWeak;
        /**
         * Counts bytes consumed through read and skip, volatile so other threads can poll progress
         * through getCurrent.
         */
        private volatile long current;
        private volatile boolean forceClosed;

        public InputStreamWrapper(InputStream src, long size) {
            this.src = src;
            this.size = size;
            thisWeak = new WeakReference<>(this);
            synchronized (list) {
                list.add(thisWeak);    
            }
        }
        private void updateCurrentPosition(long pos) {
            // Negative results, such as -1 at end of stream, add nothing.
            current += Math.max(0, pos);
        }
        private void checkCloseStatus() throws IOException {
            // Once forceClose has run, every later call, close included, throws IOException.
            if (forceClosed) {
                throw new IOException("Stream was closed");
            }
        }
        private void cleanupList() {
            synchronized (list) {
                list.remove(thisWeak);
            }
        }
        @Override
        public int read(byte[] b) throws IOException {
            checkCloseStatus();
            int read = src.read(b);
            updateCurrentPosition(read);
            return read;
        }
        @Override
        public long skip(long n) throws IOException {
            checkCloseStatus();
            long skip = src.skip(n);
            updateCurrentPosition(skip);
            return skip;
        }
        @Override
        public int available() throws IOException {
            checkCloseStatus();
            return src.available();
        }
        @Override
        public void close() throws IOException {
            // After forceClose this throws before reaching src.close, so the underlying stream
            // stays open.
            checkCloseStatus();
            cleanupList();
            src.close();
        }
        @Override
        public int read() throws IOException {
            checkCloseStatus();
            int data = src.read();
            // A single-byte read counts as one byte unless it reports end of stream.
            updateCurrentPosition(data==-1 ? -1 : 1);
            return data;
        }
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            checkCloseStatus();
            int read = src.read(b, off, len);
            updateCurrentPosition(read);
            return read;
        }
        @Override
        public int hashCode() {
            return src.hashCode();
        }
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof InputStreamWrapper) {
                return src.equals(((InputStreamWrapper)obj).src);
            } else {
                return src.equals(obj);
            }
        }
        @Override
        public String toString() {
            return src.toString();
        }

        public void forceClose() {
            // Only sets the flag and deregisters; the source stream is not closed here.
            forceClosed = true;
            cleanupList();
        }

        public long getCurrent() {
            return current;
        }

        public long getSize() {
            return size;
        }
        
        @Override
        protected void finalize() throws Throwable {
            // Drops this instance's entry when it is collected without being closed, so the shared
            // list does not keep stale weak references.
            cleanupList();
        }
    }
}
