/*
 * Bridge activity that, on the first resume for each intent, copies that intent's extras into a
 * launch of LivePlayActivity and finishes itself. onNewIntent swaps in the new intent and clears
 * relaunchGuard, so each delivered intent relaunches at most once; a later resume with the guard
 * set just finishes. The path-mode extra chooses between reusing an existing LivePlayActivity and
 * opening it in a separate new task.
 */
package org.calravan.play.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.base.QuickRelaunchTrace;

public class DevQuickRelaunchActivity extends Activity {
    /**
     * Hex form of this instance's identity hash, fixed for the object's lifetime.
     */
    public final String identityTag = Integer.toHexString(System.identityHashCode(this));
    /**
     * Set just before a relaunch; only onNewIntent resets it.
     */
    public boolean relaunchGuard = false;

    /**
     * Reads this component's ActivityInfo; returns "" for null info and "lookup_failed" if the
     * package manager cannot find the component. A null taskAffinity passes through, which
     * sanitizeToken turns into "".
     */
    public final String getTaskAffinity() {
        try {
            ActivityInfo activityInfo = getPackageManager()
                    .getActivityInfo(getComponentName(), 0);
            return activityInfo == null ? "" : activityInfo.taskAffinity;
        } catch (PackageManager.NameNotFoundException e) {
            return "lookup_failed";
        }
    }

    /**
     * Reads flags, component, action, the dev_quick_* booleans and the second-launch token,
     * treating a null intent as zero flags, empty strings and false.
     */
    public final void logLaunchIntent(String stage, Intent intent) {
        int taskId = getTaskId();
        int flags = intent == null ? 0 : intent.getFlags();
        String component = intent == null || intent.getComponent() == null ? "" : intent.getComponent().flattenToShortString();
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        Bundle extras = intent == null ? null : intent.getExtras();
        boolean entryBridge = intent != null && intent.getBooleanExtra("dev_quick_entry_bridge", false);
        boolean hls = intent != null && intent.getBooleanExtra("dev_quick_hls", false);
        boolean liveActivity = intent != null
                && intent.getBooleanExtra("dev_quick_live_activity", false);
        boolean singleTopRelaunch = intent != null
                && intent.getBooleanExtra("dev_quick_single_top_relaunch", false);
        String taskAffinity = sanitizeToken(getTaskAffinity());
        String secondLaunchToken = sanitizeToken(intent == null
                ? null
                : intent.getStringExtra("dev_quick_second_launch_token"));
    }

    /**
     * Same reads as logLaunchIntent minus the action, plus the task id and whether the activity is
     * finishing.
     */
    public final void logLifecycleIntent(String stage, Intent intent) {
        int taskId = getTaskId();
        boolean finishing = isFinishing();
        int flags = intent == null ? 0 : intent.getFlags();
        String component = intent == null || intent.getComponent() == null ? "" : intent.getComponent().flattenToShortString();
        Bundle extras = intent == null ? null : intent.getExtras();
        boolean entryBridge = intent != null && intent.getBooleanExtra("dev_quick_entry_bridge", false);
        boolean hls = intent != null && intent.getBooleanExtra("dev_quick_hls", false);
        boolean liveActivity = intent != null
                && intent.getBooleanExtra("dev_quick_live_activity", false);
        boolean singleTopRelaunch = intent != null
                && intent.getBooleanExtra("dev_quick_single_top_relaunch", false);
        String taskAffinity = sanitizeToken(getTaskAffinity());
        String secondLaunchToken = sanitizeToken(intent == null
                ? null
                : intent.getStringExtra("dev_quick_second_launch_token"));
    }

    /**
     * Never returns null: null becomes "", and spaces become underscores, e.g. "isolated task"
     * gives "isolated_task".
     */
    public final String sanitizeToken(String value) {
        return value == null ? "" : value.replace(' ', '_');
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called on both sides of super.onCreate, with stage names telling the two calls apart.
        logLifecycleIntent("onCreate_beforeSuper", getIntent());
        logLaunchIntent("onCreate_beforeSuper", getIntent());
        super.onCreate(savedInstanceState);
        logLifecycleIntent("onCreate_afterSuper", getIntent());
        logLaunchIntent("onCreate_afterSuper", getIntent());
    }

    @Override
    public void onDestroy() {
        // Teardown callbacks inspect the intent before calling super; startup ones (onStart,
        // onResume) do so after.
        logLifecycleIntent("onDestroy", getIntent());
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        logLifecycleIntent("onNewIntent_beforeSuper", intent);
        super.onNewIntent(intent);
        // Without setIntent, the following onResume would read the old intent's extras via
        // getIntent().
        setIntent(intent);
        // Clearing the guard lets the newly delivered intent relaunch once.
        relaunchGuard = false;
        logLifecycleIntent("onNewIntent_afterSetIntent", intent);
        logLaunchIntent("onNewIntent_afterSetIntent", intent);
    }

    @Override
    public void onPause() {
        logLifecycleIntent("onPause", getIntent());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        logLifecycleIntent("onResume", getIntent());
        logLaunchIntent("onResume", getIntent());
        // Only relaunch once per intent; a second resume just closes the bridge.
        if (relaunchGuard) {
            finish();
            return;
        }
        relaunchGuard = true;
        Intent source = getIntent();
        // Persisted before the target is built, while the intent still carries its bridge extra.
        QuickRelaunchTrace.persist(this, source, "activity_onResume");
        Intent target = new Intent(this, LivePlayActivity.class);
        if (source != null && source.getExtras() != null) {
            target.putExtras(source.getExtras());
        }
        // All source extras are copied first, so the bridge marker must be removed afterwards to
        // keep it off the LivePlayActivity launch.
        target.removeExtra("dev_quick_entry_bridge");
        // A null source, a missing mode or a blank one falls back to "isolated_task_entry"; for
        // example "  " trims to empty and takes the default.
        String pathMode = source == null
                ? "isolated_task_entry"
                : source.getStringExtra("dev_quick_second_launch_path_mode");
        if (pathMode == null || pathMode.trim().isEmpty()) {
            pathMode = "isolated_task_entry";
        }
        // Written back so the target always carries a non-blank mode, even when the source had
        // none.
        target.putExtra("dev_quick_second_launch_path_mode", pathMode);
        // "direct_liveplay_singleTop_bridge" uses CLEAR_TOP with SINGLE_TOP, so an existing
        // LivePlayActivity in this task is brought forward and receives onNewIntent; any other
        // mode uses NEW_TASK with MULTIPLE_TASK to open a fresh task every time.
        target.addFlags("direct_liveplay_singleTop_bridge".equals(pathMode)
                ? Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        int taskId = getTaskId();
        String taskAffinity = sanitizeToken(getTaskAffinity());
        String sanitizedPathMode = sanitizeToken(pathMode);
        String secondLaunchToken = sanitizeToken(source == null
                ? null
                : source.getStringExtra("dev_quick_second_launch_token"));
        String flags = Integer.toHexString(target.getFlags());
        boolean hls = source != null && source.getBooleanExtra("dev_quick_hls", false);
        boolean liveActivity = source != null
                && source.getBooleanExtra("dev_quick_live_activity", false);
        boolean singleTopRelaunch = source != null
                && source.getBooleanExtra("dev_quick_single_top_relaunch", false);
        // Started before finish() so the bridge closes only after the handoff has been requested.
        startActivity(target);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        logLifecycleIntent("onStart", getIntent());
    }

    @Override
    public void onStop() {
        logLifecycleIntent("onStop", getIntent());
        super.onStop();
    }
}
