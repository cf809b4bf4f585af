package androidx.base;

import java.util.List;

/**
 * Told the outcome of a permission request.
 */
public interface OnPermissionCallback {
    /** Some or all permissions were granted; all is true when every one was. */
    void onGranted(List<String> permissions, boolean all);

    /** Some or all permissions were refused; never is true when one was refused for good. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
