package androidx.base;

/**
 * Starts a log line.
 */
public class TextBuilder {
    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }
}
