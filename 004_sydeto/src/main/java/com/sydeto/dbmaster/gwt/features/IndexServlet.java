/*
 * Serves the application's start page at "/" as a single byte array built once in init. init loads
 * the configured index HTML and rewrites it in order: it adds a features meta tag, appends the
 * revision to CSS links, fills in the product name and adds the GWT baseUrl property. Unless
 * inlining is turned off, it also replaces the nocache.js script reference with the script's own
 * text. Every expected substitution is checked, and a missing anchor fails init. doGet then writes
 * the cached bytes and, when inlining is on, answers with an ETag and 304 responses.
 */
package com.sydeto.dbmaster.gwt.features;

import static com.sydeto.dbmaster.gwt.features.GwtFeatureProvider.GWT_FEATURES;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.LoggerFactory;

@Singleton
public class IndexServlet extends HttpServlet {
    public static final String INLINE_MODULE_NOCACHE_JS = "inline.module.nocache.js";
    public static final String INDEX_HTML = "index.html";
    public static final String APP_REVISION = "app.revision";
    public static final String ETAG = "etag";
    public static final String LOGO_PRODUCT_NAME = "logo.product.name";
    /**
     * Decided once in the constructor by isInlineJs; it controls both the script inlining in init
     * and the ETag handling in doGet.
     */
    private final boolean inlineJs;
    private final String indexHtml;
    /**
     * Feature bit mask from GwtFeatureProvider; zero means no features meta tag and a plain etag.
     */
    private final int featuresFromConfig;
    private final int revision;
    private final String etag;
    private final String logoProductName;
    /** GWT module name, also used as the module's path relative to the web app root.
     */
    private final String inlineNoCacheName;
    /**
     * Built in init and only read afterwards by doGet, so a request arriving before init would
     * find it null.
     */
    private transient byte[] indexContent;

    @Inject
    IndexServlet(@Named(GWT_FEATURES) int featuresFromConfig, @Named(ETAG) String etag,
            @Named(LOGO_PRODUCT_NAME) String logoProductName,
            @Named(INLINE_MODULE_NOCACHE_JS) String inlineNoCacheName,
            @Named(INDEX_HTML) String indexHtml,
            @Named(APP_REVISION) int revision) {
        this.featuresFromConfig = featuresFromConfig;
        this.inlineNoCacheName = inlineNoCacheName;
        // The feature mask is appended in base 32 so that pages with different features get
        // different tags, e.g. etag "E" with features 40 becomes "E/18" (40 = 1*32 + 8).
        this.etag = (featuresFromConfig == 0) ? etag : (etag + "/" + Integer.toString(featuresFromConfig, 32));
        this.revision = revision;
        this.logoProductName = logoProductName;
        this.indexHtml = indexHtml;
        this.inlineJs = isInlineJs();
        if (!this.inlineJs){
            LoggerFactory.getLogger(IndexServlet.class).warn("Disabled inlining for {}.nocache.js", inlineNoCacheName);
        }
    }
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        try {
            // indexHtml is a path inside the web application, by default /resources/index.html as
            // bound in DbMasterGwtModule.
            URL url = config.getServletContext().getResource(indexHtml);
            String content = IOUtils.toString(url, UTF_8);
            // Inserts a features meta tag right after the gwt:module tag, carrying the same
            // base-32 mask used in the etag. Each substitution below only ever lengthens the text,
            // so an unchanged length means its anchor was not found, and init fails with the page
            // content as the message.
            if (featuresFromConfig != 0){
                int length = content.length();
                String metaGwt = "<meta name=\"gwt:module\" content=\"com.sydeto.dbmaster.core.DbMaster\"/>";
                content = content.replaceFirst(metaGwt,
                        metaGwt+"\r\n       <meta name=\""+"features"+"\" content=\""
                                +Integer.toString(featuresFromConfig, 32)+"\"/>");
                if (length == content.length()){
                    throw new IllegalStateException(content);
                }
            }
            int length = content.length();
            // Appends the revision as a query string to each double-quoted .css path made only of
            // letters, slashes and hyphens, e.g. "/css/app.css" with revision 42 becomes
            // "/css/app.css?42". At least one such link must exist.
            content = content.replaceAll("(\"[/a-zA-Z-]+\\.css)\"", "$1?"+this.revision+"\"");
            if (length == content.length()){
                throw new IllegalStateException(content);
            }
            length = content.length();
            // logoProductName is bound to the application version string.
            content = content.replace("DBMaster $V", "DBMaster "+this.logoProductName);
            if (length == content.length()){
                throw new IllegalStateException(content);
            }
            String metaTag = "<meta name=\"gwt:module\" content=\"com.sydeto.dbmaster.core.DbMaster\"/>";
            length = content.length();
            // With the module name "repo" this adds <meta name="gwt:property"
            // content="baseUrl=/repo/"/>, telling the GWT loader where the module lives when its
            // script is inlined.
            content = content.replace(metaTag,
                    metaTag+"\r\n       "+String.format("<meta name=\"gwt:property\" content=\"baseUrl=/%s/\"/>", inlineNoCacheName));
            if (length == content.length()){
                throw new IllegalStateException(content);
            }
            if (inlineJs) {
                String gwtId = inlineNoCacheName;
                // E.g. "repo" gives /repo/repo.nocache.js. The page must reference exactly that
                // src in a plain script tag, or the replacement finds nothing and init fails.
                String noCachePath = "/" + gwtId + "/"+gwtId + ".nocache.js";
                url = config.getServletContext().getResource(noCachePath);
                String repo = IOUtils.toString(url, UTF_8);
                length = content.length();
                content = content.replace(
                        String.format("<script type=\"text/javascript\" src=\"%s\"></script>",noCachePath),
                        String.format("<script type=\"text/javascript\">\r\n%s\r\n</script>",repo));
                if (length == content.length()){
                    throw new IllegalStateException(content);
                }
            }
            indexContent = content.getBytes(UTF_8);
        } catch(IOException e) {
            throw new ServletException(e);
        }
        // Called only after the page has been built, so a failure above leaves the servlet
        // uninitialised.
        super.init(config);
    }
    
    @Deprecated
    private static boolean isInlineJs(){
        // The system property, when set, decides alone. Otherwise inlining is off if the class
        // path mentions codeserver, or if the launch command (sun.java.command) mentions devmode
        // or codeserver.
        String value = System.getProperty(INLINE_MODULE_NOCACHE_JS);
        boolean inline;
        if (value != null){
            inline = Boolean.parseBoolean(value);
        } else {
            if ( System.getProperty("java.class.path", "").toLowerCase().contains("codeserver")){
                inline = false;
            } else { // not started with devmode or codeserver 
                value = System.getProperty("sun.java.command", "").toLowerCase();
                inline = !value.contains("devmode") && !value.contains("codeserver");
            }
        }
        return inline;
     }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // The ETag is sent only when inlining, and a 304 requires an exact match with
        // If-None-Match. Without inlining, every request gets the full body.
        if (inlineJs) {
            resp.setHeader("ETag", etag);
            if (etag.equals(req.getHeader("If-None-Match"))){
                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
        }
        resp.setContentType("text/html; charset=UTF-8");
        // Same cached bytes for every request; the length is in UTF-8 bytes, not characters.
        resp.setContentLength(indexContent.length);
        resp.getOutputStream().write(indexContent);
        resp.flushBuffer();
    }
    
}
