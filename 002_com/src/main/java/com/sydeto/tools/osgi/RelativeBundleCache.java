/*
 * Felix bundle cache that stores file locations lying below the JVM working directory as relative
 * file URLs. Only create changes the location before delegating; other behaviour is BundleCache's
 * own.
 */
package com.sydeto.tools.osgi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.felix.framework.Logger;
import org.apache.felix.framework.cache.BundleArchive;
import org.apache.felix.framework.cache.BundleCache;

class RelativeBundleCache extends BundleCache {
    /**
     * Canonical working directory captured once per instance and compared against canonical bundle
     * paths.
     */
    private final String currentPath = new File(System.getProperty("user.dir")).getCanonicalPath();
    private final Logger logger;

    public RelativeBundleCache(Logger logger, Map<?, ?> configMap) throws Exception {
        super(logger, (Map) configMap);
        this.logger=logger;
    }

    @Override
    public BundleArchive[] getArchives() throws Exception {
        return super.getArchives();
    }

    @Override
    public BundleArchive create(long id, int startLevel, String location, InputStream is) throws Exception {
        return super.create(id, startLevel, relativePath(location), is);
    }

    /** converts location to a relative path if it's an absolute file path under the working directory */
    private String relativePath(String location) throws IOException {
        if (location==null) {
            return null;
        }
        String newLocation=location;
        boolean reference = false;
        // A reference: prefix is stripped for parsing and put back onto the rewritten location.
        if (location.startsWith("reference:")){
            location = location.substring("reference:".length());
            reference = true;
        }
        if (location.startsWith("file:")) {
            try {
                File file = FileUtils.toFile(new URL(location));
                if (file.isAbsolute()) {
                    String canonicalPath = file.getCanonicalPath();
                    // The separator check keeps sibling folders out: with working directory
                    // /opt/app, /opt/app/services/a.jar is rewritten from "./services/a.jar",
                    // while /opt/appx/a.jar is left as it was.
                    if (canonicalPath.startsWith(currentPath) && (canonicalPath.length() == currentPath.length()
                            || canonicalPath.charAt(currentPath.length()) == File.separatorChar)) {
                        canonicalPath = "."+canonicalPath.substring(currentPath.length());
                        location = new URL(new URL("file:"),canonicalPath).toExternalForm();
                        if (reference) {
                            location = "reference:"+location;
                        }
                        newLocation = location;
                    }
                } else {
                    // Relative file paths are only logged at debug level and keep their original
                    // location.
                    logger.log(Logger.LOG_DEBUG, "File is not absolute. Skipping "+file.getPath());
                }
            } catch (Exception e) {
                // On any error the warning is logged and the original location is returned
                // unchanged.
                logger.log(Logger.LOG_WARNING, "Can not get relative path for "+newLocation,e);
            }
        }
        return newLocation;
    }
}
