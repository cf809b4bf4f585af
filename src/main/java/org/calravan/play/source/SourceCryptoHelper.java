/*
 * Decrypts a lowercase hex string with AES in ECB mode with PKCS5 padding, using the key's UTF-8
 * bytes, and decodes the plaintext with the platform default charset. Null or empty input is
 * returned unchanged. Any failure, such as a key whose length AES rejects or bad padding, returns
 * null.
 */
package org.calravan.play.source;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SourceCryptoHelper {
    private static final String HEX = "0123456789abcdef";

    public static String decrypt(String key, String text) {
        try {
            if (TextUtils.isEmpty(text)) {
                return text;
            }
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            char[] hexChars = text.toCharArray();
            byte[] encrypted = new byte[hexChars.length / 2];

            int j = 0;
            // Each pass consumes two characters, high nibble then low, so "3f" becomes 0x3F; an
            // odd-length string reads past the end, which throws and makes the method return null.
            for (int i = 0; i < hexChars.length; i++) {
                byte b1 = (byte)(HEX.indexOf(hexChars[i]) << 4);
                i++;
                byte b2 = (byte)(HEX.indexOf(hexChars[i]));
                byte b = (byte)(b1 | b2);
                encrypted[j] = b;
                j++;
            }
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
