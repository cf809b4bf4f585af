/*
 * Loads the remote program source in two steps. MainConfigCallback takes an encrypted main config
 * response, decrypts it with KEY into a JSON list of source URLs and passes one picked at random
 * to requestSource. requestSource fetches that URL, then decrypts and parses the body with
 * SourceParser. On success it stores the URL and the still-encrypted body in the "data"
 * preferences as localUrl and localData. When either request fails, the stored localData is
 * decrypted and parsed as a fallback; failures without it reach LoadCallback.onFailed with a
 * SourceLoadResult in REMOTE mode.
 */
package org.calravan.play.source;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.base.GetRequest;
import androidx.base.HttpClientHolder;
import androidx.base.RequestCallback;
import androidx.base.RequestResult;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.google.gson.reflect.TypeToken;

import java.net.Proxy;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import okhttp3.Response;

import org.calravan.play.base.App;

public class RemoteSourceRepository implements SourceRepository {

    /**
     * Also reported as resolvedPath for failures of the main config step.
     */
    public static final String URL = "https://config.example/mainUrlConfig.json";
    /**
     * Used for every decrypt here: the main config, the source body and the stored copy.
     */
    private static final String KEY = "PLACEHOLDER_KEY_";

    /**
     * Bound through App.instance when a repository is created, so the application instance must
     * exist by then; it holds localUrl and localData.
     */
    private final SharedPreferences sharedPreferences = App.instance.getSharedPreferences("data", Context.MODE_PRIVATE);

    /** 主配置回调：解析出节目源地址列表并随机取一条请求；请求失败时回退到本地缓存的节目源。 */
    public static class MainConfigCallback extends RequestCallback<String> {
        public RemoteSourceRepository repository;
        public LoadCallback callback;

        public MainConfigCallback(RemoteSourceRepository repository, LoadCallback callback) {
            this.repository = repository;
            this.callback = callback;
        }

        @Override
        public String convertResponse(Response response) throws Throwable {
            // The body is read fully as text, and onSuccess then decrypts it.
            return response.body().string();
        }

        @Override
        public void onSuccess(RequestResult<String> response) {
            try {
                // A decrypt or JSON error ends up in the catch below and is reported as a main
                // config parse failure.
                final String url = SourceCryptoHelper.decrypt(KEY, response.body);
                List<String> urlObjectList = GsonUtils.fromJson(url, new TypeToken<List<String>>() {
                }.getType());
                // An empty or null list fails at once without trying the stored copy, unlike a
                // request error.
                if (urlObjectList == null || urlObjectList.isEmpty()) {
                    SourceLoadResult failed = new SourceLoadResult();
                    failed.success = false;
                    failed.sourceMode = SourceMode.REMOTE;
                    failed.resolvedPath = URL;
                    failed.message = "远程主配置为空";
                    callback.onFailed(failed);
                    return;
                }
                String localUrl;
                if (urlObjectList.size() > 0) {
                    Random rand = new Random();
                    // nextInt(size) is uniform over 0 to size-1, so with three URLs each one is
                    // picked about a third of the time.
                    int randomNum = rand.nextInt(urlObjectList.size());
                    localUrl = urlObjectList.get(randomNum);
                } else {
                    localUrl = urlObjectList.get(0);
                }

                // Control passes to the second request, and the callback is answered from there.
                RemoteSourceRepository.requestSource(repository, localUrl, callback);
            } catch (Throwable throwable) {
                SourceLoadResult failed = new SourceLoadResult();
                failed.success = false;
                failed.sourceMode = SourceMode.REMOTE;
                failed.resolvedPath = URL;
                failed.message = "远程主配置解析失败: " + throwable.getMessage();
                callback.onFailed(failed);
            }
        }

