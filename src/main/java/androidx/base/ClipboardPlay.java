package androidx.base;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.view.View;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * Paste button: plays the URL held in the clipboard as a new request.
 */
public class ClipboardPlay implements View.OnClickListener {
    public final QuickPlayActivity activity;

    public ClipboardPlay(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        String playUrl = text == null ? "" : text.toString().trim();
        if (playUrl.isEmpty()) {
            Log.w("P2P-LIVE", "QUICK_START_SKIPPED label=clipboard reason=empty_clipboard");
            return;
        }
        QuickPlayActivity.startNewRequest(activity, "clipboard", playUrl);
    }
}
