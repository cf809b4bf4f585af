/*
 * Runs the app's launch screen: it copies the launch intent's extras into fields, starts
 * background work (a config request, region detection, the channel-list load), and then forwards
 * to a player activity and finishes. progressTicker polls readiness every 60 ms on the main
 * looper, drives the progress bar and publishes sourcesReady. launchPlayer is the only place that
 * starts the next activity. It dispatches only when ready is set, sourcesReady holds and at least
 * 3 s have passed since init, unless a dev_quick_* flag skips the wait. init sets createdAt,
 * startTime and handler before it posts the ticker, and it checks storage permission inline before
 * loading channels. onNewIntent rereads the extras, so a relaunch that carries a quick flag
 * dispatches at once.
 */
package org.calravan.play.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.base.DefaultPermissionInterceptor;
import androidx.base.MainConfigRequest;
import androidx.base.PendingUpdate;
import androidx.base.Permission;
import androidx.base.PermissionChecker;
import androidx.base.PermissionFragment;
import androidx.base.PermissionInterceptor;
import androidx.base.PermissionSettings;
import androidx.base.PermissionUtils;
import androidx.base.RemoteFeedFlag;
import androidx.base.StoragePermissionCallback;
import androidx.base.SystemChecks;
import androidx.base.UdpTrace;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.calravan.play.R;
import org.calravan.play.base.BaseActivity;
import org.calravan.play.bean.LiveChannelModel;
import org.calravan.play.source.ChannelListLoader;
import org.calravan.play.source.NetworkLocaleDetector;
import org.calravan.play.source.SourceLoadResult;
import org.calravan.play.source.SourcePoolManager;
import org.calravan.play.source.SourcePrewarm;
import org.calravan.play.source.SourceRepository;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 描述:引导页
 */
public class SplashActivity extends BaseActivity {

    public static final int initialFlag = 0;

    public long splashDelayMillis = 5 * 1000L;
    public ImageView imageView;
    public LinearLayout container;
    public TextView titleText;
    public CountDownTimer countDownTimer;

    public List<String> pendingItems = new ArrayList<>();

    /**
     * Opened in onCreate as the private "data" preferences, before super.onCreate runs.
     */
    public SharedPreferences prefs;
    /**
     * The channel identifiers come from readIntentExtras and are forwarded by launchPlayer only
     * when non-empty.
     */
    public String channelName;
    public String channelNum;
    public String channelId;
    public boolean fromVoice;
    /**
     * Each quick/prewarm boolean mirrors a dev_quick_* extra. If any one is true,
     * hasQuickLaunchFlag returns true, which skips the permission flow, the channel load and the
     * 3-second minimum.
     */
    public boolean quickMp4;
    public boolean quickHls;
    public boolean quickDash;
    public boolean quickDashPeer;
    public boolean quickDashSeed;
    public boolean quickDashPlaying;
    public String quickDashUrl;
    public boolean quickFlv;
    public boolean quickTs;
    public boolean quickUdp;
    public boolean udpPrewarm;
    public boolean flvPrewarm;
    public boolean tsPrewarm;
    public boolean rtmp;
    public boolean rtmpPrewarm;
    /**
     * liveActivity switches the target to LivePlayActivity only when a quick flag is also set.
     * singleTopRelaunch adds CLEAR_TOP (and SINGLE_TOP after KitKat) to the outgoing intent, and
     * together with liveActivity and a quick flag it makes onCreate skip the splash.
     */
    public boolean liveActivity;
    public boolean singleTopRelaunch;
    public String flvUrl;
    public String tsUrl;
    public String udpUrl;
    public String rtmpUrl;
    /**
     * The second-launch mode and token are forwarded unchanged when non-empty.
     */
    public String secondLaunchPathMode;
    public String secondLaunchToken;

    public ProgressBar progressBar;
    public TextView statusText;
    public TextView percentText;
    /**
     * Set in init and used as the start of the 3-second minimum display in launchPlayer.
     */
    public long startTime = 0;
    /**
     * Set only on the normal (non-quick) path, just before dispatch, so that poll chains or Enter
     * presses that come later return at the top of launchPlayer.
     */
    public boolean navigated = false;
    /**
     * Main-looper handler created in init. The ticker reschedules itself only while this is
     * non-null.
     */
    public Handler handler;
    public boolean skipSplash;
    /**
     * First gate of launchPlayer and one of the four readiness terms in progressTicker. It is set
     * by the skip path, the quick path in init, onNewIntent and both loader callbacks.
     */
    public boolean ready;
    // 资源前置（源就绪 / 网络与地域判断）进度进入加载条
    public long createdAt = 0;
    /**
     * Percentage shown on the bar, 0 to 100. It only grows, by at most 3 per tick.
     */
    public int progress = 0;
    /**
     * Written by progressTicker on every tick and read by launchPlayer, which keeps waiting while
     * it is false.
     */
    public volatile boolean sourcesReady = false;

