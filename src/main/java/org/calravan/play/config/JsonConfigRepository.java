package org.calravan.play.config;

import com.google.gson.Gson;

import org.calravan.play.base.App;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's JSON config from the asset AppConfig.localAssetName into an AppConfig, or gives
 * AppConfig.createDefault() when the asset is missing or cannot be read.
 */
public class JsonConfigRepository {
    private static final JsonConfigRepository INSTANCE = new JsonConfigRepository();

    public static JsonConfigRepository get() {
        return INSTANCE;
    }

    public AppConfig load() {
        AppConfig defaults = AppConfig.createDefault();
        if (App.instance == null) return defaults;
        try (InputStream in = App.instance.getAssets().open(defaults.localAssetName)) {
            AppConfig config = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), AppConfig.class);
            return config == null ? defaults : config;
        } catch (Throwable t) {
            return defaults;
        }
    }
}
