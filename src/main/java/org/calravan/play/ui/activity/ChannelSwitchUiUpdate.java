/*
 * Applies a finished channel switch on the UI thread, but only if its task's generation still
 * equals the activity's current one. It records the URL, source type and route on the activity,
 * builds and applies switch info, then starts playback and arms a watchdog.
 */
package org.calravan.play.ui.activity;

import androidx.base.DebugOverlay;

import org.calravan.play.source.SourceDescriptor;
import org.calravan.play.source.SourceType;

public class ChannelSwitchUiUpdate implements Runnable {
        public final ChannelSwitchTask task;
        public final SourceDescriptor descriptor;
        public final String url;

        public ChannelSwitchUiUpdate(ChannelSwitchTask task, SourceDescriptor descriptor, String url) {
            this.task = task;
            this.descriptor = descriptor;
            this.url = url;
        }

        @Override
        public void run() {
            // A newer channel switch has started; drop this result.
            if (task.generation != task.activity.switchGeneration) {
                return;
            }
            DebugOverlay.INSTANCE.setSource(descriptor);
            task.activity.currentUrl = url;
            SourceType sourceType = descriptor.sourceType;
            // A null source type or route becomes an empty string, so these activity fields are
            // never null after a switch.
            task.activity.currentSourceType = sourceType == null ? "" : sourceType.name();
            task.activity.currentRoute = descriptor.route == null ? "" : descriptor.route;
            // switchInfo is stored first because applySwitchInfo takes the stored value as an
            // argument.
            task.activity.switchInfo = LivePlayActivity.buildSwitchInfo(task.activity, descriptor, task.channel);
            LivePlayActivity.applySwitchInfo(task.activity, descriptor, task.channel, url, task.activity.switchInfo);
            task.activity.logPlaybackEvent("channel_switch_start", url);
            // The URL must be set before start(), or the view would start whatever it held before.
            task.activity.videoView.setUrl(url);
            task.activity.videoView.start();
            task.activity.updatePlaybackState("start");
            // The watchdog is armed only after playback has started, with the activity's
            // WATCHDOG_INTERVAL_MS.
            task.activity.scheduleWatchdog("channel_switch_start", LivePlayActivity.WATCHDOG_INTERVAL_MS);
        }
    }
