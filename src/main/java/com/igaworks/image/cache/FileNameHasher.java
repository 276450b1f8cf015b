/*
 * Hashes a URL's UTF-8 bytes with MD5 and writes the digest as exactly 32 lowercase hex digits.
 */
package com.igaworks.image.cache;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * A file name for a URL: the hex MD5 of its text, so one URL always maps to one name.
 */
public class FileNameHasher {
    public static String hash(String url) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
        // Sign 1 keeps the number positive, and %032x restores leading zeros, so a digest starting
        // with byte 0x0f still gives 32 digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
