/*
 * Resolves a channel's source descriptor and playback URL, asks the relay to prepare the
 * descriptor's URL, then hands the results to the UI thread as a ChannelSwitchUiUpdate. The
 * generation captured at construction travels with it so the UI step can drop stale switches.
 */
package org.calravan.play.ui.activity;

import androidx.base.PlaybackRelay;

import org.calravan.play.source.PlaybackRoutePlanner;
import org.calravan.play.source.SourceDescriptor;

public class ChannelSwitchTask implements Runnable {
        public final LivePlayActivity activity;
        public final String channel;
        /**
         * Snapshot of the activity's switch counter when this task was created;
         * ChannelSwitchUiUpdate compares it with activity.switchGeneration.
         */
        public final int generation;

        public ChannelSwitchTask(LivePlayActivity activity, String channel, int generation) {
            this.activity = activity;
            this.channel = channel;
            this.generation = generation;
        }

        @Override
        public void run() {
            SourceDescriptor descriptor = PlaybackRoutePlanner.getInstance().planRoute(channel);
            String resolvedUrl = PlaybackRelay.getInstance().playbackUrl(channel, descriptor);
            PlaybackRelay.getInstance().prepare(descriptor.resolvedUrl);
            // All activity and video view changes happen in the posted update, on the main thread.
            activity.runOnUiThread(new ChannelSwitchUiUpdate(this, descriptor, resolvedUrl));
        }
    }