    /**
     * Runs on the main handler every 60 ms until progress reaches 100. Each pass scores four
     * readiness terms, picks a goal for the bar and moves progress up to 3 points toward it.
     * Example: 1 s after createdAt, with the region known and sources present but ready still
     * false, score = 1+1+0+1 = 3, bonus = 1000/200 = 5, goal = 72+5 = 77. From 0 the bar reaches
     * 77 after 26 ticks, since 26×3 = 78 is capped at 77.
     */
    public final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // 周期判定资源就绪：网络检测 / 线路池 / App 预初始化 / 前瞻换源
            boolean networkDetected = false, hasSources = false;
            boolean timedOut;
            boolean readyNow;
            boolean channelResolvable = true;
            try {
                // The network check counts once the region is known, at home or abroad.
                networkDetected = !NetworkLocaleDetector.getInstance().getRegion().isEmpty();
            } catch (Throwable ignored) {
            }
            try {
                // If the call throws, hasSources stays false and the score loses that point.
                hasSources = SourcePoolManager.getInstance().hasSources();
            } catch (Throwable ignored) {
            }
            readyNow = SplashActivity.this.ready;
            // This condition is checked on every tick, so startPrewarmAsync is called again each
            // 60 ms while both terms hold and the ticker is still running.
            if (hasSources && readyNow) {
                try {
                    // The health file lives in the app's private files directory.
                    SourcePrewarm.startPrewarmAsync(new File(getFilesDir(), "source_health.json"));
                } catch (Throwable ignored) {
                }
            }
            try {
                // channelResolvable stays true if the check throws, so an exception here does not hold back
                // readiness.
                channelResolvable = SourcePrewarm.isCurrentChannelResolvable();
            } catch (Throwable ignored) {
            }
            // App 预初始化始终计为就绪
            int resourceScore = (networkDetected ? 1 : 0) + (hasSources ? 1 : 0) + (readyNow ? 1 : 0) + 1;
            long curTime = System.currentTimeMillis();
            // createdAt is set in init before the first post, so the timeout counts from when the
            // splash views were bound.
            timedOut = (curTime - SplashActivity.this.createdAt) >= 6000;
            // The precedence is (score == 4 && channelResolvable) || timedOut, so six seconds after createdAt the
            // splash counts as ready even if no resource ever reported in. readyNow is reused here:
            // above it held the activity's ready flag, and from here on it holds the combined
            // result.
            readyNow = (resourceScore == 4) && channelResolvable || timedOut;
            sourcesReady = readyNow;
            int goal;
            // Readiness jumps the goal to 100. Otherwise the goal stays below 100, so the ticker
            // keeps running.
            if(sourcesReady)
            {
                goal = 100;
            }
            else
            {
                // Adds one point per 200 ms elapsed, capped at 18 (reached after 3.6 s). This
                // keeps the bar moving while resources are still pending.
                int bonus = (int) Math.min(18, (curTime - SplashActivity.this.createdAt) / 200);
                // Capped at 95 so the bar never shows completion before readiness. Example: score
                // 4 with an unresolvable channel gives 96 + bonus, which is capped to 95. With
                // score 3 the maximum is 72 + 18 = 90.
                goal = Math.min(95, resourceScore * 24 + bonus);
            }
            // If the goal drops below the current progress (for example a resource term turns
            // false), progress stays where it is rather than moving back.
            if (SplashActivity.this.progress < goal) {
                SplashActivity.this.progress = Math.min(goal, SplashActivity.this.progress + 3);
            }

            if( SplashActivity.this.progressBar != null)
            {
                SplashActivity.this.progressBar.setProgress(SplashActivity.this.progress);
            }
            if(SplashActivity.this.statusText != null)
            {
                // The status line is hidden on every tick. Only the bar and the percentage are
                // shown.
                SplashActivity.this.statusText.setVisibility(View.GONE);
            }
            if( SplashActivity.this.percentText != null)
            {
                SplashActivity.this.percentText.setText(SplashActivity.this.progress + "%");
            }

