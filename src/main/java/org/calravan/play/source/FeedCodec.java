/*
 * Decrypts Base64 text to a UTF-8 string with AES in CBC mode with PKCS5 padding. The key and the
 * IV are each rebuilt from two Base64 pieces by combineAndMask.
 */
package org.calravan.play.source;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Codec for encrypted feeds.
 * Algorithm: Base64.decode(.., DEFAULT) -> AES/CBC/PKCS5Padding -> UTF-8.
 */
public final class FeedCodec {
    // key/iv pieces
    private static final String keyPartA = "ID8+Yy8ZN18=";
    private static final String keyPartB = "WGphLj80RhU=";
    @SuppressWarnings("unused")
    private static final String extraPartA = "MSQ/Mn9TWBoXdHp8aCpZU0dHuLO8tqU=";
    @SuppressWarnings("unused")
    private static final String extraPartB = "0JKHjrX+/O7o19XH0Yo9Pj0pEUBECh4=";
    private static final String ivPartA = "GCIuOyoJC1A=";
    private static final String ivPartB = "HnYlLABlUQk=";

    /** Returns the plaintext on success, null on any failure (wrong codec never raises). */
    public static String decrypt(String base64) {
        try {
            if (base64 == null || base64.isEmpty()) return null;
            // Bad Base64, a rejected key or IV length, and a padding mismatch all end in the
            // catch, so corrupt input and wrong parameters both give null.
            byte[] input = Base64.decode(base64, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(combineAndMask(keyPartA, keyPartB), "AES"),
                    new IvParameterSpec(combineAndMask(ivPartA, ivPartB)));
            return new String(cipher.doFinal(input), "UTF-8");
        } catch (Throwable e) { return null; }
    }

    /**
     * Concatenates the decoded pieces A then B, and XORs byte i with the low byte of 0x5A ^ (7i +
     * 3), so byte 0 is XORed with 0x59 and byte 1 with 0x50. The key must come out 16, 24 or 32
     * bytes long and the IV 16 bytes, or cipher.init throws.
     */
    public static byte[] combineAndMask(String encA, String encB) {
        byte[] a = Base64.decode(encA, Base64.DEFAULT);
        byte[] b = Base64.decode(encB, Base64.DEFAULT);
        byte[] res = new byte[a.length + b.length];
        System.arraycopy(a, 0, res, 0, a.length);
        System.arraycopy(b, 0, res, a.length, b.length);
        for (int i = 0; i < res.length; i++) res[i] ^= (0x5A ^ ((7 * i) + 3)) & 0xFF;
        return res;
    }
}
