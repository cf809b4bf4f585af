package androidx.base;

import android.content.Context;

/**
 * The app's remote feed flag. f is the flag of the current aggregate feed; AggFeedDecoder waits
 * briefly for it and, while it is null, keeps to its cache TTL.
 */
public class mr {
    public static volatile String f;

    /**
     * Starts the flag lookup at app start. This tree names no service that hands out the flag, so
     * f stays null.
     */
    public static void m(Context context) {
    }
}
