package androidx.base;

import android.view.SurfaceHolder;

import xyz.doikki.videoplayer.player.AbstractPlayer;

/**
 * The player side a render view talks to: DKPlayer's player, which draws into the display it is
 * given.
 */
public class VideoPlayer {
    public final AbstractPlayer player;

    public VideoPlayer(AbstractPlayer player) {
        this.player = player;
    }

    /** Null detaches the display. */
    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }
}
