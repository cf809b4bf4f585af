package androidx.base;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * The context a WebView is built with.
 */
public class WebViewContext {
    /**
     * On Android 5.0 and 5.1 the WebView is built with a fresh configuration context, because
     * creating it with an activity context there can fail to find the WebView's resources; later
     * versions use the context as given.
     */
    public static Context of(Context context) {
        if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}
