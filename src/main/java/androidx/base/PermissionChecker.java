package androidx.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.List;

/**
 * Permission checks: the manifest declaration and the granted state.
 */
public class PermissionChecker {
    /**
     * Throws when the permission is not declared in the manifest, or when its declared
     * maxSdkVersion is below maxSdk.
     */
    public static void checkManifestPermission(HashMap<String, Integer> manifestPermissions, String permission, int maxSdk) {
        Integer declaredMax = manifestPermissions.get(permission);
        if (declaredMax == null) {
            throw new IllegalStateException("Please register permissions in the AndroidManifest.xml file <uses-permission android:name=\"" + permission + "\" />");
        }
        if (declaredMax < maxSdk) {
            throw new IllegalArgumentException("The AndroidManifest.xml file <uses-permission android:name=\"" + permission
                    + "\" android:maxSdkVersion=\"" + declaredMax + "\" /> does not meet the requirements, the minimum requirement for maxSdkVersion is " + maxSdk);
        }
    }

    /** True when every permission is granted. */
    public static boolean isGranted(Context context, List<String> permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
