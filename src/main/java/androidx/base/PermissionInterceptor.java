package androidx.base;

import android.app.Activity;

import java.util.List;

/**
 * Sits between a permission request and its callback; the defaults hand the outcome on.
 */
public interface PermissionInterceptor {
    /** Granted permissions: tells the callback. */
    default void grantedPermissions(Activity activity, List<String> allPermissions, List<String> grantedPermissions, boolean all,
                   OnPermissionCallback callback) {
        if (callback != null) {
            callback.onGranted(grantedPermissions, all);
        }
    }

    /** Refused permissions: tells the callback. */
    default void deniedPermissions(Activity activity, List<String> allPermissions, List<String> deniedPermissions, boolean never,
                   OnPermissionCallback callback) {
        if (callback != null) {
            callback.onDenied(deniedPermissions, never);
        }
    }
}
