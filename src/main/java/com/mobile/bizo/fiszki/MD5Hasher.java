/*
 * Returns the MD5 digest of a string's bytes, taken in the platform default charset, as lowercase
 * hex.
 */
package com.mobile.bizo.fiszki;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hasher {
    public static String hash(String input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(input.getBytes());
        byte[] bytes = md.digest();
        
        // Signum 1 reads the digest as a non-negative number even when its first byte has the high
        // bit set.
        BigInteger bi = new BigInteger(1, bytes);

        // Width is two digits per byte, 32 for MD5's 16 bytes, zero-padded so leading zero bytes
        // still appear.
        return String.format("%0" + (bytes.length << 1) + "x", bi);
    }
}
