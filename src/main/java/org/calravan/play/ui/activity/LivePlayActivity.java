package org.calravan.play.ui.activity;

import android.content.Intent;

import org.calravan.play.base.BaseActivity;
import org.calravan.play.source.SourceDescriptor;

import xyz.doikki.videoplayer.player.VideoView;

// SKELETON (signatures only): the live-screen work replaces this file.
public class LivePlayActivity extends BaseActivity {

    /** Takes an intent delivered by the quick-relaunch bridge; true when it was applied. */
    public interface IntentHandler {
        boolean handleIntent(Intent intent);
    }

    public int switchGeneration;
    public String currentUrl;
    public String currentSourceType;
    public String currentRoute;
    public String switchInfo;
    public VideoView videoView;

    public static String buildSwitchInfo(LivePlayActivity activity, SourceDescriptor descriptor, String channel) {
        return null;
    }

    public static void applySwitchInfo(LivePlayActivity activity, SourceDescriptor descriptor, String channel, String url, String info) {
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void init() {
    }

    /** Registered as QuickRelaunchBridge.listener (a class cannot implement its own nested interface). */
    public final IntentHandler intentHandler = intent -> false;

    public void logPlaybackEvent(String event, String url) {
    }

    public void updatePlaybackState(String state) {
    }

    public void scheduleWatchdog(String reason, long delayMs) {
    }
}
