package org.calravan.play.player.controller;

import android.content.Context;

import xyz.doikki.videoplayer.controller.GestureVideoController;

// SKELETON (signatures only): the live-screen work replaces this file; Listener stays as it is.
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
        return 0;
    }
}
