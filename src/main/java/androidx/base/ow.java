package androidx.base;

/**
 * The pending app update, filled by SplashActivity.checkApkUpdate: {@link #a} is set last, once
 * the other fields hold the update.
 */
public class ow {
    /** An update is pending. */
    public static volatile boolean a;
    /** Version code of the update. */
    public static int b;
    /** APK download URL. */
    public static String c;
    /** Update notes. */
    public static String d;
    /** Version name of the update. */
    public static String e;
    /** The update is forced. */
    public static boolean f;
}
