package androidx.base;

import org.calravan.play.web.WebPlayActivity;

/**
 * One extra run of the play script, queued for the route reasons gdy_p3 and hb_p3. It does
 * nothing once the activity has dropped its WebView.
 */
public class PlayScriptRerun implements Runnable {
    public final WebPlayActivity activity;

    public PlayScriptRerun(WebPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.webView == null) return;
        WebPlayActivity.injectPlayScript(activity);
    }
}
