package androidx.base;

/**
 * The default permission interceptor: hands every outcome on to the callback.
 */
public class DefaultPermissionInterceptor implements PermissionInterceptor {
}
