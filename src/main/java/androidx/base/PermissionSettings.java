package androidx.base;

/**
 * Permission request settings: the interceptor in use, and the check mode (on in debuggable builds).
 */
public class PermissionSettings {
    public static PermissionInterceptor interceptor;
    public static Boolean checkMode;
}
