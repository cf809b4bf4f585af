package org.calravan.play.source;

import android.util.Base64;

/**
 * Endpoint strings are kept as masked Base64 halves. Only the host has a getter here.
 */
public final class VpsEndpoint {
    private static final String HOST_A = "k4WOpavT";
    private static final String HOST_B = "2v798xEB";
    private static final String PLUGIN_A = "ysHM++3b2+j77RYdMzsyVkVreWmUiA==";
    private static final String PLUGIN_B = "tKeqwoCvo75FUV12dwUYKDOJwM7v/Q==";
    private static final String TLM_A = "ysHM++3b2+j77RYdMzs=";
    private static final String TLM_B = "MlZFa3lplIi0p6rChK+7";
    private static final String UPDATE_A = "ysHM++3b2+j77RYdMzsyVkVreWk=";
    private static final String UPDATE_B = "lIi0p6rCkbOmhllPZnRsDlArJ8jE";

    public static String getHost() {
        return decodeParts(HOST_A, HOST_B);
    }

    // Joins two Base64 halves, unmasks them with a position-based XOR and reads the result as UTF-8.
    public static String decodeParts(String first, String second) {
        try {
            byte[] firstBytes = Base64.decode(first, Base64.DEFAULT);
            byte[] secondBytes = Base64.decode(second, Base64.DEFAULT);
            byte[] combined = new byte[firstBytes.length + secondBytes.length];
            int i = 0;
            System.arraycopy(firstBytes, 0, combined, 0, firstBytes.length);
            System.arraycopy(secondBytes, 0, combined, firstBytes.length, secondBytes.length);
            while (i < combined.length) {
                // The mask uses the position in the joined array, so the halves must be joined in
                // order first. For example, i=0 gives 5^0xa7=0xa2.
                combined[i] ^= (byte) ((((i * 13) + 5) ^ 0xa7) & 0xff);
                i++;
            }
            // Base64 errors return null. Invalid UTF-8 is replaced, not rejected.
            return new String(combined, "UTF-8");
        } catch (Throwable ignored) {
            return null;
        }
    }
}
