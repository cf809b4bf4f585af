package androidx.base;

import android.content.Intent;

// SKELETON (signatures only): the quick-play work replaces this file.
public class QuickRelaunchBridge {
    public static Object listener;
    public static Intent pendingIntent;

    public static void track(String value) {
    }
}
