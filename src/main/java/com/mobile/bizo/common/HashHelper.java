/*
 * Computes lowercase hexadecimal MD5 or SHA-256 digests of a file or a string. Each method returns
 * null when the platform lacks the requested algorithm.
 */
package com.mobile.bizo.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {

    public static String calculateMD5(File file) throws IOException {
        MessageDigest instance;
        try {
            instance = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        InputStream inputStream = new FileInputStream(file);
        try {
            // Reads in 64 KiB chunks so large files are hashed without loading them whole.
            byte[] buffer = new byte[65536];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                instance.update(buffer, 0, bytesRead);
            }

            byte[] result = instance.digest();
            // BigInteger drops leading zero bytes, so the hex is padded to 32 characters with
            // spaces that are then turned into zeros; e.g. a digest starting with 0x0a yields 31
            // digits and gains one leading '0'.
            return String.format("%" + (32) + "s", new BigInteger(1, result).toString(16)).replace(' ', '0');
        } finally {
            try {
                // The stream is closed even if reading throws; a failure while closing is ignored.
                inputStream.close();
            } catch (IOException ignored) {
            }

        }
    }

    public static String calculateMD5(String input) {
        MessageDigest m;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        // The string is converted with the platform default charset before hashing.
        m.update(input.getBytes());

        byte[] digest = m.digest();
        BigInteger bi = new BigInteger(1, digest);
        // Width is two hex digits per byte, 32 for MD5; %0Nx zero-pads the value to that width.
        String result = String.format("%0" + (digest.length << 1) + "x", bi);
        return result;
    }

    public static String calculateSHA256(String input) {
        MessageDigest m;
        try {
            m = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        m.update(input.getBytes());

        byte[] digest = m.digest();
        BigInteger bi = new BigInteger(1, digest);
        // Same padding as the MD5 variant, giving 64 characters for SHA-256's 32 bytes.
        String result = String.format("%0" + (digest.length << 1) + "x", bi);
        return result;
    }
}
