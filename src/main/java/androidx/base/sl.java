package androidx.base;

/**
 * Permission request settings: the interceptor in use, and the check mode (on in debuggable builds).
 */
public class sl {
    public static kl a;
    public static Boolean b;
}
