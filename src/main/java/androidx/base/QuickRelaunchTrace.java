package androidx.base;

import android.content.Context;
import android.content.Intent;

// SKELETON (signatures only): the quick-play work replaces this file.
public class QuickRelaunchTrace {
    public static void logStage(Context context, String stage, String where, String pathMode, String token, String detail) {
    }

    public static void persist(Context context, Intent intent, String where) {
    }
}
