package androidx.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel table of the web player's channel mode, in key order. It holds no built-in pages:
 * entries are added to channels before the screen starts.
 */
public class WebChannels {
    /** One channel: display name and page URL. */
    public static class Channel {
        public final String name;
        public final String url;

        public Channel(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    public static final List<Channel> channels = new ArrayList<>();

    /** The channel at index, or null when index is outside the table. */
    public static Channel get(int index) {
        return index >= 0 && index < channels.size() ? channels.get(index) : null;
    }
}
