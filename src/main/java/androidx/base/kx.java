package androidx.base;

/**
 * URL helper of the parse beans.
 */
public class kx {
    /** The URL as stored. */
    public static String a(String url) {
        return url;
    }
}
