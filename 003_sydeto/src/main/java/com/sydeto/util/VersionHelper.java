package com.sydeto.util;

import com.sydeto.cfg.IPropertySupplier;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application version, read from version.properties written by the build.
 */
public final class VersionHelper {
    /**
     * Setting with the address of the update service; without it no check is made.
     */
    public static final String UPDATE_URL = "update.url";

    private static final Logger logger = LoggerFactory.getLogger(VersionHelper.class);
    private static final Version VERSION = load();

    private VersionHelper() {
    }

    public static final class Version {
        private final String productName;
        private final String version;
        private final String revision;

        Version(String productName, String version, String revision) {
            this.productName = productName;
            this.version = version;
            this.revision = revision;
        }

        public String getProductName() {
            return productName;
        }

        public String getRevision() {
            return revision;
        }

        /**
         * major.minor.micro.revision, e.g. "1.0.0.815"; parsable as an OSGi version.
         */
        @Override
        public String toString() {
            return version + "." + revision;
        }
    }

    private static Version load() {
        Properties p = new Properties();
        try (InputStream in = VersionHelper.class.getResourceAsStream("version.properties")) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            logger.error("Can't read version", e);
        }
        return new Version(p.getProperty("product", ""), p.getProperty("version", "0.0.0"), p.getProperty("revision", "0"));
    }

    public static Version getAppVersion() {
        return VERSION;
    }

    /**
     * Asks the update service (setting update.url) for the latest version and returns it when it is
     * newer than this one; null when it is not, or no service is configured or it can't be reached.
     */
    public static String checkUpdate() {
        String url = InjectorUtil.getInstance(IPropertySupplier.class).getProperty(UPDATE_URL, null);
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?")
                    + "version=" + URLEncoder.encode(VERSION.toString(), "UTF-8")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                String latest = IOUtils.toString(in, StandardCharsets.UTF_8).trim();
                return isNewer(latest, VERSION.toString()) ? latest : null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            logger.warn("Update check failed: {}", e.toString());
            return null;
        }
    }

    // compares dotted numbers part by part; a missing part counts as 0
    private static boolean isNewer(String version, String current) {
        String[] a = version.split("\\."), b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? Long.parseLong(a[i]) : 0, y = i < b.length ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
