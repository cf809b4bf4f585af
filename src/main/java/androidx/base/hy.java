package androidx.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel table of the web player's channel mode, in key order. It holds no built-in pages:
 * entries are added to channels before the screen starts.
 */
public class hy {
    /** One channel: display name a and page URL b. */
    public static class a {
        public final String a;
        public final String b;

        public a(String a, String b) {
            this.a = a;
            this.b = b;
        }
    }

    public static final List<a> channels = new ArrayList<>();

    /** The channel at index, or null when index is outside the table. */
    public static a b(int index) {
        return index >= 0 && index < channels.size() ? channels.get(index) : null;
    }
}
