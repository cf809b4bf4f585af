package androidx.base;

import android.content.Context;

/**
 * Device gate of the source pool: true means the pool hands out no sources on this device.
 */
public class SourceGate {
    /** No condition in this tree turns the sources off, so this is false. */
    public static boolean isClosed(Context context) {
        return false;
    }
}
