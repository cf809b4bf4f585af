package androidx.base;

/**
 * URL helper of the parse beans.
 */
public class UrlHelper {
    /** The URL as stored. */
    public static String asStored(String url) {
        return url;
    }
}
