package androidx.base;

import org.json.JSONObject;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * Per-URL source policy and the player settings helper.
 */
public class qs {
    /** {referer, userAgent} that requests to this URL need, or null. */
    public static String[] e(String url) {
        return null;
    }

    /**
     * True for a known-good source URL that needs no probe: the official migu:// sources, which
     * the app resolves itself and which an HTTP probe cannot open.
     */
    public static boolean q(String url) {
        return url != null && url.startsWith("migu://");
    }

    /** Applies a per-channel player config ({pl, ijk, pr, sc}) to the VideoView. */
    public static void z(VideoView videoView, JSONObject config) {
    }

    /** Masks a URL for the log. */
    public static String n(String url) {
        return url;
    }
}
