/*
 * Exercises the remote channel-source path against a JDK HttpServer on a loopback port. The app's
 * shared OkHttp client is replaced with one whose interceptor redirects requests for host
 * config.example to that server. The server returns the current mainConfig for /mainUrlConfig.json
 * and the current source for /source.json, both as encrypted hex, and answers 404 otherwise. Tests
 * change these fields or stop the server to steer each outcome. Results come back on callbacks, so
 * the tests wait on latches or poll static state, then check what was kept in the "data"
 * SharedPreferences.
 */
package org.calravan.play.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.base.GetRequest;
import androidx.base.HttpClientHolder;
import androidx.base.PendingUpdate;

import com.sun.net.httpserver.HttpServer;

import org.calravan.play.base.App;
import org.calravan.play.ui.activity.SplashActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The remote source path as SplashActivity's MainConfigRequest starts it: the main config request with
 * MainConfigCallback, served by a local stand-in. The app's client (HttpClientHolder) sends
 * config.example to it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSourceRepositoryTest {
    /**
     * A source with one group of one channel and an update block; the first test expects code 99
     * and this apk URL to be noted.
     */
    private static final String MODEL = "{\"channels\":[{\"name\":\"央视\",\"channels\":[{\"name\":\"CCTV-1\","
            + "\"stream_urls\":[\"http://127.0.0.1/1.m3u8\"]}]}],"
            + "\"update\":{\"codeNumber\":99,\"onOff\":true,\"apkUrl\":[\"http://127.0.0.1/a.apk\"]}}";

    private HttpServer server;
    private String mainConfig;
    private String source;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A null body means an unknown path or a field set to null, and it is answered with
            // 404.
            String body = path.equals("/mainUrlConfig.json") ? mainConfig : path.equals("/source.json") ? source : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, meaning no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        final int port = server.getAddress().getPort();
        // Installed on the shared holder so the app's requests in these tests use it; hosts other
        // than config.example pass through unchanged.
        HttpClientHolder.INSTANCE.client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            if (request.url().host().equals("config.example")) {
                HttpUrl local = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
                request = request.newBuilder().url(local).build();
            }
            return chain.proceed(request);
        }).build();
        source = encrypt(MODEL);
        // The main config decrypts to a JSON array of source URLs, here the single local source.
        mainConfig = encrypt("[\"http://127.0.0.1:" + port + "/source.json\"]");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void splashStartLoadsRemoteSourceKeepsItAndNotesTheUpdate() throws Exception {
        PendingUpdate.pending = false;
        // Creating the activity starts the main config request; with no callback to wait on, the
        // test polls PendingUpdate for up to 10 s.
        Robolectric.buildActivity(SplashActivity.class).create();
        SharedPreferences prefs = prefs();
        long end = System.currentTimeMillis() + 10000;
        while (!PendingUpdate.pending && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        assertTrue("no update is pending", PendingUpdate.pending);
        assertEquals(99, PendingUpdate.versionCode);
        assertEquals("http://127.0.0.1/a.apk", PendingUpdate.apkUrl);
        // The chosen source URL and its still-encrypted body are kept under localUrl and
        // localData.
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/source.json", prefs.getString("localUrl", null));
        assertEquals(source, prefs.getString("localData", null));
    }

    @Test
    public void serverDownParsesKeptCopyElseFails() throws Exception {
        // With the server down and nothing kept, loading fails; once localData holds the encrypted
        // source, the same failure loads it from preferences instead.
        server.stop(0);
        Result none = load();
        assertFalse(none.loaded);

        prefs().edit().putString("localData", source).commit();
        Result kept = load();
        assertTrue(kept.loaded);
        assertEquals("sharedPreferences://localData", kept.result.resolvedPath);
        // The kept model has exactly one channel.
        assertEquals(1, kept.result.channelCount);
    }

    @Test
    public void aBadSourceLeavesTheKeptCopyAndAFailedRequestFallsBackToIt() throws Exception {
        String kept = source;
        prefs().edit().putString("localData", kept).commit();
        // A source that decrypts but is not a channel list is rejected and must leave localData as
        // it was.
        source = encrypt("not a channel list");
        assertFalse(load().loaded);
        assertEquals(kept, prefs().getString("localData", null));

        // Null makes /source.json answer 404, so the request fails and the kept copy is used.
        source = null;
        Result r = load();
        assertTrue(r.loaded);
        assertEquals("sharedPreferences://localData", r.result.resolvedPath);
    }

    @Test
    public void emptyUrlListReportsFailure() throws Exception {
        // An empty URL array fails with the repository's message for an empty main config,
        // compared verbatim.
        mainConfig = encrypt("[]");

        Result r = load();

        assertFalse(r.loaded);
        assertEquals("远程主配置为空", r.result.message);
    }

    private static SharedPreferences prefs() {
        return App.instance.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    /** The request MainConfigRequest sends, waited for. */
    private static Result load() throws Exception {
        // The latch is released on either outcome, and only onLoaded sets loaded.
        final Result r = new Result();
        final CountDownLatch done = new CountDownLatch(1);
        // Sends a GET to RemoteSourceRepository.URL handled by MainConfigCallback, the request
        // described above.
        new GetRequest<String>(RemoteSourceRepository.URL).execute(new RemoteSourceRepository.MainConfigCallback(
                new RemoteSourceRepository(), new SourceRepository.LoadCallback() {
                    @Override
                    public void onLoaded(SourceLoadResult result) {
                        r.loaded = true;
                        r.result = result;
                        done.countDown();
                    }

                    @Override
                    public void onFailed(SourceLoadResult result) {
                        r.result = result;
                        done.countDown();
                    }
                }));
        // Callbacks arrive on another thread, and up to 10 s is allowed.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return r;
    }

    /** SourceCryptoHelper's format: AES/ECB/PKCS5 with the class's KEY, lowercase hex. */
    private static String encrypt(String text) throws Exception {
        // Reads the key from the private static field by reflection, so the test encrypts with the
        // same key the repository decrypts with.
        Field key = RemoteSourceRepository.class.getDeclaredField("KEY");
        key.setAccessible(true);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(((String) key.get(null)).getBytes(StandardCharsets.UTF_8), "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            // Each cipher byte becomes two lowercase hex digits; for example, byte 10 becomes
            // "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static class Result {
        /**
         * Volatile because the callback thread writes these fields and the test thread reads them
         * after the latch.
         */
        volatile boolean loaded;
        volatile SourceLoadResult result;
    }
}
