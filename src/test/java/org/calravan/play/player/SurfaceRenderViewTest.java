/*
 * Checks how the live player config picks the renderer and player for a VideoView. With the
 * default live config, playback goes through SurfaceRenderView and its surface reaches the
 * platform MediaPlayer. The applied pr 0 / pl 2 config gives a TextureRenderView and
 * AndroidMediaPlayer. It also measures SurfaceRenderView under each scale type against fixed exact
 * sizes. Playback runs on Robolectric's media player, which answers from the registered media info
 * for URL, so nothing is fetched.
 */
package org.calravan.play.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import androidx.base.SourcePolicy;

import org.calravan.play.bean.LivePlayerManager;
import org.calravan.play.player.render.SurfaceRenderView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import xyz.doikki.videoplayer.player.AndroidMediaPlayer;
import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.render.TextureRenderView;

@RunWith(RobolectricTestRunner.class)
public class SurfaceRenderViewTest {
    static final String URL = "http://127.0.0.1:9/live.m3u8";

    static void play(VideoView videoView) {
        // Release first so the new config builds a fresh player and render view instead of reusing
        // the old ones.
        videoView.release();
        videoView.setUrl(URL);
        videoView.start();
        // Idling runs the queued prepare and start callbacks; only then is the state PLAYING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoView.STATE_PLAYING, videoView.getCurrentPlayState());
    }

    @Test
    public void aSurfaceConfigPlaysThroughSurfaceRenderView() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(600000, 0));
        Activity activity = Robolectric.setupActivity(Activity.class);
        VideoView videoView = new VideoView(activity);
        activity.setContentView(videoView);
        // The default live config has pr 1.
        new LivePlayerManager().init(videoView);
        play(videoView);

        // The render view and players are private to VideoView and read by reflection; a rename of
        // those fields breaks this test.
        Object renderView = ReflectionHelpers.getField(videoView, "mRenderView");
        assertTrue(renderView instanceof SurfaceRenderView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceRenderView) renderView).getFakeSurfaceHolder();
        // Firing surfaceChanged is what hands the holder to the player; the assert checks that the
        // platform MediaPlayer ended up with this same holder.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);
        Object player = ReflectionHelpers.getField(videoView, "mMediaPlayer");
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
        assertSame(holder, ReflectionHelpers.getField(mediaPlayer, "mSurfaceHolder"));

        // pr 0 renders through DKPlayer's TextureView; pl 2 (Exo) falls back to the Android player.
        SourcePolicy.applyPlayerConfig(videoView, new JSONObject().put("pl", 2).put("ijk", "软解码").put("pr", 0).put("sc", 5));
        play(videoView);
        assertTrue(ReflectionHelpers.getField(videoView, "mRenderView") instanceof TextureRenderView);
        assertTrue(ReflectionHelpers.getField(videoView, "mMediaPlayer") instanceof AndroidMediaPlayer);
        // The sc value from the config becomes the view's screen scale type.
        assertEquals(5, (int) ReflectionHelpers.getField(videoView, "mCurrentScreenScaleType"));
    }

    static int[] measure(SurfaceRenderView view, int scaleType, int width, int height) {
        view.setScaleType(scaleType);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void measuresToTheVideoForEachScaleType() {
        SurfaceRenderView view = new SurfaceRenderView(Robolectric.setupActivity(Activity.class));
        // Until the video size is known the view fills the space.
        assertArrayEquals(new int[]{1000, 1000}, measure(view, VideoView.SCREEN_SCALE_DEFAULT, 1000, 1000));
        view.setVideoSize(1280, 720);
        // A zero size is ignored, so the view keeps 1280×720, as the next assertion shows.
        view.setVideoSize(0, 0);
        // Width-bound fit: 1000 × 720 / 1280 = 562.5, truncated to 562.
        assertArrayEquals(new int[]{1000, 562}, measure(view, VideoView.SCREEN_SCALE_DEFAULT, 1000, 1000));
        // Height-bound fit in 1000×500: 500 × 1280 / 720 = 888.9, truncated to 888.
        assertArrayEquals(new int[]{888, 500}, measure(view, VideoView.SCREEN_SCALE_DEFAULT, 1000, 500));
        assertArrayEquals(new int[]{1000, 558}, measure(view, VideoView.SCREEN_SCALE_16_9, 1000, 1000));
        assertArrayEquals(new int[]{1000, 750}, measure(view, VideoView.SCREEN_SCALE_4_3, 1000, 1000));
        assertArrayEquals(new int[]{1000, 1000}, measure(view, VideoView.SCREEN_SCALE_MATCH_PARENT, 1000, 1000));
        // Original size ignores the available space.
        assertArrayEquals(new int[]{1280, 720}, measure(view, VideoView.SCREEN_SCALE_ORIGINAL, 1000, 1000));
        // Covers the space: height 1000 gives width 1000 × 1280 / 720 = 1777.
        assertArrayEquals(new int[]{1777, 1000}, measure(view, VideoView.SCREEN_SCALE_CENTER_CROP, 1000, 1000));
        // A 90 degree rotation measures the video in the swapped space.
        view.setVideoRotation(90);
        // The space is treated as 500×1000; fitting 1280×720 gives width 500 and height 500 × 720
        // / 1280 = 281.
        assertArrayEquals(new int[]{500, 281}, measure(view, VideoView.SCREEN_SCALE_DEFAULT, 1000, 500));
    }
}