        @Override
        public void onError(RequestResult<String> response) {
            super.onError(response);
            // The stored copy is the last source body that parsed, kept encrypted, so it is
            // decrypted again and labelled with the preferences path instead of a URL.
            String data = RemoteSourceRepository.getSharedPreferences(repository).getString("localData", "");
            if (!TextUtils.isEmpty(data)) {
                String decrypt = SourceCryptoHelper.decrypt(KEY, data);
                SourceLoadResult fallback = SourceParser.parseResult(
                        decrypt,
                        SourceMode.REMOTE,
                        "sharedPreferences://localData",
                        "REMOTE fallback cache"
                );
                if (fallback.success) {
                    callback.onLoaded(fallback);
                } else {
                    // A stored copy that no longer parses is reported as failed, with no further
                    // retry.
                    callback.onFailed(fallback);
                }
                return;
            }
            // With no stored copy, the failure names the main config URL and the request error.
            SourceLoadResult failed = new SourceLoadResult();
            failed.success = false;
            failed.sourceMode = SourceMode.REMOTE;
            failed.resolvedPath = URL;
            failed.message = "远程节目源请求失败: " + response.error;
            callback.onFailed(failed);
        }
    }

    /**
     * Static accessor the callbacks use to reach the repository's preferences.
     */
    public static SharedPreferences getSharedPreferences(RemoteSourceRepository repository) {
        return repository.sharedPreferences;
    }

    public static void requestSource(final RemoteSourceRepository repository, final String url, final SourceRepository.LoadCallback callback) {
        Objects.requireNonNull(repository);
        HttpClientHolder okGo = HttpClientHolder.INSTANCE;
        // Throws NullPointerException with this message if the shared HTTP client was never set.
        Objects.requireNonNull(okGo.client, "please call OkGo.getInstance().setOkHttpClient() first in application!");
        okGo.client.newBuilder().proxy(Proxy.NO_PROXY).build();
        new GetRequest<String>(url)
                .execute(new RequestCallback<String>() {
                    @Override
                    public String convertResponse(Response response) throws Throwable {
                        return response.body().string();
                    }

                    @Override
                    public void onError(RequestResult<String> response) {
                        // A failed source request falls back to the kept copy, as a failed main config does.
                        if (!TextUtils.isEmpty(RemoteSourceRepository.getSharedPreferences(repository).getString("localData", ""))) {
                            new MainConfigCallback(repository, callback).onError(response);
                            return;
                        }
                        super.onError(response);
                        // Without a stored copy, the failure names the chosen source URL, not the
                        // main config URL.
                        SourceLoadResult failed = new SourceLoadResult();
                        failed.success = false;
                        failed.sourceMode = SourceMode.REMOTE;
                        failed.resolvedPath = url;
                        failed.message = "远程节目源请求失败: " + response.error;
                        callback.onFailed(failed);
                    }

                    @Override
                    public void onSuccess(RequestResult<String> response) {
                        try {
                            String data = response.body;
                            String decrypt = SourceCryptoHelper.decrypt(KEY, data);
                            SourceLoadResult result = SourceParser.parseResult(
                                    decrypt,
                                    SourceMode.REMOTE,
                                    url,
                                    "REMOTE source loaded"
                            );
                            LogUtils.i("Source mode=REMOTE"
                                    + " path=" + url
                                    + " parse=" + result.success
                                    + " groups=" + result.groupCount
                                    + " channels=" + result.channelCount);
                            if (result.success) {
                                // Only a source that parses replaces the kept copy.
                                SharedPreferences.Editor editor = RemoteSourceRepository.getSharedPreferences(repository).edit();
                                // Two separate edits, each applied asynchronously; the encrypted
                                // body is stored rather than the decrypted text, which matches
                                // what the fallback decrypts.
                                editor.putString("localUrl", url).apply();
                                editor = RemoteSourceRepository.getSharedPreferences(repository).edit();
                                editor.putString("localData", response.body).apply();
                                callback.onLoaded(result);
                            } else {
                                callback.onFailed(result);
                            }
                        } catch (Throwable throwable) {
                            // Any exception while decrypting, parsing or logging is reported as a
                            // parse failure for this URL.
                            SourceLoadResult failed = new SourceLoadResult();
                            failed.success = false;
                            failed.sourceMode = SourceMode.REMOTE;
                            failed.resolvedPath = url;
                            failed.message = "远程节目源解析失败: " + throwable.getMessage();
                            callback.onFailed(failed);
                        }
                    }
                });
    }
}
