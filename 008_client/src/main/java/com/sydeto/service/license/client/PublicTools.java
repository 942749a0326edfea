/*
 * Turns a Base64 license string into License objects after checking a DSA signature that binds the
 * payload to the licensee name. decodeLicences splits the decoded bytes into signature and
 * payload, and verifySignature checks them with the key that getPublicKey loads from a resource
 * beside this class. decode then yields one license body or the string elements of a JSON array,
 * and each becomes a License. Failures are logged and surface as LicenseException or
 * InvalidLicenseException, and encode builds payloads in the form decode reads.
 */
package com.sydeto.service.license.client;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublicTools {

    protected static final String SIGNATURE_ALGORITHM   = "SHA1withDSA";  
    protected static final String KEY_ALGORITHM         = "DSA";
    
    protected final String publicKeyFileName = "public.key";
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    public License decodeLicence(String licensee, String encodedLicense) throws LicenseException {
       // Single mode always returns a one-element list, so get(0) cannot fail here.
       return decodeLicences(licensee, encodedLicense, true).get(0);
    }
    
    public List<License> decodeLicences(String licensee, String encodedLicenses) throws LicenseException {
        return decodeLicences(licensee, encodedLicenses, false);
     }
    
    protected List<License> decodeLicences(String licensee, String encodedLicenses, boolean single) throws LicenseException {
        Preconditions.checkNotNull(licensee,"licensee cannot be null");
        Preconditions.checkNotNull(encodedLicenses,"license cannot be null");
        try {
            byte[] mergedData = Base64.decodeBase64(encodedLicenses);

            // layout: signatureLength [signature] license

            int signatureLength = mergedData[0] - Byte.MIN_VALUE; // unsigned
            // Subtracting Byte.MIN_VALUE adds 128 to the signed byte, mapping -128..127 onto
            // 0..255; a first byte of -82 gives a 46-byte signature.
            byte [] signatureB = new byte[signatureLength];
            System.arraycopy(mergedData, 1, signatureB, 0, signatureLength);
            // The payload is everything after the length byte and the signature. Empty input, or a
            // length longer than the data, makes an access or copy above throw
            // IndexOutOfBoundsException, which is reported as an invalid license.
            byte [] licenseB = new byte [mergedData.length-signatureB.length-1];
            System.arraycopy(mergedData, 1+signatureB.length, licenseB, 0, licenseB.length);
            
            // Verification happens before any JSON parsing, so a payload is only interpreted once
            // the signature matches.
            if (!verifySignature(licensee, licenseB, signatureB)) {
                logger.error("License verification failed");
                throw new InvalidLicenseException("License is invalid");
            }

            // In multi mode the payload must be a JSON array of strings, each a brace-less license
            // body.
            List<String>  licenses= decode(licenseB, single);
            List<License> collections = new ArrayList<>(licenses.size());
            for (String singleLicense : licenses) {
                collections.add(new License(licensee, singleLicense));
            }
            return collections;
        } catch (LicenseException e) {
            throw e;
        } catch (JSONException e) {
            logger.error("License is invalid", e);
            throw new InvalidLicenseException("License is invalid");
        } catch (IndexOutOfBoundsException e) {
            logger.error("License is invalid", e);
            throw new InvalidLicenseException("License is invalid");
        } catch (InvalidKeyException e) {
            logger.error("Problem during license verification", e);
            throw new LicenseException("Problem during license verification", e);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Problem during license verification", e);
            throw new LicenseException("Problem during license verification", e);
        } catch (InvalidKeySpecException e) {
            logger.error("Problem during license verification", e);
            throw new LicenseException("Problem during license verification", e);
        } catch (SignatureException e) {
            logger.error("Problem during license verification", e);
            throw new LicenseException("Problem during license verification", e);
        } catch (IOException e) {
            logger.error("Problem during license verification", e);
            throw new LicenseException("Problem during license verification", e);
        } catch (Exception e) {
            logger.error("Unknown exception", e);
            throw new LicenseException("Unknown error occurs", e);
        }        
    }
    
    protected PublicKey getPublicKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] encKey;
        // A relative name resolves against this class's package, so the key file must sit beside
        // PublicTools on the classpath; the key is read again on every verification.
        URL keyUrl = PublicTools.class.getResource(publicKeyFileName);
        
        if (keyUrl==null) {
            throw new IOException("Public key is not found");
        }
        
        try {
            encKey = IOUtils.toByteArray(keyUrl);
        } catch (IOException e) {
            throw new IOException("Cannot read public key",e);
        }
        // The resource must hold the DER-encoded X.509 SubjectPublicKeyInfo of a DSA key.
        KeySpec keySpec = new X509EncodedKeySpec(encKey);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PublicKey generatePublic = keyFactory.generatePublic(keySpec);
        return generatePublic;
    }
    
    protected boolean verifySignature(String licensee, byte[] encodedLicenseB, byte[] signatureB) throws NoSuchAlgorithmException, 
    InvalidKeyException, InvalidKeySpecException, IOException, SignatureException{
        // The licensee is trimmed and upper-cased before hashing, so " abc " and "ABC" verify the
        // same way; the signature must cover these UTF-8 bytes followed directly by the payload.
        byte[] licenseeB = licensee.trim().toUpperCase().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initVerify(getPublicKey());
        signature.update(licenseeB);
        signature.update(encodedLicenseB);
        boolean verifies = signature.verify(signatureB);
        logger.info("Verification '{}' result={}", licensee, verifies);
        return verifies;
    }
    
    protected List<String> decode(byte[] value, boolean single) throws JSONException {
        String string = new String(value, StandardCharsets.UTF_8);
        if (single) {
            return Collections.singletonList(string);
        } else {
            JSONArray jsonArray = new JSONArray(string);
            List<String> result = new ArrayList<>(jsonArray.length());
            for (int i = 0; i<jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
            return result;
        }
    }
    
    protected byte[] encode(List<String> values, boolean single) throws JSONException {
        String result;
        if (single) {
            // Only the first value is used in single mode; an empty list throws
            // IndexOutOfBoundsException.
            result = values.get(0);
        } else {
            JSONArray arrays = new JSONArray();
            for (String v:values) {
                arrays.put(v);
            }
            result = arrays.toString();
        }
        return result.getBytes(StandardCharsets.UTF_8);
    }
}
