package org.calravan.play.source.miguofficial;

import java.util.Collections;
import java.util.Map;

/**
 * Migu official channels. CHANNELS maps a normalized channel name to its Migu id; this tree holds
 * no Migu ids, so it is empty.
 */
public final class MiguConfig {

    public static final Map<String, String> CHANNELS = Collections.emptyMap();

    /** True for a (lowercased) URL on a Migu official domain. */
    public static boolean isMiguDomain(String url) {
        return url != null && (url.contains("miguvideo.com") || url.contains("migu.cn") || url.contains("cmvideo.cn"));
    }
}
