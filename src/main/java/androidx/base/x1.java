package androidx.base;

/**
 * Small string and time helpers shared by the app's code.
 */
public class x1 {
    public static String d(String a, String b) {
        return a + b;
    }

    public static String e(String a, String b, String c) {
        return a + b + c;
    }

    public static String e0(String a, int b, String c) {
        return a + b + c;
    }

    /** Appends a, value and b to the builder. */
    public static void G(StringBuilder builder, String a, long value, String b) {
        builder.append(a).append(value).append(b);
    }

    /** Appends value1, a, value2 and b to the builder. */
    public static void B(StringBuilder builder, int value1, String a, int value2, String b) {
        builder.append(value1).append(a).append(value2).append(b);
    }

    /** Milliseconds since start, at least min. */
    public static long m(long start, long min) {
        return Math.max(System.currentTimeMillis() - start, min);
    }
}
