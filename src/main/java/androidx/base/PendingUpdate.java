package androidx.base;

/**
 * The pending app update, filled by SplashActivity.checkApkUpdate: {@link #pending} is set last,
 * once the other fields hold the update.
 */
public class PendingUpdate {
    /** An update is pending. */
    public static volatile boolean pending;
    /** Version code of the update. */
    public static int versionCode;
    /** APK download URL. */
    public static String apkUrl;
    /** Update notes. */
    public static String notes;
    /** Version name of the update. */
    public static String versionName;
    /** The update is forced. */
    public static boolean forced;
}
