/*
 * Turns player state codes into updates on the quick-play activity's fields. Once per flag,
 * PLAYING logs the delay since mPlaybackStartedAt. BUFFERED counts a recovery and stamps its time.
 * ERROR counts the error and logs it. Any other state is ignored.
 */
package androidx.base;

import android.util.Log;

import org.calravan.play.player.controller.LiveController;
import org.calravan.play.ui.activity.QuickPlayActivity;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * Play-state listener of the quick-play screen: marks the first render, counts recoveries from
 * buffering and counts errors, for the status task and the session report.
 */
public class QuickPlayStateListener implements LiveController.Listener {
    public final QuickPlayActivity activity;

    public QuickPlayStateListener(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlayStateChanged(int playState) {
        if (playState == VideoView.STATE_PLAYING) {
            // The log line appears at most once while this flag stays true.
            if (!activity.mFirstRenderReported) {
                activity.mFirstRenderReported = true;
                // For example, a start at 1000 ms and PLAYING at 1850 ms logs sinceStartMs=850.
                Log.i("P2P-LIVE", "PLAYBACK_FIRST_RENDER label=" + activity.emptyIfNull(activity.mCurrentChannelName)
                        + " sinceStartMs=" + (System.currentTimeMillis() - activity.mPlaybackStartedAt));
            }
        } else if (playState == VideoView.STATE_BUFFERED) {
            // Every BUFFERED event adds one, and mRecoverAt keeps only the latest one.
            activity.mRecoverCount++;
            activity.mRecoverAt = System.currentTimeMillis();
        } else if (playState == VideoView.STATE_ERROR) {
            activity.mErrorCount++;
            // The message is fixed, so no detail from the player is kept.
            activity.mErrorMessage = "player_error";
            Log.w("P2P-LIVE", "PLAYBACK_ERROR label=" + activity.emptyIfNull(activity.mCurrentChannelName)
                    + " errors=" + activity.mErrorCount
                    + " playbackUrl=" + activity.emptyIfNull(activity.mCurrentPlayUrl));
        }
    }
}
