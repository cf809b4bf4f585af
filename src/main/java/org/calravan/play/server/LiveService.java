/*
 * Routes channel commands to the live player. Each static helper checks
 * TestLivePlayActivity.isActive. While the live screen is up, it sends a broadcast
 * (play_live_action with extras, or the next/previous actions). Otherwise it starts SplashActivity
 * in a new task with the same action and extras, except next and previous, which then do nothing.
 * The service runs in the foreground from onCreate on API 26+ and feeds intent actions to these
 * helpers. exitApp finishes the activities recorded in ActivityStack.
 */
package org.calravan.play.server;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.base.ActivityStack;
import androidx.base.ChannelAliases;
import androidx.base.TextBuilder;
import androidx.base.VoiceStats;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Stack;

import org.calravan.play.R;
import org.calravan.play.ui.activity.SplashActivity;
import org.calravan.play.ui.activity.TestLivePlayActivity;

public class LiveService extends Service {
    public LiveService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // This is a start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Any failure here is printed, and the service carries on without foreground status.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (manager != null) {
                    NotificationChannel ch = new NotificationChannel("my_channel_01", "换台服务", NotificationManager.IMPORTANCE_MIN);
                    manager.createNotificationChannel(ch);
                }
                Notification notification = new Notification.Builder(this, "my_channel_01")
                        .setContentTitle("Foreground Service")
                        .setContentText("Service is running")
                        .setSmallIcon(R.drawable.luanch)
                        .build();
                // Notification id 1 stays up for the service's lifetime, since nothing in this
                // class stops the foreground state.
                startForeground(1, notification);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null){
            // A null intent arrives here when the system recreates the service. Super's default
            // return value, START_STICKY for current targets, allows that restart.
            return super.onStartCommand(null, flags, startId);
        }
        String action = intent.getAction();
        if(TextUtils.isEmpty(action)){
            return super.onStartCommand(intent, flags, startId);
        }
        // All Throwables from the helpers are swallowed, so a bad command cannot crash the
        // service.
        try {
            if(action.equals("org.zennovik.tv.action.CHANGE_CHANNEL_PRE")){
                prevChannel(getApplicationContext());
            }else if(action.equals("org.zennovik.tv.action.CHANGE_CHANNEL_NEXT")){
                nextChannel(getApplicationContext());
            }else if(action.equals("org.zennovik.tv.action.CHANGE_CHANNEL_BY_ID")){
                playChannelById(getApplicationContext(), intent.getStringExtra("channel_id"));
            }else if(action.equals("org.zennovik.tv.action.CHANGE_CHANNEL_BY_NUM")){
                playChannelByNumber(getApplicationContext(), intent.getStringExtra("channel_num"));
            }else if(action.equals("org.zennovik.tv.action.CHANGE_CHANNEL_BY_NAME")){
                String name = intent.getStringExtra("channel_name");
                // Names may arrive percent-encoded
                if (name != null && name.indexOf('%') >= 0) {
                    // A malformed escape such as "%zz" or a trailing "%" throws
                    // IllegalArgumentException; the name is then looked up as it came.
                    try { name = URLDecoder.decode(name, "UTF-8"); } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {}
                }
                // For example, "Movie%201+HD" decodes to "Movie 1 HD", because URLDecoder also
                // turns '+' into a space. A name with no '%' keeps any '+' as it is.
                playChannelByName(getApplicationContext(), name);
            }else if(action.equals("org.zennovik.tv.action.EXIT_APP")){
                exitApp();
            }
        } catch (Throwable e){
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 根据id播放直播频道
     *
     * @param id 频道id
     */
    public static void playChannelById(Context context, String id) {
        if (context == null || TextUtils.isEmpty(id)) {
            return;
        }
        // One intent serves both routes: it is sent as a broadcast while the live screen is
        // active. Otherwise its class is set to SplashActivity and it becomes an activity launch
        // that still carries the play_live_action action and the from_voice flag.
        Intent intent = new Intent("play_live_action");
        intent.putExtra("from_voice",true);
        // No VoiceStats counter changes on this path, unlike the name and number helpers.
        if (TestLivePlayActivity.isActive) {
            intent.putExtra("channel_id", id);
            context.sendBroadcast(intent);
        } else {
            intent.putExtra("channel_id", id);
            intent.setClass(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }


    /**
     * 根据名字播放直播频道
     *
     * @param name 频道名称
     * @return 实际播放的频道名称，为 null 表示未播（名称为空或被判定为海外频道）。
     */
    public static String playChannelByName(Context context, String name) {
        if (context == null) {
            return null;
        }
        String resolved;
        // Null or blank names, and names matching an oversea pattern, end as null, are counted in
        // dropCount and return null. Other names are trimmed, so "  Sports  " becomes "Sports",
        // and then looked up by normalized key.
        if (name != null) {
            resolved = name.trim();
            if (resolved.length() != 0) {
                if (!ChannelAliases.overseaNamePattern.matcher(resolved).find()
                        && !ChannelAliases.overseaKeywordPattern.matcher(resolved).find()) {
                    // 别名归一化
                    ChannelAliases.load(context.getApplicationContext());
                    HashMap<String, String> loadedAliases = ChannelAliases.aliases;
                    if (loadedAliases == null) {
                        VoiceStats.missCount.incrementAndGet();
                    } else {
                        String mapped = loadedAliases.get(ChannelAliases.normalizeKey(resolved));
                        if (mapped != null) {
                            // The hit is exact when the mapped name normalizes to the same key as
                            // the input, and alias otherwise; either way the mapped name replaces
                            // the input.
                            boolean exact = ChannelAliases.normalizeKey(mapped).equals(ChannelAliases.normalizeKey(resolved));
                            if (exact) {
                                VoiceStats.exactHitCount.incrementAndGet();
                            } else {
                                VoiceStats.aliasHitCount.incrementAndGet();
                            }
                            VoiceStats.log(TextBuilder.builder("normalize in=").append(VoiceStats.safe(resolved))
                                    .append(" out=").append(VoiceStats.safe(mapped))
                                    .append(" hit=").append(exact ? "exact" : "alias").toString());
                            resolved = mapped;
                        } else {
                            // Unknown names are counted as misses but are still dispatched under
                            // the trimmed input.
                            VoiceStats.missCount.incrementAndGet();
                            VoiceStats.log("normalize in=" + VoiceStats.safe(resolved) + " out=" + VoiceStats.safe(resolved) + " hit=none");
                        }
                    }
                } else {
                    VoiceStats.overseaCount.incrementAndGet();
                    VoiceStats.log("oversea name=" + VoiceStats.safe(resolved));
                    resolved = null;
                }
            } else {
                resolved = null;
            }
        } else {
            resolved = null;
        }
        if (resolved == null) {
            VoiceStats.dropCount.incrementAndGet();
            return null;
        }
        // Both branches put the same extras and count one dispatch; only the delivery route
        // differs.
        boolean isLiveActivity = TestLivePlayActivity.isActive;
        Intent intent = new Intent("play_live_action");
        if (isLiveActivity) {
            intent.putExtra("channel_name", resolved);
            intent.putExtra("from_voice",true);
            context.sendBroadcast(intent);
            VoiceStats.dispatchCount.incrementAndGet();
            return resolved;
        } else {
            intent.putExtra("channel_name", resolved);
            intent.putExtra("from_voice",true);
            intent.setClass(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            VoiceStats.dispatchCount.incrementAndGet();
            return resolved;
        }
    }


    /**
     * 根据num播放直播频道
     *
     * @param num 频道号（最多 4 位数字）
     */
    public static void playChannelByNumber(Context context, String num) {
        // Only one to four digits pass, so parseInt below cannot overflow. For example, "0123"
        // becomes 123, while "12345", "" or "1a" are dropped without counting.
        if (TextUtils.isEmpty(num) || !TextUtils.isDigitsOnly(num) || num.length() > 4) {
            return;
        }
        Intent intent = new Intent("play_live_action");
        intent.putExtra("from_voice",true);
        if (TestLivePlayActivity.isActive) {
            intent.putExtra("channel_num", Integer.parseInt(num));
            context.sendBroadcast(intent);
            VoiceStats.dispatchCount.incrementAndGet();
        } else {
            intent.putExtra("channel_num", Integer.parseInt(num));
            intent.setClass(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            VoiceStats.dispatchCount.incrementAndGet();
        }
    }

    /**
     * 切换到下一个频道
     */
    public static void nextChannel(Context context) {
        if (null == context) {
            return;
        }
        // When the live screen is inactive there is no launch fallback, and the request is
        // silently dropped.
        if (TestLivePlayActivity.isActive) {
            context.sendBroadcast(new Intent("play_live_next_action"));
        }
    }

    /**
     * 切换到上一个频道
     */
    public static void prevChannel(Context context) {
        if (null == context) {
            return;
        }
        if (TestLivePlayActivity.isActive) {
            context.sendBroadcast(new Intent("play_live_pre_action"));
        }
    }

    public static void exitApp(){
        try {
            Stack<Activity> activities = ActivityStack.activities;
            if (activities == null || activities.size() <= 0) {
                return;
            }
            // The size is read once, and each non-null activity that is not already finishing gets
            // finish(). The stack is cleared afterwards, and any Throwable ends the sweep quietly.
            int size = ActivityStack.activities.size();
            for (int i = 0; i < size; i++) {
                Activity activity = ActivityStack.activities.get(i);
                if (ActivityStack.activities.get(i) != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
            ActivityStack.activities.clear();
        }catch (Throwable ignored){
        }
    }
}
