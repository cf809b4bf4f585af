/*
 * Base service for voice control. It takes notify intents from a voice assistant, counts and logs
 * them in VoiceStats, and dispatches each recognised command to an abstract method that a subclass
 * implements. On API 26 and later, each command runs briefly in the foreground: the notification
 * is added before dispatch and removed after it. uploadChannels is a static helper that sends the
 * channel list to the same assistant.
 */
package org.calravan.play.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.base.VoiceStats;

import com.iflytek.xiri.video.channel.ChannelItem;

import java.util.ArrayList;

import org.calravan.play.R;
import org.calravan.play.ui.activity.TestLivePlayActivity;

public abstract class AppService extends Service {
    public abstract void handleInit();

    public abstract void changeChannelByName(String channelName);

    public abstract void changeChannelByNumber(int number);

    public abstract void nextChannel();

    public abstract void prevChannel();

    public abstract void openLive();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    /**
     * Uploads the channel list to the iFlytek Xiri voice service and records the upload count.
     */
    public static void uploadChannels(Context context, ArrayList<ChannelItem> list) {
        if (context == null) return;
        try {
            Intent intent = new Intent("com.iflytek.xiri2.app.CALL");
            intent.putExtra("_action", "UPLOAD");
            intent.putExtra("_type", "tv_live");
            // The list travels as an intent extra alongside this app's package name, and
            // setPackage routes the start request only to the assistant's package.
            intent.putExtra("channellist", list);
            intent.putExtra("packagename", context.getPackageName());
            intent.setPackage("com.iflytek.xiri");
            context.startService(intent);
            // The stored count is replaced rather than added to, so it reflects the last list
            // sent.
            VoiceStats.uploadedChannelCount.set(list.size());
            VoiceStats.log("upload n=" + list.size() + " ok=Y");
        } catch (Throwable t) {
            VoiceStats.log("upload ok=N err=" + t);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On API 26+ a service started with startForegroundService must call startForeground soon
        // after. Doing it first covers that case, and a failure is only logged while the command
        // still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) {
                    // Recreating the same channel id on later commands does not add a second
                    // channel.
                    NotificationChannel nc = new NotificationChannel("voice_xiri", "语音服务", NotificationManager.IMPORTANCE_MIN);
                    nm.createNotificationChannel(nc);
                }
                Notification notification = new Notification.Builder(this, "voice_xiri")
                        .setContentTitle("语音服务运行中")
                        .setSmallIcon(R.drawable.luanch)
                        .build();
                startForeground(1001, notification);
            } catch (Throwable t) {
                VoiceStats.log("startForeground_err err=" + t);
            }
        }

        try {
            if (intent != null && "com.iflytek.xiri2.app.NOTIFY".equals(intent.getAction())) {
                VoiceStats.init(getApplicationContext());
                String action = intent.getStringExtra("_action");
                String command = intent.getStringExtra("_command");
                VoiceStats.notifyCount.incrementAndGet();
                if (VoiceStats.verbose) {
                    VoiceStats.log("notify action=" + VoiceStats.safe(action) + " cmd=" + VoiceStats.safe(command)
                            + " name=" + VoiceStats.safe(intent.getStringExtra("channelname"))
                            + " num=" + intent.getIntExtra("channelnumber", -1)
                            + " isLive=" + (TestLivePlayActivity.isActive ? "Y" : "N"));
                }
                // INIT counts only when the command is empty, and every other action needs the
                // _tv_live command. Unmatched pairs are counted as notifies and then ignored.
                if (TextUtils.isEmpty(command) && "INIT".equals(action)) {
                    VoiceStats.initCount.incrementAndGet();
                    handleInit();
                } else if ("_tv_live".equals(command)) {
                    if ("CHANGECHANNELBYNAME".equals(action)) {
                        VoiceStats.byNameCount.incrementAndGet();
                        changeChannelByName(intent.getStringExtra("channelname"));
                    } else if ("CHANGECHANNELBYNUMBER".equals(action)) {
                        VoiceStats.byNumberCount.incrementAndGet();
                        // A missing channelnumber extra reaches the subclass as -1, so
                        // implementations must handle that value.
                        changeChannelByNumber(intent.getIntExtra("channelnumber", -1));
                    } else if ("OPEN".equals(action)) {
                        VoiceStats.openCount.incrementAndGet();
                        openLive();
                    } else if ("NEXTCHANNEL".equals(action)) {
                        VoiceStats.nextCount.incrementAndGet();
                        nextChannel();
                    } else if ("PREVCHANNEL".equals(action)) {
                        VoiceStats.prevCount.incrementAndGet();
                        prevChannel();
                    }
                }
                VoiceStats.flushSummary();
            }
        } catch (Throwable t) {
            VoiceStats.log("notify_handle_err err=" + t);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // stopForeground(true) also removes the notification, so it is visible only while
                // a command is being handled.
                stopForeground(true);
            } catch (Throwable ignored) {}
        }
        // With START_NOT_STICKY, if the process is killed the system does not recreate the service
        // until a new intent arrives.
        return START_NOT_STICKY;
    }
}
