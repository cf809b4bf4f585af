package org.calravan.play.player.controller;

import android.content.Context;

import org.calravan.play.R;

import xyz.doikki.videoplayer.controller.GestureVideoController;

/**
 * The controller of the live players: it draws nothing of its own and tells its listener of each
 * play state change.
 */
public class LiveController extends GestureVideoController {

    /** Told of each play state change of the VideoView (DKPlayer's STATE_* values). */
    public interface Listener {
        void onPlayStateChanged(int playState);
    }

    public Listener listener;

    public LiveController(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.player_live_controller;
    }

    @Override
    protected void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        if (listener != null) {
            listener.onPlayStateChanged(playState);
        }
    }
}
