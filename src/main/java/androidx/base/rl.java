package androidx.base;

/**
 * The default permission interceptor: hands every outcome on to the callback.
 */
public class rl implements kl {
}
