package androidx.base;

import android.graphics.Bitmap;
import android.view.View;

import androidx.annotation.NonNull;

import xyz.doikki.videoplayer.player.AbstractPlayer;

/**
 * A view a VideoPlayer renders into. It is also a DKPlayer render view, so a VideoView can host it:
 * DKPlayer's player is attached through a VideoPlayer, and no screenshot is taken.
 */
public interface IRenderView extends xyz.doikki.videoplayer.render.IRenderView {

    void attachToPlayer(@NonNull VideoPlayer player);

    @Override
    void setVideoSize(int videoWidth, int videoHeight);

    @Override
    View getView();

    @Override
    void release();

    @Override
    void setScaleType(int scaleType);

    @Override
    void setVideoRotation(int degree);

    /** Frames per second the view renders, or -1 when it does not track them. */
    float getRenderFps();

    @Override
    default void attachToPlayer(@NonNull AbstractPlayer player) {
        attachToPlayer(new VideoPlayer(player));
    }

    @Override
    default Bitmap doScreenShot() {
        return null;
    }
}
