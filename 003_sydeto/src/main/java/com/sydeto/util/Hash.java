/*
 * Maps a string to 32 lowercase hex characters by applying MD5 to its UTF-8 bytes and then again
 * to that hex text.
 */
package com.sydeto.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Hash {
    private Hash() {}

    public static String hash(final String string) {
        return md5(md5(string));
    }

    private static String md5(final String string) {
        if (string == null) {
            throw new IllegalArgumentException("Parameter cannot be null");
        }

        String hashword = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(string.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive, so a first byte of 0x80 or more gives no minus
            // sign.
            BigInteger hash = new BigInteger(1, md5.digest());
            hashword = hash.toString(16);
            // toString drops leading zeros: a digest starting 0x0a yields 31 digits and gets one
            // zero prepended.
            while (hashword.length() < 32) {
                hashword = "0" + hashword;
            }
        } catch (NoSuchAlgorithmException nsae) {
            // MD5 not available, null is returned
        }
        return hashword;
    }
}
