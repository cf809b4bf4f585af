package org.calravan.play.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.base.PublishedChannelList;
import androidx.base.QuickRelaunchBridge;

import com.orhanobut.hawk.Hawk;

import org.calravan.play.R;
import org.calravan.play.base.BaseActivity;
import org.calravan.play.bean.LiveChannelModel;
import org.calravan.play.bean.LivePlayerManager;
import org.calravan.play.player.controller.LiveController;
import org.calravan.play.source.ChannelListCache;
import org.calravan.play.source.SourceDescriptor;
import org.calravan.play.source.SourceHealthLedger;
import org.calravan.play.source.SourceLoadResult;
import org.calravan.play.source.SourceMode;
import org.calravan.play.source.SourceParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * The live screen: plays the channel list the loader published in DKPlayer's VideoView, and switches
 * channels on the remote's keys, on LiveService's broadcasts and on intents from the quick-relaunch
 * bridge. A stream a quick launch names is played instead of a channel. A stream that stops
 * progressing gives way to the channel's next stream.
 */
public class LivePlayActivity extends BaseActivity {

    /** Takes an intent delivered by the quick-relaunch bridge; true when it was applied. */
    public interface IntentHandler {
        boolean handleIntent(Intent intent);
    }

    private static final String TAG = "LivePlay";
    /** The watchdog looks at the player this often. */
    static final long WATCHDOG_INTERVAL_MS = 2000L;
    /** Checks without progress a stream gets (to start, or to recover from a stall) before it is left. */
    private static final int WATCHDOG_MAX_MISSES = 4;
    /** How often an empty screen looks again for a published channel list. */
    private static final long LIST_RETRY_MS = 1000L;
    /** Stream kinds whose dev_quick_<kind>_url a quick launch forwards, in the order they are looked at. */
    private static final String[] QUICK_KINDS = {"dash", "flv", "ts", "udp", "rtmp"};

    public int switchGeneration;
    public String currentUrl;
    public String currentSourceType;
    public String currentRoute;
    public String switchInfo;
    public VideoView videoView;
    public TextView channelNameView;
    public String playbackState;

    /** Channels that have streams, in list order; channel_num counts from 1 in this order. */
    public final List<LiveChannelModel.ItemLiveChannelModel.ChannelItem> channels = new ArrayList<>();
    public int channelIndex = -1;
    /** The streams of what plays: the current channel's, or the one URL a quick launch named. */
    public List<String> streamUrls;
    public int streamIndex;
    public final LivePlayerManager livePlayerManager = new LivePlayerManager();
    /** One worker, so channel switch tasks run in the order they were scheduled. */
    public final ExecutorService switchExecutor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public String watchdogReason;
    public long watchdogPosition;
    public int watchdogMisses;
    /** True once the current stream has progressed, so leaving it later counts as a stall. */
    public boolean streamPlayed;
    public int recordedVideoWidth;

    public static String buildSwitchInfo(LivePlayActivity activity, SourceDescriptor descriptor, String channel) {
        return activity.channelNameView.getText() + " " + activity.currentSourceType + " "
                + activity.currentRoute + " " + (activity.streamIndex + 1) + "/" + activity.streamUrls.size();
    }

    public static void applySwitchInfo(LivePlayActivity activity, SourceDescriptor descriptor, String channel, String url, String info) {
        activity.logPlaybackEvent("channel_switch " + info, url);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_live_play;
    }

    @Override
    public void init() {
        setupWindow();
        videoView = findViewById(R.id.mLiveView);
        channelNameView = findViewById(R.id.mChannelName);
        livePlayerManager.init(videoView);
        LiveController controller = new LiveController(this);
        controller.setListener(controllerListener);
        controller.setCanChangePosition(false);
        controller.setEnableInNormal(true);
        controller.setGestureEnabled(false);
        controller.setDoubleTapTogglePlayEnabled(false);
        videoView.setVideoController(controller);
        videoView.setProgressManager(null);

        IntentFilter filter = new IntentFilter();
        filter.addAction("play_live_action");
        filter.addAction("play_live_next_action");
        filter.addAction("play_live_pre_action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(liveReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(liveReceiver, filter);
        }
        TestLivePlayActivity.isActive = true;

        loadChannelList();
        String quickUrl = quickLaunchUrl(getIntent());
        if (quickUrl != null) {
            playUrl(quickUrl);
        }
        if (channels.isEmpty()) {
            handler.postDelayed(listRetryTask, LIST_RETRY_MS);
        } else if (streamUrls == null) {
            playStartChannel();
        }
    }

    /** Plays an intent the bridge delivers as onNewIntent would; false once the screen is closing. */
    public final IntentHandler intentHandler = intent -> {
        if (isFinishing() || isDestroyed()) {
            return false;
        }
        onNewIntent(intent);
        return true;
    };

