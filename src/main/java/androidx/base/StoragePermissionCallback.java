package androidx.base;

import org.calravan.play.ui.activity.SplashActivity;

import java.util.List;

/**
 * The splash's storage permission callback: the channel list loads whether the permission is
 * granted or refused, or the splash would never move on.
 */
public class StoragePermissionCallback implements OnPermissionCallback {
    public final SplashActivity activity;

    public StoragePermissionCallback(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGranted(List<String> permissions, boolean all) {
        if (all) {
            activity.loadChannelList();
        }
    }

    @Override
    public void onDenied(List<String> permissions, boolean never) {
        activity.loadChannelList();
    }
}
