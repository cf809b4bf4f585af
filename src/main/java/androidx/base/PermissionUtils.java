package androidx.base;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Permission request helpers.
 */
public class PermissionUtils {
    public static ArrayList<String> asArrayList(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /** A parser over the app's own AndroidManifest.xml, or null when it cannot be opened. */
    public static XmlResourceParser manifestParser(Context context) {
        try {
            return context.getAssets().openXmlResourceParser("AndroidManifest.xml");
        } catch (Throwable t) {
            return null;
        }
    }
}