    public final LiveController.Listener controllerListener = playState -> {
        if (playState == VideoView.STATE_PLAYING) {
            updatePlaybackState("playing");
        } else if (playState == VideoView.STATE_ERROR) {
            updatePlaybackState("error");
            scheduleWatchdog("player_error", 0L);
        }
    };

    public final BroadcastReceiver liveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("play_live_action".equals(intent.getAction())) {
                playIntentChannel(intent);
            } else if ("play_live_next_action".equals(intent.getAction())) {
                playChannel(channelIndex + 1);
            } else if ("play_live_pre_action".equals(intent.getAction())) {
                playChannel(channelIndex - 1);
            }
        }
    };

    public final Runnable watchdogTask = this::checkPlayback;

    /** Waits for the loader to publish a list while the screen has none; a quick launch's stream keeps playing. */
    public final Runnable listRetryTask = new Runnable() {
        @Override
        public void run() {
            loadChannelList();
            if (channels.isEmpty()) {
                handler.postDelayed(this, LIST_RETRY_MS);
            } else if (streamUrls == null) {
                playStartChannel();
            }
        }
    };

    /** Reads the channel list into channels, keeping the channels that have streams. */
    public void loadChannelList() {
        channels.clear();
        channels.addAll(channelsWithStreams(channelListJson()));
    }

    /** The channel list the loader published (PublishedChannelList.json), else the one it cached; null when there is none. */
    public static String channelListJson() {
        return TextUtils.isEmpty(PublishedChannelList.json) ? ChannelListCache.readCache() : PublishedChannelList.json;
    }

    /**
     * The channels of a channel list (JSON) that have streams, in list order: channel_num counts
     * from 1 in this order. Empty when the list does not parse.
     */
    public static List<LiveChannelModel.ItemLiveChannelModel.ChannelItem> channelsWithStreams(String json) {
        List<LiveChannelModel.ItemLiveChannelModel.ChannelItem> out = new ArrayList<>();
        SourceLoadResult result = SourceParser.parseResult(json, SourceMode.LOCAL, "channel_list", "live");
        if (!result.success) {
            return out;
        }
        for (LiveChannelModel.ItemLiveChannelModel group : result.liveChannelModel.getChannels()) {
            if (group.getChannels() == null) {
                continue;
            }
            for (LiveChannelModel.ItemLiveChannelModel.ChannelItem channel : group.getChannels()) {
                if (channel.getStream_urls() != null && !channel.getStream_urls().isEmpty()) {
                    out.add(channel);
                }
            }
        }
        return out;
    }

    /** The channel the launch extras name, else the one played last, else the first. */
    public void playStartChannel() {
        int index = findChannel(getIntent());
        if (index < 0) {
            index = findChannelByName(Hawk.get("last_live_channel_name", ""));
        }
        playChannel(Math.max(index, 0));
    }

    /**
     * Index of the channel the extras name by channel_id, channel_name or channel_num (counting from
     * 1; SplashActivity forwards it as a String, LiveService broadcasts an int), or -1.
     */
    public int findChannel(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return -1;
        }
        String id = extras.getString("channel_id");
        if (!TextUtils.isEmpty(id)) {
            for (int i = 0; i < channels.size(); i++) {
                if (id.equals(channels.get(i).getChannelId())) {
                    return i;
                }
            }
        }
        int index = findChannelByName(extras.getString("channel_name"));
        if (index >= 0) {
            return index;
        }
        Object number = extras.get("channel_num");
        int num = -1;
        if (number instanceof Integer) {
            num = (Integer) number;
        } else if (number instanceof String) {
            try {
                num = Integer.parseInt(((String) number).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return num >= 1 && num <= channels.size() ? num - 1 : -1;
    }

    /**
     * The stream a quick launch names: dev_quick_<kind>_url when dev_quick_<kind> or a variant of it
     * (such as dev_quick_<kind>_prewarm) is true, else client_test_url; null when there is none.
     */
    public static String quickLaunchUrl(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return null;
        }
        for (String kind : QUICK_KINDS) {
            String url = extras.getString("dev_quick_" + kind + "_url");
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            for (String key : extras.keySet()) {
                if ((key.equals("dev_quick_" + kind) || key.startsWith("dev_quick_" + kind + "_"))
                        && Boolean.TRUE.equals(extras.get(key))) {
                    return url;
                }
            }
        }
        String url = extras.getString("client_test_url");
        return TextUtils.isEmpty(url) ? null : url;
    }

    public int findChannelByName(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (int i = 0; i < channels.size(); i++) {
                if (name.equalsIgnoreCase(channels.get(i).getName())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Plays the channel the intent names; a channel not in the list leaves the current one playing. */
    public boolean playIntentChannel(Intent intent) {
        int index = findChannel(intent);
        if (index < 0) {
            logPlaybackEvent("channel_not_found", currentUrl);
            return false;
        }
        playChannel(index);
        return true;
    }

    /** Plays a channel from its first stream; the index wraps at either end of the list. */
    public void playChannel(int index) {
        if (channels.isEmpty()) {
            return;
        }
        channelIndex = (index % channels.size() + channels.size()) % channels.size();
        String name = channels.get(channelIndex).getName();
        channelNameView.setText(name);
        Hawk.put("last_live_channel_name", name);
        livePlayerManager.getLiveChannelPlayer(videoView, name);
        streamUrls = channels.get(channelIndex).getStream_urls();
        playStream(0);
    }

    /** Plays a stream that is not a list channel; keys and channel commands move on from the last channel. */
    public void playUrl(String url) {
        channelNameView.setText(url);
        livePlayerManager.getLiveChannelPlayer(videoView, url);
        streamUrls = Collections.singletonList(url);
        playStream(0);
    }

    /**
     * Switches to one of streamUrls (wrapping after the last). The player is released
     * first, since DKPlayer's start() ignores a new URL while it plays; the route is planned on the
     * worker, and ChannelSwitchUiUpdate plays it unless a newer switch has started.
     */
    public void playStream(int index) {
        streamIndex = index % streamUrls.size();
        switchGeneration++;
        handler.removeCallbacks(watchdogTask);
        watchdogMisses = 0;
        streamPlayed = false;
        recordedVideoWidth = 0;
        videoView.release();
        switchExecutor.execute(new ChannelSwitchTask(this, streamUrls.get(streamIndex), switchGeneration));
    }

    public void logPlaybackEvent(String event, String url) {
        Log.i(TAG, event + " url=" + url);
    }

    public void updatePlaybackState(String state) {
        playbackState = state;
        logPlaybackEvent("state_" + state, currentUrl);
    }

    /** Checks after delayMs that playback has progressed since now; a newer call replaces a pending check. */
    public void scheduleWatchdog(String reason, long delayMs) {
        watchdogReason = reason;
        watchdogPosition = videoView.getCurrentPosition();
        handler.removeCallbacks(watchdogTask);
        handler.postDelayed(watchdogTask, delayMs);
    }

    /**
     * Progress re-arms the watchdog and stores the video width the stream shows; a stream's first
     * progress is recorded in the ledger as a good play. A stream that has
     * not progressed for WATCHDOG_MAX_MISSES checks, or has failed, is marked degraded in the ledger
     * (and stalled, if it had played) and the channel's next stream is played.
     */
    public void checkPlayback() {
        int state = videoView.getCurrentPlayState();
        if ((state == VideoView.STATE_PLAYING || state == VideoView.STATE_BUFFERED)
                && videoView.getCurrentPosition() > watchdogPosition) {
            if (!streamPlayed) {
                SourceHealthLedger.getInstance().record(currentUrl, true, 0.0, -1L, SourceHealthLedger.ORIGIN_PLAYBACK);
            }
            streamPlayed = true;
            watchdogMisses = 0;
            int width = videoView.getVideoSize()[0];
            if (width > 0 && width != recordedVideoWidth) {
                recordedVideoWidth = width;
                Hawk.put("src_res_w_" + SourceHealthLedger.normalizeKey(currentUrl), width);
            }
            scheduleWatchdog("progress", WATCHDOG_INTERVAL_MS);
            return;
        }
        if (state != VideoView.STATE_ERROR && ++watchdogMisses < WATCHDOG_MAX_MISSES) {
            scheduleWatchdog(watchdogReason, WATCHDOG_INTERVAL_MS);
            return;
        }
        logPlaybackEvent("stall_" + watchdogReason, currentUrl);
        if (streamPlayed) {
            SourceHealthLedger.getInstance().recordPlaybackStall(currentUrl);
        }
        SourceHealthLedger.getInstance().recordPlaybackDegrade(currentUrl);
        playStream(streamIndex + 1);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!channels.isEmpty() && event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP) {
                playChannel(channelIndex - 1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                playChannel(channelIndex + 1);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String quickUrl = quickLaunchUrl(intent);
        if (quickUrl != null) {
            playUrl(quickUrl);
        } else {
            playIntentChannel(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent pending;
        synchronized (QuickRelaunchBridge.class) {
            QuickRelaunchBridge.listener = intentHandler;
            pending = QuickRelaunchBridge.pendingIntent;
            QuickRelaunchBridge.pendingIntent = null;
        }
        if (currentUrl != null) {
            videoView.resume();
            scheduleWatchdog("resume", WATCHDOG_INTERVAL_MS);
        }
        if (pending != null) {
            intentHandler.handleIntent(pending);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(watchdogTask);
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        synchronized (QuickRelaunchBridge.class) {
            if (QuickRelaunchBridge.listener == intentHandler) {
                QuickRelaunchBridge.listener = null;
            }
        }
        TestLivePlayActivity.isActive = false;
        unregisterReceiver(liveReceiver);
        handler.removeCallbacksAndMessages(null);
        // Results of switches still on the worker are dropped.
        switchGeneration++;
        switchExecutor.shutdownNow();
        videoView.release();
        super.onDestroy();
    }
}
