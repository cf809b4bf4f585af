package androidx.base;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * MP4 quick start: plays dev_quick_mp4_url; without it nothing starts.
 */
public class Mp4QuickStart implements Runnable {
    public final QuickPlayActivity activity;

    public Mp4QuickStart(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        QuickPlayActivity.startFromExtra(activity, "dev_quick_mp4", "dev_quick_mp4_url", false);
    }
}
