/*
 * Subclasses give a layout id and init(). onCreate adds the screen to ActivityStack.activities
 * before the skip check, so a screen is listed even when its layout is skipped. onDestroy removes
 * it before the platform teardown. The other methods are helpers a screen calls itself.
 */
package org.calravan.play.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.base.ActivityStack;

/**
 * Base of the app's screens: sets the layout and calls init() unless the screen skips its layout,
 * and keeps ActivityStack current.
 */
public abstract class BaseActivity extends Activity {

    public abstract int getLayoutId();

    public abstract void init();

    public boolean isSkipSplash() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.activities.add(this);
        // When this returns true, neither setContentView nor init() runs, so the subclass builds
        // its own views.
        if (!isSkipSplash()) {
            setContentView(getLayoutId());
            init();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.activities.remove(this);
        super.onDestroy();
    }

    public void bindBackView(View view) {
        if (view != null) {
            view.setOnClickListener(v -> finish());
        }
    }

    public void setupWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public boolean checkPermission(String permission) {
        // Below Android 6.0 (M), permissions are granted at install, so this gives true without a
        // runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
