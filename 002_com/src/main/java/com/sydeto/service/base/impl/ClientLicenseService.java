/*
 * Tracks the licenses installed on this machine and the user and connection totals they grant. The
 * constructor loads a licensee and an encoded license from a properties file in the data
 * directory, decodes them into License objects and computes the totals; with no license, both
 * totals default to 2. Activation and deactivation post form data to the configured activation
 * server, then decode the returned license string, overwrite the file, replace the in-memory list
 * and recompute the totals, in that order. The nested ToolLicense classes express per-tool limits,
 * where null means unlimited.
 */
package com.sydeto.service.base.impl;

import com.sydeto.service.license.client.InvalidLicenseException;
import com.sydeto.service.license.client.License;
import com.sydeto.service.license.client.LicenseException;
import com.sydeto.service.license.client.LicenseResponse;
import com.sydeto.service.license.client.PublicTools;
import com.sydeto.tools.impl.ToolLicense;
import com.sydeto.util.DataDirHelper;
import com.sydeto.util.VersionHelper;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ClientLicenseService implements LicenseService {
    public static final String LICENSE_SERVER_URL = "activation.url";
    private static final String LICENSEE = "licensee";
    private static final String LICENSE = "license";
    /**
     * The file name is appended straight to the data directory string; no separator is added here.
     */
    private final String       LICENSE_PATH  = DataDirHelper.getDataDir()+"dbmaster.license";
    private final Logger       logger        = LoggerFactory.getLogger(ClientLicenseService.class);
    /**
     * Holds the decoded licenses. Only the constructor, activateLicense and deactivateLicense fill
     * it, and each time recalculate follows.
     */
    private final List<License>licenseList   = new ArrayList<License>();
    private final URL          licenseServiceUrl;
    /**
     * Cached totals derived from licenseList by recalculate; the getters return them without
     * recomputing.
     */
    private       int          licensedUserTotal;
    private       int          licensedConnectionTotal;
    
    /**
     * Thrown when an activation names a different licensee than the stored one. It extends
     * InvalidLicenseException, so activateLicense rethrows it unchanged.
     */
    public static class InvalidLicenseeException extends InvalidLicenseException {
        public InvalidLicenseeException(String message) { super(message); } }
    
    @Inject
    ClientLicenseService(@Named(LICENSE_SERVER_URL) URL licenseServiceUrl) {
        this.licenseServiceUrl = licenseServiceUrl;

        // A read or decoding failure is only logged, so the service still starts, with an empty
        // list and the default totals.
        try {
            Properties properties = loadProperties();
            String licensee = (String)properties.get(LICENSEE);
            String license = (String)properties.get(LICENSE);

            if (licensee!=null && license!=null) {
                licenseList.addAll(new PublicTools().decodeLicences(licensee, license));
            }
        } catch(LicenseException e) {
            logger.error("Cannot load license key", e);
        }
        recalculate();
    }

    /**
     * Sums the u and c values of every license in long arithmetic, then narrows them to int.
     * Example: licenses with u = 5 and u = 10 give 15 licensed users. With no licenses both totals
     * are 2, the same limit ProToolLimitImpl returns.
     */
    private void recalculate() {
        if (licenseList.isEmpty()) {
            licensedUserTotal = 2;
            licensedConnectionTotal = 2;
        } else {
            long licensedUserTotal = 0;
            long licensedConnectionTotal = 0;
            for(License l:licenseList) {
                licensedUserTotal += l.getLong("u");
                licensedConnectionTotal += l.getLong("c");
            }
            // Clamping before the cast makes a sum above Integer.MAX_VALUE become
            // Integer.MAX_VALUE instead of wrapping to a negative number.
            this.licensedUserTotal = (int)Math.min(licensedUserTotal, Integer.MAX_VALUE);
            this.licensedConnectionTotal = (int)Math.min(licensedConnectionTotal, Integer.MAX_VALUE);
        }
    }

    /**
     * A missing file is normal before the first activation and yields empty properties; any other
     * read error becomes a LicenseException.
     */
    private Properties loadProperties() throws LicenseException {
        Properties properties = new Properties();
        FileInputStream is = null;
        try {
            is = FileUtils.openInputStream(new File(LICENSE_PATH));
            properties.load(is);
        } catch(FileNotFoundException e) {
            // No license file yet
        } catch(IOException e) {
            throw new LicenseException("Cannot read license", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return properties;
    }

    private void saveLicenseList(String licensee, String license) throws IOException {
        FileOutputStream os = null;
        try {
            Properties properties = new Properties();
            // An empty license string writes a file with neither key, so the next load sees no
            // license at all; this is how deactivating the last license clears storage.
            if (!license.isEmpty()) {
                properties.put(LICENSEE, licensee);
                properties.put(LICENSE, license);
            }
            os = FileUtils.openOutputStream(new File(LICENSE_PATH));
            properties.store(os, null);
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded body: each key and value is URL-encoded as
     * UTF-8, and pairs are joined with '&'. Example: addParam("licensee", "A
     * B").addParam("deactivate", 3) yields licensee=A+B&deactivate=3.
     */
    private static class EncodeParamBuilder {
        private final StringBuilder builder = new StringBuilder(1024);

        public EncodeParamBuilder addParam(String key, Object value) {
            try {
                if (builder.length()>0) builder.append('&');
                // Every Java platform must support UTF-8, so the checked encoding exception cannot
                // occur in practice and is rethrown unchecked.
                builder.append(URLEncoder.encode(key, "UTF-8"));
                builder.append('=');
                builder.append(URLEncoder.encode(value.toString(), "UTF-8"));
                return this;
            } catch(UnsupportedEncodingException e) { throw new IllegalStateException(e); }
        }

        @Override
        public String toString() {
            return builder.toString();
        }
    }

    @Override
    public int getLicensedConnection() {
        return licensedConnectionTotal;
    }

    @Override
    public int getLicensedUser() {
        return licensedUserTotal;
    }

    /**
     * First, the new licensee must match the stored one after trimming and ignoring case, so "Acme
     * " matches "acme". Then the key and any stored license are sent to /activate, and the reply
     * is decoded before anything is saved, so a decoding exception leaves the file and the list
     * untouched. Error code 1 maps to InvalidLicenseException, and any other code to
     * LicenseException.
     */
    @Override
    public void activateLicense(String licensee, String licenseKey)
            throws LicenseException {
        Preconditions.checkNotNull(licensee, "Cannot verify licensee. it is empty");
        Preconditions.checkNotNull(licenseKey, "Cannot verify licenseKey. it is empty");

        try {
            Properties properties = loadProperties();
            String licenseeExist = (String)properties.get(LICENSEE);
            String licenseExist = (String)properties.get(LICENSE);

            if(licenseeExist != null) {
                if (!licenseeExist.trim().equalsIgnoreCase(licensee.trim())) {
                    throw new InvalidLicenseeException("All licenses should be registered under the same name");
                }
            }

            String url = licenseServiceUrl.toExternalForm()+"/activate";
            EncodeParamBuilder paramBuilder = new EncodeParamBuilder().addParam("licensee", licensee)
                                                                      .addParam("activate", licenseKey);
            if (licenseExist!=null) {
                paramBuilder.addParam("license", licenseExist);
            }

            LicenseResponse response = doRemoteRequest(url,paramBuilder.toString());
            if (response.getErrorCode() != null) {
                throw response.getErrorCode()==1 ? new InvalidLicenseException(response.getErrorMessage())
                    :  new LicenseException(response.getErrorMessage());
            }
            List<License> decodeLicences = new PublicTools().decodeLicences(licensee, response.getLicense());
            saveLicenseList(licensee, response.getLicense());
            licenseList.clear();
            licenseList.addAll(decodeLicences);
            recalculate();
        } catch(LicenseException e) {
            // LicenseException and its subclasses pass through as thrown; network, XML and other
            // failures are logged and wrapped.
            throw e;
        } catch(Exception e) {
            logger.error("License activation exception", e);
            throw new LicenseException("Unknown problem occured",e);
        }
    }

    /**
     * The index is checked against the in-memory list, then sent with the stored licensee and
     * license to /deactivate. Unlike in activation, loadProperties and the argument checks sit
     * outside the try, so their exceptions are neither logged nor wrapped.
     */
    @Override
    public void deactivateLicense(int index) throws LicenseException {
        if (index < 0 || index >= licenseList.size()) {
            throw new LicenseException("Invalid arguments");
        }

        Properties properties = loadProperties();
        String licensee = (String)properties.get(LICENSEE);
        String license =  (String)properties.get(LICENSE);

        if (licensee==null || license==null) {
            throw new LicenseException("You have not any license");
        }

        String url = licenseServiceUrl.toExternalForm()+"/deactivate";
        EncodeParamBuilder paramBuilder = new EncodeParamBuilder().addParam("licensee", licensee)
                                                                  .addParam("license", license)
                                                                  .addParam("deactivate", index);
        try {
            LicenseResponse response = doRemoteRequest(url,paramBuilder.toString());
            if (response.getErrorCode() != null) {
                throw response.getErrorCode()==1 ? new InvalidLicenseException(response.getErrorMessage())
                    :  new LicenseException(response.getErrorMessage());
            }
            // An empty license in the reply means nothing remains: decoding is skipped, the empty
            // string clears the stored file, and the totals fall back to 2.
            List<License> decodeLicences = response.getLicense().isEmpty() ? Collections.<License>emptyList() :
                new PublicTools().decodeLicences(licensee, response.getLicense());
            saveLicenseList(licensee, response.getLicense());
            licenseList.clear();
            licenseList.addAll(decodeLicences);
            recalculate();
        } catch(LicenseException e) {
            throw e;
        } catch(Exception e) {
            logger.error("License deactivation exception", e);
            throw new LicenseException("Unknown problem occured",e);
        }
    }

    /**
     * Posts the form data and unmarshals the reply as a LicenseResponse. A non-200 status or a
     * refused connection becomes a LicenseException; other I/O, JAXB and StAX errors are thrown as
     * they are, and the callers wrap them.
     */
    private LicenseResponse doRemoteRequest(String url, String data) throws IOException,
            LicenseException, JAXBException, XMLStreamException {

        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] dataB = data.getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) (new URL(url)).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length counts the UTF-8 bytes, matching what IOUtils.write sends, rather than
            // the characters of the string.
            connection.setRequestProperty("Content-Length", ""+dataB.length);
            connection.setRequestProperty("X-DBM-Version", VersionHelper.getAppVersion().toString());
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            os = connection.getOutputStream();
            IOUtils.write(data, os, StandardCharsets.UTF_8);
            os.flush();
            // The request body is closed before getResponseCode so the request is complete;
            // nulling os makes the closeQuietly in finally a no-op.
            IOUtils.closeQuietly(os);
            os = null;
            if (connection.getResponseCode()!=200) {
                throw new LicenseException("Problem occured on server (server return "+connection.getResponseCode()+"). Please try later");
            }
            is = connection.getInputStream();
            Unmarshaller u = JAXBContext.newInstance(LicenseResponse.class).createUnmarshaller();
            // parse without DTDs and external entities
            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            return (LicenseResponse) u.unmarshal(xif.createXMLStreamReader(is));
        } catch(ConnectException e) {
            logger.error("Cannot connect to activation server", e);
            throw new LicenseException("Cannot connect to activation server", e);
        } finally {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);
            IOUtils.close(connection);
        }
    }

    @Override
    public List<License> getLicenseList() {
        // A read-only view over the live list, so holders see later activations and deactivations
        // but cannot modify it.
        return Collections.unmodifiableList(licenseList);
    }
    
    /**
     * This class returns null as the value of the getLimit method. This indicates that there is no limitation on the usage 
     * of the tools (i.e. there is an unlimited license)
     */
    public static class EntToolLimitImpl implements ToolLicense {
        @Override
        public Integer getLimit() {
            return null;
        }
    }
    
    /**
     * This class does not support getLimit and always throws UnsupportedOperationException
     */
    public static class PerToolLimitImpl implements ToolLicense {
        @Override
        public Integer getLimit() {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * This class manages the license limitations for the Pro version
     */
    public static class ProToolLimitImpl implements ToolLicense {

        final LicenseService service;

        @Inject
        public ProToolLimitImpl(LicenseService service) {
            this.service = service;
        }
    
        /**
         * Returns two tools when no license is installed, matching the default totals, and null
         * once any license exists, meaning unlimited as in EntToolLimitImpl.
         */
        @Override
        public Integer getLimit() {
            return service.getLicenseList().isEmpty()? 2 : null;
        }
    }
}
