/*
 * Produces a fixed-length hex fingerprint of a string by hashing its UTF-8 bytes with MD5.
 */
package com.nornevan.chengmainews.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    /**
     * MD5 of s as 32 lowercase hex digits.
     */
    public static String string2MD5(String s) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                // The & 0xFF turns the signed byte into 0 to 255, so -1 prints as ff rather than
                // ffffffff. %02x pads 10 to 0a, which keeps the result at exactly 32 characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Reached only when the runtime has no MD5; callers then get an empty string instead
            // of an exception.
            return "";
        }
    }
}
