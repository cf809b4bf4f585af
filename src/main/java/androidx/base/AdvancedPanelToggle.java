package androidx.base;

import android.view.View;

import org.calravan.play.ui.activity.QuickPlayActivity;

/**
 * Advanced button: shows or hides the advanced panel.
 */
public class AdvancedPanelToggle implements View.OnClickListener {
    public final QuickPlayActivity activity;

    public AdvancedPanelToggle(QuickPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.mAdvancedPanel == null) return;
        activity.mAdvancedPanel.setVisibility(activity.mAdvancedPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
