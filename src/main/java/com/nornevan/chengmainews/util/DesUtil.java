/*
 * Turns a string into DES cipher text and returns it as single-line Base64, or null when
 * encryption cannot run.
 */
package com.nornevan.chengmainews.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密
 */
public class DesUtil {
    /**
     * DES (ECB, PKCS5 padding) of data under the first eight bytes of key, as Base64 text.
     */
    public static String encrypt(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            // PKCS5 padding rounds the UTF-8 input up to the next multiple of eight bytes. For
            // example, 5 bytes become 8, which is 12 Base64 characters, and 8 bytes become 16,
            // which is 24 characters.
            byte[] bytes = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            // Reached when data or key is null or the key has fewer than eight UTF-8 bytes, so the
            // caller gets null instead of an exception.
            e.printStackTrace();
            return null;
        }
    }
}
