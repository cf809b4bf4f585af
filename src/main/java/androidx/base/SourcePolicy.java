package androidx.base;

import org.calravan.play.player.render.SurfaceRenderViewFactory;
import org.json.JSONObject;

import xyz.doikki.videoplayer.player.AndroidMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.render.TextureRenderViewFactory;

/**
 * Per-URL source policy and the player settings helper.
 */
public class SourcePolicy {
    /** {referer, userAgent} that requests to this URL need, or null. */
    public static String[] requestHeaders(String url) {
        return null;
    }

    /**
     * True for a known-good source URL that needs no probe: the official migu:// sources, which
     * the app resolves itself and which an HTTP probe cannot open.
     */
    public static boolean isKnownGood(String url) {
        return url != null && url.startsWith("migu://");
    }

    /** Applies a per-channel player config ({pl, ijk, pr, sc}) to the VideoView. */
    public static void applyPlayerConfig(VideoView videoView, JSONObject config) {
        // dkplayer-java 3.3.7 has only the Android player, so pl 1 (IJK) and 2 (Exo) play through
        // it too and the ijk codec has nothing to set.
        videoView.setPlayerFactory(AndroidMediaPlayerFactory.create());
        videoView.setRenderViewFactory(config.optInt("pr", 0) == 1
                ? new SurfaceRenderViewFactory() : TextureRenderViewFactory.create());
        videoView.setScreenScaleType(config.optInt("sc", VideoView.SCREEN_SCALE_DEFAULT));
    }

    /** Masks a URL for the log: the query is replaced by "?***", and null gives "". */
    public static String maskUrl(String url) {
        if (url == null) return "";
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query) + "?***";
    }
}
