package org.calravan.play.source;

import android.content.Context;
import android.util.Base64;

import androidx.base.SystemChecks;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with AES-CBC, using one fixed key and one fixed IV. Both are
 * rebuilt from masked Base64 halves on every call.
 */
public final class SourceVault {
    private static final String K_A = "oMv0s4KKIDE=";
    private static final String K_B = "mqWYLQiMKnI=";
    private static final String V_A = "fPEIEO2WceM=";
    private static final String V_B = "HGY83NEJ7xQ=";

    /**
     * Returns null for null or empty input and for any Base64, padding or decryption failure.
     */
    public static String decrypt(String encoded) {
        if (encoded != null && !encoded.isEmpty()) {
            try {
                byte[] cipherText = Base64.decode(encoded, Base64.DEFAULT);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The joined key must come to 16, 24 or 32 bytes and the IV to 16, or init throws.
                // Since encrypt uses the same key and IV, its output round-trips here.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(combineKeyParts(K_A, K_B), "AES"), new IvParameterSpec(combineKeyParts(V_A, V_B)));
                return new String(cipher.doFinal(cipherText), "UTF-8");
            } catch (Throwable ignored) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null when context is null, when SystemChecks.isNetworkConnected rejects it, or when the asset can't be read or
     * decrypted.
     */
    public static String decryptAsset(Context context, String assetName) {
        if (context != null && SystemChecks.isNetworkConnected(context)) {
            try {
                InputStream input = context.getAssets().open(assetName);
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        output.write(buffer, 0, read);
                    }
                    // The whole asset is read as Base64 text before it is decrypted.
                    return decrypt(new String(output.toByteArray(), "UTF-8"));
                } finally {
                    input.close();
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * With a fixed IV, equal plaintexts always give equal ciphertext. An empty string still yields
     * one padded block.
     */
    public static String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(combineKeyParts(K_A, K_B), "AES"), new IvParameterSpec(combineKeyParts(V_A, V_B)));
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.DEFAULT);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Joins two Base64 halves and unmasks them with a position-based XOR.
    public static byte[] combineKeyParts(String first, String second) {
        byte[] firstBytes = Base64.decode(first, Base64.DEFAULT);
        byte[] secondBytes = Base64.decode(second, Base64.DEFAULT);
        byte[] combined = new byte[firstBytes.length + secondBytes.length];
        int i = 0;
        System.arraycopy(firstBytes, 0, combined, 0, firstBytes.length);
        System.arraycopy(secondBytes, 0, combined, firstBytes.length, secondBytes.length);
        while (i < combined.length) {
            // The mask depends on the position in the joined array, so the halves must be joined
            // in order first. For example, i=0 gives 3^0x5a=0x59 and i=1 gives 10^0x5a=0x50.
            combined[i] ^= (byte) ((((i * 7) + 3) ^ 0x5a) & 0xff);
            i++;
        }
        return combined;
    }
}
