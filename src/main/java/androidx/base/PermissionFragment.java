/*
 * Adds a retained, view-less fragment that asks the system for the permissions stored in its
 * arguments on its first resume. When the result arrives, it sorts each permission into a granted
 * or denied list, reports the lists to the interceptor together with the callback, and then
 * removes itself. The interceptor and callback live only in fields, so launch has to set them; a
 * fragment without an interceptor never asks for anything.
 */
package androidx.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A headless fragment that asks for permissions and reports the outcome through the interceptor.
 */
public class PermissionFragment extends Fragment {
    public static final String REQUEST_PERMISSIONS = "request_permissions";

    public PermissionInterceptor interceptor;
    public OnPermissionCallback callback;
    public boolean requested;

    public static void launch(Activity activity, ArrayList<String> permissions, PermissionInterceptor interceptor, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(REQUEST_PERMISSIONS, permissions);
        fragment.setArguments(bundle);
        // Keeps this instance across activity recreation, so the interceptor and callback fields,
        // which are not in the Bundle, survive a rotation while the dialog is up.
        fragment.setRetainInstance(true);
        fragment.interceptor = interceptor;
        fragment.callback = callback;
        // Tagging with toString gives each launch its own fragment, and commitAllowingStateLoss
        // lets the add go through even after the activity has saved its state.
        activity.getFragmentManager().beginTransaction().add(fragment, fragment.toString()).commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without this guard, the onResume that follows the system dialog would ask for the
        // permissions a second time.
        if (requested || interceptor == null) return;
        requested = true;
        ArrayList<String> permissions = getArguments().getStringArrayList(REQUEST_PERMISSIONS);
        // The result handler never checks this request code.
        requestPermissions(permissions.toArray(new String[0]), 1025);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Activity activity = getActivity();
        PermissionInterceptor requestInterceptor = interceptor;
        OnPermissionCallback requestCallback = callback;
        // Clearing both fields before dispatch makes any later result for this fragment stop at
        // the null check below.
        interceptor = null;
        callback = null;
        if (activity == null || requestInterceptor == null) return;
        List<String> all = new ArrayList<>();
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            all.add(permissions[i]);
            // A permission with no matching grant result counts as denied; for example, two
            // permissions with an empty results array both end up in the denied list.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            requestInterceptor.grantedPermissions(activity, all, granted, true, requestCallback);
        } else {
            // never becomes true if any one denied permission returns false from
            // shouldShowRequestPermissionRationale.
            boolean never = false;
            for (String permission : denied) {
                if (!activity.shouldShowRequestPermissionRationale(permission)) {
                    never = true;
                }
            }
            // On a mixed outcome the denial is reported first, and then the granted part follows
            // with all set to false.
            requestInterceptor.deniedPermissions(activity, all, denied, never, requestCallback);
            if (!granted.isEmpty()) {
                requestInterceptor.grantedPermissions(activity, all, granted, false, requestCallback);
            }
        }
        // This line is skipped when the early return above is taken.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