            // The ticker stops for good once the bar shows 100. After readiness it climbs 3 points
            // per tick, so from 77 it takes 8 ticks (about 480 ms) to finish.
            if( SplashActivity.this.progress >= 100)
            {
                return;
            }
            if( SplashActivity.this.handler != null)
            {
                // Reposts itself, 60 ms apart, until the return above is reached.
                SplashActivity.this.handler.postDelayed(this, 60L);
            }
        }
    };

    @Override
    public boolean isSkipSplash() {
        // Returns the value computed in onCreate before super.onCreate.
        return skipSplash;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        // Prefs and the intent extras are read before super.onCreate so that skipSplash is already
        // known when the base activity starts.
        prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
        readIntentExtras();
        // All three conditions must hold: a single-top relaunch, the live activity target and at
        // least one quick flag.
        skipSplash = singleTopRelaunch && liveActivity && hasQuickLaunchFlag();
        logLifecycle("onCreate_beforeSuper", getIntent());
        logIntentFlags("onCreate_beforeSuper", getIntent());
        super.onCreate(bundle);
        logLifecycle("onCreate_afterSuper", getIntent());
        logIntentFlags("onCreate_afterSuper", getIntent());
        try {
            // Any failure to start the remote flag is swallowed, so the splash continues.
            RemoteFeedFlag.start(getApplicationContext());
        } catch (Throwable ignored) {
        }
        // Dispatches straight away. Because a quick flag is set, launchPlayer skips the minimum
        // wait, and finish() then blocks any later call through isFinishing().
        if (skipSplash) {
            ready = true;
            launchPlayer();
            return;
        }
        // A UDP trace session opens for both UDP play and UDP prewarm. The log line records which
        // of the two it is.
        if (quickUdp || udpPrewarm) {
            UdpTrace.beginSession(this);
            UdpTrace.log(this, "UDP_TRACE_SESSION_READY stage=SplashActivity mode=" + (quickUdp ? "play" : "prewarm"));
        }
        try {
            // The config request runs on its own thread and is not awaited. A failure to start the
            // thread is ignored.
            new Thread(new MainConfigRequest(this)).start();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void init() {
        // Marks the start of the 3-second minimum display that launchPlayer enforces.
        startTime = System.currentTimeMillis();
        imageView = (ImageView) findViewById(R.id.splash);
        container = (LinearLayout) findViewById(R.id.container);
        titleText = (TextView) findViewById(R.id.title_tv);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        statusText = (TextView) findViewById(R.id.status_text);
        percentText = (TextView) findViewById(R.id.percent_text);

        // 在最前端发起网络检测 + 创建进度条心跳，让所有后续资源准备行为对用户可见
        createdAt = System.currentTimeMillis();
        try {
            // Region detection starts here. progressTicker reads its result through getRegion() on
            // each tick.
            NetworkLocaleDetector.getInstance().detect();
        } catch (Throwable ignored) {
        }
        handler = new Handler(Looper.getMainLooper());
        // The first tick runs as soon as the main looper handles the post. Later ticks follow
        // every 60 ms.
        handler.post(progressTicker);

        // Quick launches go straight to the player, without asking for permission or loading the
        // channel list.
        if (hasQuickLaunchFlag()) {
            ready = true;
            launchPlayer();
            return;
        }
        checkPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        // Before API 23 there are no runtime permission requests, so the channel list loads at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            loadChannelList();
            return;
        }
        // Every path inside this block returns, so loadChannelList at the end of init runs only
        // when the permission is already held. What happens after the request is left to
        // StoragePermissionCallback, which is given this activity.
        if (!checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            // 申请存储权限组，调试包内先校验清单与权限声明
            ArrayList<String> groupPermissions = PermissionUtils.asArrayList(Permission.Group.STORAGE);
            // An empty storage group gives null here instead of an empty list.
            ArrayList<String> requested = groupPermissions.isEmpty() ? null : new ArrayList<>(groupPermissions);
            StoragePermissionCallback callback = new StoragePermissionCallback(this);
            // A default interceptor is installed in the shared static setting the first time it is
            // needed. Later requests reuse it.
            if (PermissionSettings.interceptor == null) {
                PermissionSettings.interceptor = new DefaultPermissionInterceptor();
            }
            PermissionInterceptor interceptor = PermissionSettings.interceptor;
            ArrayList<String> permissions = new ArrayList<>(requested);
            // The check mode defaults to whether the app is debuggable and is then cached in a
            // static. Once set by any caller, it is not recomputed.
            if (PermissionSettings.checkMode == null) {
                PermissionSettings.checkMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
            boolean debugMode = PermissionSettings.checkMode;

            // Unwraps ContextWrapper layers until an Activity is found. Since this is an activity,
            // the loop stops on its first pass.
            Context context = this;
            Activity activity = null;
            while (context != null) {
                if (context instanceof Activity) {
                    activity = (Activity) context;
                    break;
                }
                if (!(context instanceof ContextWrapper)) {
                    break;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }

            // In debug mode an invalid activity state throws. Otherwise the request is dropped
            // silently by returning.
            boolean activityValid;
            if (activity == null) {
                if (debugMode) {
                    throw new IllegalArgumentException("The instance of the context must be an activity object");
                }
                activityValid = false;
            } else if (activity.isFinishing()) {
                if (debugMode) {
                    throw new IllegalStateException("The activity has been finishing, please manually determine the status of the activity");
                }
                activityValid = false;
            } else if (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed()) {
                activityValid = true;
            } else {
                if (debugMode) {
                    throw new IllegalStateException("The activity has been destroyed, please manually determine the status of the activity");
                }
                activityValid = false;
            }
            if (!activityValid) {
                return;
            }

            boolean permissionsValid;
            // An empty permission list throws in debug mode and silently aborts otherwise.
            if (permissions.isEmpty()) {
                if (debugMode) {
                    throw new IllegalArgumentException("The requested permission cannot be empty");
                }
                permissionsValid = false;
            } else {
                // Debuggable builds on API 32 or lower reject any permission that is not the value
                // of a String field declared on Permission. If Permission has no fields, this check is skipped.
                if (Build.VERSION.SDK_INT <= 32 && debugMode) {
                    ArrayList<String> knownPermissions = new ArrayList<>();
                    Field[] declaredFields = Permission.class.getDeclaredFields();
                    if (declaredFields.length != 0) {
                        for (Field field : declaredFields) {
                            if (String.class.equals(field.getType())) {
                                try {
                                    // field.get(null) reads static fields. A field that cannot be
                                    // accessed is skipped after its stack trace is printed.
                                    knownPermissions.add((String) field.get(null));
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        for (String permission : permissions) {
                            if (!knownPermissions.contains(permission)) {
                                throw new IllegalArgumentException("The " + permission
                                        + " is not a dangerous permission or special permission, please do not apply dynamically");
                            }
                        }
                    }
                }
                permissionsValid = true;
            }
            if (!permissionsValid) {
                return;
            }

            // The debug checks below validate the manifest and the target SDK against the
            // requested permissions. They throw on a mismatch and never change the request.
            if (debugMode) {
                if (permissions.contains("android.permission.MANAGE_EXTERNAL_STORAGE")
                        || permissions.contains("android.permission.READ_EXTERNAL_STORAGE")
                        || permissions.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    boolean scopedStorage;
                    try {
                        // The "ScopedStorage" meta-data value is converted to a string and parsed,
                        // so only the text "true" (in any letter case) counts. A missing key or
                        // package counts as false.
                        Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
                        if (metaData != null && metaData.containsKey("ScopedStorage")) {
                            scopedStorage = Boolean.parseBoolean(String.valueOf(metaData.get("ScopedStorage")));
                        } else {
                            scopedStorage = false;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        scopedStorage = false;
                    }
                    // Scans the manifest until the first application start tag, checks the legacy
                    // storage attribute there, and then breaks out.
                    XmlResourceParser parser = PermissionUtils.manifestParser(this);
                    if (parser != null) {
                        try {
                            do {
                                if (parser.getEventType() == XmlPullParser.START_TAG && "application".equals(parser.getName())) {
                                    int targetSdkVersion = getApplicationInfo().targetSdkVersion;
                                    boolean requestLegacy = parser.getAttributeBooleanValue("http://schemas.android.com/apk/res/android",
                                            "requestLegacyExternalStorage", false);
                                    // Example: targetSdkVersion 29, no
                                    // requestLegacyExternalStorage and no ScopedStorage=true
                                    // meta-data leads to this throw. Declaring ScopedStorage
                                    // avoids it unless MANAGE_EXTERNAL_STORAGE is requested.
                                    if (targetSdkVersion >= 29 && !requestLegacy
                                            && (permissions.contains("android.permission.MANAGE_EXTERNAL_STORAGE")
                                            || !scopedStorage)) {
                                        throw new IllegalStateException("Please register the android:requestLegacyExternalStorage=\"true\" attribute in the AndroidManifest.xml file, otherwise it will cause incompatibility with the old version");
                                    }
                                    // Reached past the first check when the legacy flag is
                                    // present. From SDK 30, plain storage permissions also need
                                    // the scoped-storage meta-data.
                                    if (targetSdkVersion >= 30
                                            && !permissions.contains("android.permission.MANAGE_EXTERNAL_STORAGE")
                                            && !scopedStorage) {
                                        throw new IllegalArgumentException("The storage permission application is abnormal. If you have adapted the scope storage, please register the <meta-data android:name=\"ScopedStorage\" android:value=\"true\" /> attribute in the AndroidManifest.xml file. If there is no adaptation scope storage, please use MANAGE_EXTERNAL_STORAGE to apply for permission");
                                    }
                                    break;
                                }
                            } while (parser.next() != XmlPullParser.END_DOCUMENT);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                        } finally {
                            // The parser is closed on every exit, including the break and parse
                            // errors.
                            parser.close();
                        }
                    }
                }
                // From target SDK 31, fine location must be requested together with coarse
                // location in the same request.
                if (getApplicationInfo().targetSdkVersion >= 31
                        && permissions.contains("android.permission.ACCESS_FINE_LOCATION")
                        && !permissions.contains("android.permission.ACCESS_COARSE_LOCATION")) {
                    throw new IllegalArgumentException("If your app targets Android 12 or higher and requests the ACCESS_FINE_LOCATION runtime permission, you must also request the ACCESS_COARSE_LOCATION permission. You must include both permissions in a single runtime request.");
                }
                // Background location must come with fine location when coarse location is
                // present, and may not be mixed with any non-location permission.
                if (permissions.contains("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                    if (permissions.contains("android.permission.ACCESS_COARSE_LOCATION")
                            && !permissions.contains("android.permission.ACCESS_FINE_LOCATION")) {
                        throw new IllegalArgumentException("The application for background location permissions must include precise location permissions");
                    }
                    for (String permission : permissions) {
                        if (!"android.permission.ACCESS_FINE_LOCATION".equals(permission)
                                && !"android.permission.ACCESS_COARSE_LOCATION".equals(permission)
                                && !"android.permission.ACCESS_BACKGROUND_LOCATION".equals(permission)) {
                            throw new IllegalArgumentException("Because it includes background location permissions, do not apply for permissions unrelated to location");
                        }
                    }
                }
                // The branches are checked from the newest level down, so the first match sets the
                // minimum target SDK. Example: BLUETOOTH_SCAN gives 31, while the storage group
                // alone falls through to 23.
                int requiredSdk;
                if (permissions.contains("android.permission.BLUETOOTH_SCAN")
                        || permissions.contains("android.permission.BLUETOOTH_CONNECT")
                        || permissions.contains("android.permission.BLUETOOTH_ADVERTISE")
                        || permissions.contains("android.permission.SCHEDULE_EXACT_ALARM")) {
                    requiredSdk = 31;
                } else if (permissions.contains("android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    requiredSdk = 30;
                } else if (permissions.contains("android.permission.ACCESS_BACKGROUND_LOCATION")
                        || permissions.contains("android.permission.ACTIVITY_RECOGNITION")
                        || permissions.contains("android.permission.ACCESS_MEDIA_LOCATION")) {
                    requiredSdk = 29;
                } else if (permissions.contains("android.permission.ACCEPT_HANDOVER")) {
                    requiredSdk = 28;
                } else if (permissions.contains("android.permission.REQUEST_INSTALL_PACKAGES")
                        || permissions.contains("android.permission.ANSWER_PHONE_CALLS")
                        || permissions.contains("android.permission.READ_PHONE_NUMBERS")) {
                    requiredSdk = 26;
                } else {
                    requiredSdk = 23;
                }
                if (getApplicationInfo().targetSdkVersion < requiredSdk) {
                    throw new RuntimeException("The targetSdkVersion SDK must be " + requiredSdk
                            + " or more, if you do not want to upgrade targetSdkVersion, please apply with the old permissions");
                }
            }
            // Collects each uses-permission name with its maxSdkVersion. When the attribute is
            // missing, Integer.MAX_VALUE is stored.
            if (debugMode) {
                // 清单中注册的权限及其 maxSdkVersion
                HashMap<String, Integer> manifestPermissions = new HashMap<>();
                XmlResourceParser parser = PermissionUtils.manifestParser(this);
                if (parser != null) {
                    try {
                        do {
                            if (parser.getEventType() == XmlPullParser.START_TAG && "uses-permission".equals(parser.getName())) {
                                manifestPermissions.put(parser.getAttributeValue("http://schemas.android.com/apk/res/android",
                                        "name"),
                                        parser.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                                        "maxSdkVersion", Integer.MAX_VALUE));
                            }
                        } while (parser.next() != XmlPullParser.END_DOCUMENT);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    } finally {
                        parser.close();
                    }
                }
                // If the manifest parse gave nothing, the package's requested permissions are used
                // instead, each with no upper limit.
                if (manifestPermissions.isEmpty()) {
                    try {
                        String[] requestedPermissions = getPackageManager()
                                .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                        if (requestedPermissions != null) {
                            for (String permission : requestedPermissions) {
                                manifestPermissions.put(permission, Integer.MAX_VALUE);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                if (manifestPermissions.isEmpty()) {
                    throw new IllegalStateException("No permissions are registered in the AndroidManifest.xml file");
                }
                int minSdkVersion;
                // ApplicationInfo.minSdkVersion is available only from API 24. Below that, 23 is
                // assumed.
                if (Build.VERSION.SDK_INT >= 24) {
                    minSdkVersion = getApplicationInfo().minSdkVersion;
                } else {
                    minSdkVersion = 23;
                }
                for (String permission : permissions) {
                    // These two names are skipped entirely and never checked against the manifest.
                    if ("android.permission.NOTIFICATION_SERVICE".equals(permission)
                            || "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE".equals(permission)) {
                        continue;
                    }
                    // When minSdk is below the level where a permission was introduced, its older
                    // counterparts are passed to PermissionChecker.checkManifestPermission as well.
                    if (minSdkVersion < 31) {
                        if ("android.permission.BLUETOOTH_SCAN".equals(permission)) {
                            PermissionChecker.checkManifestPermission(manifestPermissions, "android.permission.BLUETOOTH_ADMIN", 30);
                            PermissionChecker.checkManifestPermission(manifestPermissions, "android.permission.ACCESS_FINE_LOCATION", 30);
                        }
                        if ("android.permission.BLUETOOTH_CONNECT".equals(permission)) {
                            PermissionChecker.checkManifestPermission(manifestPermissions, "android.permission.BLUETOOTH", 30);
                        }
                        if ("android.permission.BLUETOOTH_ADVERTISE".equals(permission)) {
                            PermissionChecker.checkManifestPermission(manifestPermissions, "android.permission.BLUETOOTH_ADMIN", 30);
                        }
                    }
                    if (minSdkVersion < 30 && "android.permission.MANAGE_EXTERNAL_STORAGE".equals(permission)) {
                        PermissionChecker.checkManifestPermission(manifestPermissions, "android.permission.READ_EXTERNAL_STORAGE", 29);
                        PermissionChecker.checkManifestPermission(manifestPermissions, "android.permission.WRITE_EXTERNAL_STORAGE", 29);
                    }
                    if (minSdkVersion < 29 && "android.permission.ACTIVITY_RECOGNITION".equals(permission)) {
                        PermissionChecker.checkManifestPermission(manifestPermissions, "android.permission.BODY_SENSORS", 26);
                    }
                    if (minSdkVersion < 26 && "android.permission.READ_PHONE_NUMBERS".equals(permission)) {
                        PermissionChecker.checkManifestPermission(manifestPermissions, "android.permission.READ_PHONE_STATE", 25);
                    }
                    // Every other requested permission is passed to the manifest check with
                    // Integer.MAX_VALUE as the level.
                    PermissionChecker.checkManifestPermission(manifestPermissions, permission, Integer.MAX_VALUE);
                }
            }
            // 旧系统上补齐新权限对应的旧权限
            if (!SystemChecks.isAndroid12() && permissions.contains("android.permission.BLUETOOTH_SCAN")
                    && !permissions.contains("android.permission.ACCESS_FINE_LOCATION")) {
                permissions.add("android.permission.ACCESS_FINE_LOCATION");
            }
            // MANAGE_EXTERNAL_STORAGE cannot be combined with READ/WRITE. Before Android 11 (by
            // SystemChecks), the two older permissions are added in its place.
            if (permissions.contains("android.permission.MANAGE_EXTERNAL_STORAGE")) {
                if (permissions.contains("android.permission.READ_EXTERNAL_STORAGE")
                        || permissions.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    throw new IllegalArgumentException("If you have applied for MANAGE_EXTERNAL_STORAGE permissions, do not apply for the READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE permissions");
                }
                if (!SystemChecks.isAndroid11()) {
                    permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                    permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
                }
            }
            // Before Android 8, READ_PHONE_NUMBERS also brings in READ_PHONE_STATE if it is not
            // already listed.
            if (!SystemChecks.isAndroid8() && permissions.contains("android.permission.READ_PHONE_NUMBERS")
                    && !permissions.contains("android.permission.READ_PHONE_STATE")) {
                permissions.add("android.permission.READ_PHONE_STATE");
            }
            // Before Android 10, ACTIVITY_RECOGNITION also brings in BODY_SENSORS.
            if (!SystemChecks.isAndroid10() && permissions.contains("android.permission.ACTIVITY_RECOGNITION")
                    && !permissions.contains("android.permission.BODY_SENSORS")) {
                permissions.add("android.permission.BODY_SENSORS");
            }
            // When everything is already granted, the interceptor is told directly with all=true,
            // and no fragment is shown.
            if (PermissionChecker.isGranted(this, permissions)) {
                interceptor.grantedPermissions(activity, permissions, permissions, true, callback);
                return;
            }
            // PermissionFragment.launch receives a copy, so later changes to permissions do not reach it.
            PermissionFragment.launch(activity, new ArrayList<>(permissions), interceptor, callback);
            return;
        }
        // Reached when storage permission is already held on API 23 or later.
        loadChannelList();
    }

    /**
     * Loads the channel list on a thread named "channel-list-fresh". Success and failure both set
     * ready and call launchPlayer, so a failed load still leaves the splash once the minimum time
     * and sourcesReady allow it.
     */
    public void loadChannelList() {
        SourceRepository.LoadCallback cb = new SourceRepository.LoadCallback() {
            @Override
            public void onLoaded(SourceLoadResult result) {
                String modeName = (result.sourceMode != null) ? result.sourceMode.name() : "UNKNOWN";
                // The loader calls back on its own thread. runOnUiThread moves ready and
                // launchPlayer onto the main thread (a View.post from another thread can be lost
                // while the window attaches).
                runOnUiThread(() -> {
                    ready = true;
                    launchPlayer();
                });
            }

            @Override
            public void onFailed(SourceLoadResult result) {
                String modeName = (result.sourceMode != null) ? result.sourceMode.name() : "UNKNOWN";
                // A failure follows the same path as success: mark ready and try to launch on the
                // UI thread.
                runOnUiThread(() -> {
                    ready = true;
                    launchPlayer();
                });
            }
        };
        new Thread(new ChannelListLoader(cb), "channel-list-fresh").start();
    }

    /**
     * Rebuilds every field from getIntent(). A missing boolean extra reads as false and a missing
     * string as null. Called from onCreate and again from onNewIntent after setIntent, so the
     * fields always match the latest intent.
     */
    public final void readIntentExtras() {
        // Senders give the number as a String or as an int.
        Object num = getIntent().getExtras() == null ? null : getIntent().getExtras().get("channel_num");
        // For example, an int 7 and the string "7" both become "7". A missing extra leaves
        // channelNum null.
        channelNum = num == null ? null : String.valueOf(num);
        channelName = getIntent().getStringExtra("channel_name");
        channelId = getIntent().getStringExtra("channel_id");
        fromVoice = getIntent().getBooleanExtra("from_voice", false);
        quickMp4 = getIntent().getBooleanExtra("dev_quick_mp4", false);
        quickHls = getIntent().getBooleanExtra("dev_quick_hls", false);
        quickDash = getIntent().getBooleanExtra("dev_quick_dash", false);
        quickDashPeer = getIntent().getBooleanExtra("dev_quick_dash_peer", false);
        quickDashSeed = getIntent().getBooleanExtra("dev_quick_dash_seed", false);
        quickDashPlaying = getIntent().getBooleanExtra("dev_quick_dash_playing", false);
        quickDashUrl = getIntent().getStringExtra("dev_quick_dash_url");
        quickFlv = getIntent().getBooleanExtra("dev_quick_flv", false);
        quickTs = getIntent().getBooleanExtra("dev_quick_ts", false);
        quickUdp = getIntent().getBooleanExtra("dev_quick_udp", false);
        udpPrewarm = getIntent().getBooleanExtra("dev_quick_udp_prewarm", false);
        flvPrewarm = getIntent().getBooleanExtra("dev_quick_flv_prewarm", false);
        tsPrewarm = getIntent().getBooleanExtra("dev_quick_ts_prewarm", false);
        rtmp = getIntent().getBooleanExtra("dev_quick_rtmp", false);
        rtmpPrewarm = getIntent().getBooleanExtra("dev_quick_rtmp_prewarm", false);
        liveActivity = getIntent().getBooleanExtra("dev_quick_live_activity", false);
        singleTopRelaunch = getIntent().getBooleanExtra("dev_quick_single_top_relaunch", false);
        flvUrl = getIntent().getStringExtra("dev_quick_flv_url");
        tsUrl = getIntent().getStringExtra("dev_quick_ts_url");
        udpUrl = getIntent().getStringExtra("dev_quick_udp_url");
        rtmpUrl = getIntent().getStringExtra("dev_quick_rtmp_url");
        secondLaunchPathMode = getIntent().getStringExtra("dev_quick_second_launch_path_mode");
        secondLaunchToken = getIntent().getStringExtra("dev_quick_second_launch_token");
        logIntentFlags("readIntentFlags", getIntent());
    }

    /**
     * Only the playback and prewarm switches count. fromVoice, liveActivity and singleTopRelaunch
     * never make this true by themselves.
     */
    public final boolean hasQuickLaunchFlag() {
        return quickMp4 || quickHls || quickDash || quickDashPeer || quickDashSeed || quickDashPlaying ||
                quickFlv || quickTs || quickUdp || udpPrewarm || flvPrewarm || tsPrewarm || rtmp || rtmpPrewarm;
    }

    /**
     * LivePlayActivity is chosen only when a quick flag and liveActivity are both set. In every
     * other case the result is TestLivePlayActivity.
     */
    public final Class<?> resolveTargetActivity() {
        if (hasQuickLaunchFlag() && liveActivity) {
            return LivePlayActivity.class;
        }
        if (hasQuickLaunchFlag()) {
            return TestLivePlayActivity.class;
        }
        return TestLivePlayActivity.class;
    }

    /**
     * Null becomes an empty string and each space becomes an underscore, e.g. "mode a" → "mode_a".
     */
    public final String sanitizeToken(String value) {
        if (value == null) {
            return "";
        }
        return value.replace(' ', '_');
    }

    // 采集生命周期诊断信息
    public final void logLifecycle(String stage, Intent intent) {
        String activityHash = Integer.toHexString(System.identityHashCode(this));
        int taskId = getTaskId();
        boolean isTaskRoot = isTaskRoot();
        boolean isFinishing = isFinishing();
        String intentFlags = Integer.toHexString(intent == null ? 0 : intent.getFlags());
        String component = intent == null || intent.getComponent() == null ? "" : intent.getComponent().flattenToShortString();
        Bundle extras = intent == null ? null : intent.getExtras();
        boolean quickHls = intent == null ? false : intent.getBooleanExtra("dev_quick_hls", false);
        boolean liveActivity = intent == null ? false : intent.getBooleanExtra("dev_quick_live_activity", false);
        boolean singleTopRelaunch = intent == null ? false : intent.getBooleanExtra("dev_quick_single_top_relaunch", false);
        String modePath = sanitizeToken(intent == null ? null : intent.getStringExtra("dev_quick_second_launch_path_mode"));
        String modeToken = sanitizeToken(intent == null ? null : intent.getStringExtra("dev_quick_second_launch_token"));
    }

    // 采集 Intent 诊断信息
    public final void logIntentFlags(String stage, Intent intentObj) {
        String flags = Integer.toHexString(intentObj == null ? 0 : intentObj.getFlags());
        String component = intentObj == null || intentObj.getComponent() == null ? "" : intentObj.getComponent().flattenToShortString();
        String action = intentObj == null || intentObj.getAction() == null ? "" : intentObj.getAction();
        Bundle extras = intentObj == null ? null : intentObj.getExtras();
        String channelNum = this.channelNum;
        String channelName = this.channelName;
        boolean quickHls = intentObj == null ? false : intentObj.getBooleanExtra("dev_quick_hls", false);
        boolean liveActivity = intentObj == null ? false : intentObj.getBooleanExtra("dev_quick_live_activity", false);
        boolean singleTopRelaunch = intentObj == null ? false : intentObj.getBooleanExtra("dev_quick_single_top_relaunch", false);
        String modePath = sanitizeToken(intentObj == null ? null : intentObj.getStringExtra("dev_quick_second_launch_path_mode"));
        String modeToken = sanitizeToken(intentObj == null ? null : intentObj.getStringExtra("dev_quick_second_launch_token"));
    }

    public final void launchPlayer() {
        // Nothing happens until ready is set, whether by skipSplash, a quick launch, onNewIntent,
        // or either loader callback, nothing once a launch without quick flags has dispatched, and
        // nothing once the splash is closed (Back, or an exit command).
        if (!ready || navigated || isFinishing()) {
            return;
        }
        // 至少保底展示 3 秒加载界面，避免一闪而过
        boolean hasQuickLaunch = hasQuickLaunchFlag();
        // Quick launches skip the wait and never set navigated. After finish(), isFinishing() is
        // what blocks a second dispatch.
        if (!hasQuickLaunch) {
            long elapsed = System.currentTimeMillis() - startTime;
            // Waits for both the 3-second minimum and sourcesReady. The ticker sets sourcesReady
            // at the latest once 6 s have passed since createdAt, so the wait ends once that
            // holds.
            if (elapsed < 3000L || !sourcesReady) {
                long remaining = 3000L - elapsed;
                // Polls again at the exact remaining time when it is under 500 ms, and every 500
                // ms otherwise. Example: elapsed 2700 gives delay 300; elapsed 1000 gives 500;
                // elapsed 3200 with sources not ready gives a negative remaining, so 500.
                long delay = (remaining > 0L && remaining <= 500L) ? remaining : 500L;
                // Each retry is a fresh main-thread post. Several callers (loader callback, Enter
                // key) can run separate poll chains, and navigated lets only the first one
                // dispatch.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        launchPlayer();
                    }
                }, delay);
                return;
            }
            // Once navigated is set, later calls (other poll chains, Enter) return at the top.
            navigated = true;
        }

        Class<?> targetActivity = resolveTargetActivity();
        String modePath = sanitizeToken(secondLaunchPathMode);
        String modeToken = sanitizeToken(secondLaunchToken);

        Intent intentObj = new Intent(this, targetActivity);
        // String extras are copied only when non-empty, so the target sees them as absent rather
        // than empty.
        if (!TextUtils.isEmpty(channelNum)) {
            intentObj.putExtra("channel_num", channelNum);
        }
        if (!TextUtils.isEmpty(channelName)) {
            intentObj.putExtra("channel_name", channelName);
        }
        if (!TextUtils.isEmpty(channelId)) {
            intentObj.putExtra("channel_id", channelId);
        }
        // Boolean extras are always written, so the target receives an explicit false for each
        // switch that is off.
        intentObj.putExtra("from_voice", fromVoice);
        intentObj.putExtra("dev_quick_mp4", quickMp4);
        intentObj.putExtra("dev_quick_hls", quickHls);
        intentObj.putExtra("dev_quick_dash", quickDash);
        intentObj.putExtra("dev_quick_dash_peer", quickDashPeer);
        intentObj.putExtra("dev_quick_dash_seed", quickDashSeed);
        intentObj.putExtra("dev_quick_dash_playing", quickDashPlaying);
        if (!TextUtils.isEmpty(quickDashUrl)) {
            intentObj.putExtra("dev_quick_dash_url", quickDashUrl);
        }
        intentObj.putExtra("dev_quick_flv", quickFlv);
        intentObj.putExtra("dev_quick_ts", quickTs);
        intentObj.putExtra("dev_quick_udp", quickUdp);
        intentObj.putExtra("dev_quick_udp_prewarm", udpPrewarm);
        intentObj.putExtra("dev_quick_flv_prewarm", flvPrewarm);
        intentObj.putExtra("dev_quick_ts_prewarm", tsPrewarm);
        intentObj.putExtra("dev_quick_rtmp", rtmp);
        intentObj.putExtra("dev_quick_rtmp_prewarm", rtmpPrewarm);
        intentObj.putExtra("dev_quick_live_activity", liveActivity);
        intentObj.putExtra("dev_quick_single_top_relaunch", singleTopRelaunch);
        if (!TextUtils.isEmpty(flvUrl)) {
            intentObj.putExtra("dev_quick_flv_url", flvUrl);
        }
        if (!TextUtils.isEmpty(tsUrl)) {
            intentObj.putExtra("dev_quick_ts_url", tsUrl);
        }
        if (!TextUtils.isEmpty(udpUrl)) {
            intentObj.putExtra("dev_quick_udp_url", udpUrl);
        }
        if (!TextUtils.isEmpty(rtmpUrl)) {
            intentObj.putExtra("dev_quick_rtmp_url", rtmpUrl);
        }
        // client_test_url is read from the current intent at dispatch time instead of from a
        // cached field.
        String clientTestUrl = getIntent().getStringExtra("client_test_url");
        if (!TextUtils.isEmpty(clientTestUrl)) {
            intentObj.putExtra("client_test_url", clientTestUrl);
        }
        if (!TextUtils.isEmpty(secondLaunchPathMode)) {
            intentObj.putExtra("dev_quick_second_launch_path_mode", secondLaunchPathMode);
        }
        if (!TextUtils.isEmpty(secondLaunchToken)) {
            intentObj.putExtra("dev_quick_second_launch_token", secondLaunchToken);
        }
        if (singleTopRelaunch) {
            // On KitKat (API 19) and below only CLEAR_TOP is added. Newer versions also add
            // SINGLE_TOP.
            int launchFlags = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                    ? Intent.FLAG_ACTIVITY_CLEAR_TOP
                    : (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentObj.addFlags(launchFlags);
            String launchMode = sanitizeToken(secondLaunchPathMode);
            String launchToken = sanitizeToken(secondLaunchToken);
            String modeHint = "clearTop=" + ((launchFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
                    + ",singleTop=" + ((launchFlags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
            String flags = Integer.toHexString(intentObj.getFlags());
        }
        logIntentFlags("startLive_dispatch", intentObj);
        // The splash finishes right after starting the target. From then on isFinishing() makes
        // every later launchPlayer call return at once.
        startActivity(intentObj);
        finish();
    }

    @Override
    public void onNewIntent(Intent intentObj) {
        logLifecycle("onNewIntent_beforeSuper", intentObj);
        super.onNewIntent(intentObj);
        setIntent(intentObj);
        readIntentExtras();
        logLifecycle("onNewIntent_afterSetIntent", intentObj);
        logIntentFlags("onNewIntent", intentObj);
        if (hasQuickLaunchFlag()) {
            Class<?> targetActivity = resolveTargetActivity();
            String modePath = sanitizeToken(secondLaunchPathMode);
            String modeToken = sanitizeToken(secondLaunchToken);
            // Forces readiness so that launchPlayer dispatches without waiting for the channel
            // load.
            ready = true;
            launchPlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        logLifecycle("onStart", getIntent());
    }

    @Override
    public void onStop() {
        logLifecycle("onStop", getIntent());
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        logLifecycle("onResume", getIntent());
    }

    @Override
    public void onPause() {
        logLifecycle("onPause", getIntent());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        logLifecycle("onDestroy", getIntent());
        super.onDestroy();
    }

    /**
     * Stores a pending update in the static PendingUpdate fields when the model offers a newer,
     * enabled version with at least one download URL. One URL is picked at random. Example:
     * current version 10, model code 12, switch on, three URLs → index 0 to 2.
     */
    public final void checkApkUpdate(LiveChannelModel.UpdateModel model) {
        int oldVersion = AppUtils.getAppVersionCode();
        // 不一致 && 开关true && 地址不为null
        boolean hasUpdate = model.getCodeNumber() > oldVersion && model.isOnOff()
                && model.getApkUrl() != null && model.getApkUrl().size() > 0;
        // When there is no update, nothing is written to PendingUpdate, so its earlier values stay.
        if (hasUpdate) {
            LogUtils.i("checkApkUpdate====");
            List<String> apkUrl = model.getApkUrl();
            int size = model.getApkUrl().size();
            int position = 0;
            // hasUpdate already requires at least one URL, so random.nextInt gets a positive bound
            // here.
            if (size > 0) {
                Random random = new Random();
                position = random.nextInt(size);
            }
            String url = apkUrl.get(position);
            int versionCode = model.getCodeNumber();
            String content = model.getContent();
            String versionName = model.getVersionName();
            boolean isForceUpdate = model.isForceUpdate();
            PendingUpdate.versionCode = versionCode;
            PendingUpdate.apkUrl = url;
            PendingUpdate.notes = content;
            PendingUpdate.versionName = versionName;
            PendingUpdate.forced = isForceUpdate;
            // pending is written last, after every other PendingUpdate field has been filled.
            PendingUpdate.pending = true;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Enter asks for a launch at once. It still passes through every gate in launchPlayer and
        // may start another poll chain.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            launchPlayer();
        }
        return super.onKeyUp(keyCode, event);
    }
}
