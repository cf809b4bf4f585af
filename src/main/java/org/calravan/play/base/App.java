package org.calravan.play.base;

import android.app.Application;
import android.content.Context;

import androidx.base.HttpClientHolder;

import com.blankj.utilcode.util.Utils;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.NoEncryption;

import okhttp3.OkHttpClient;

/**
 * The application: holds the app context under the names the rest of the tree reads, and sets up
 * Hawk before any screen, receiver or service reads it.
 */
public class App extends Application {
    public static App instance;
    public static Context appContext;
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = this;
        context = this;
        Hawk.init(this).setEncryption(new NoEncryption()).build();
        Utils.init(this);
        HttpClientHolder.INSTANCE.client = new OkHttpClient();
    }
}
