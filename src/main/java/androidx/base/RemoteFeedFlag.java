package androidx.base;

import android.content.Context;

/**
 * The app's remote feed flag: {@link #flag} is the flag of the current aggregate feed; AggFeedDecoder waits
 * briefly for it and, while it is null, keeps to its cache TTL.
 */
public class RemoteFeedFlag {
    public static volatile String flag;

    /**
     * Starts the flag lookup at app start. This tree names no service that hands out the flag, so
     * flag stays null.
     */
    public static void start(Context context) {
    }
}
