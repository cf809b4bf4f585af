package org.calravan.play.source;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Guesses a URL's stream format in three steps: HEAD Content-Type, then the Content-Type of a
 * ranged GET, then the first body bytes.
 */
public class StreamProbe {

    public static class ProbeResult {
        public int code;
        public String finalUrl = "";
        public String contentType = "";
        public SourceType sourceType = SourceType.HTTP_UNKNOWN_STREAM;
        public String message = "UNPROBED";
    }

    private final OkHttpClient client;

    /**
     * The timeout applies separately to connect, read and write. Redirects are followed, so
     * finalUrl can differ from the input.
     */
    public StreamProbe(int timeoutMs) {
        this.client = new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    public ProbeResult probe(String url) {
        ProbeResult result = new ProbeResult();
        result.finalUrl = url;

        // Any HEAD failure is swallowed, including a server refusing HEAD, so the GET fallback
        // still runs.
        try {
            Request head = new Request.Builder()
                    .url(url)
                    .head()
                    .build();
            Response response = client.newCall(head).execute();
            try {
                result.code = response.code();
                if (response.request() != null && response.request().url() != null) {
                    result.finalUrl = response.request().url().toString();
                }
                // A missing header becomes "", which sourceTypeFromContentType treats as
                // unrecognised.
                result.contentType = response.header("Content-Type", "");
                SourceType byHead = sourceTypeFromContentType(result.contentType);
                if (byHead != null) {
                    result.sourceType = byHead;
                    result.message = "HEAD_CONTENT_TYPE";
                    return result;
                }
            } finally {
                response.close();
            }
        } catch (Throwable ignored) {
        }

        try {
            // Asks for bytes 0-1023 only. A server that ignores Range sends the full body, of which
            // only the first 1024 bytes are read.
            Request get = new Request.Builder()
                    .url(url)
                    .addHeader("Range", "bytes=0-1023")
                    .get()
                    .build();
            Response response = client.newCall(get).execute();
            try {
                result.code = response.code();
                if (response.request() != null && response.request().url() != null) {
                    result.finalUrl = response.request().url().toString();
                }
                // Keeps the HEAD Content-Type when the GET response has none.
                result.contentType = response.header("Content-Type", result.contentType);
                SourceType byGet = sourceTypeFromContentType(result.contentType);
                if (byGet != null) {
                    result.sourceType = byGet;
                    result.message = "GET_CONTENT_TYPE";
                    return result;
                }

                byte[] bytes = null;
                if (response.body() != null) {
                    okio.BufferedSource source = response.body().source();
                    source.request(1024);
                    bytes = source.getBuffer().readByteArray(Math.min(1024L, source.getBuffer().size()));
                }
                // An empty body leaves sourceType and message at their defaults.
                if (bytes != null && bytes.length > 0) {
                    boolean mpdXml = false;
                    try {
                        String head = new String(bytes, "UTF-8").trim().toLowerCase();
                        // This check ignores case and leading whitespace; the EXTM3U check below
                        // does neither.
                        mpdXml = head.startsWith("<?xml") && head.contains("<mpd");
                    } catch (Exception ignored) {
                    }
                    boolean m3u8Head;
                    try {
                        m3u8Head = new String(bytes, "UTF-8").startsWith("#EXTM3U");
                    } catch (Exception ignored) {
                        m3u8Head = false;
                    }
                    if (mpdXml) {
                        result.sourceType = SourceType.DASH_MPD;
                        result.message = "BODY_DASH_MPD";
                    } else if (m3u8Head) {
                        result.sourceType = SourceType.HLS_M3U8;
                        result.message = "BODY_EXTM3U";
                    } else if (bytes.length >= 3 && bytes[0] == 'F' && bytes[1] == 'L' && bytes[2] == 'V') {
                        result.sourceType = SourceType.FLV_HTTP;
                        result.message = "BODY_FLV";
                    } else if (bytes[0] == 0x47) {
                        result.sourceType = SourceType.TS_HTTP;
                        result.message = "BODY_TS";
                    } else {
                        result.sourceType = SourceType.HTTP_UNKNOWN_STREAM;
                        result.message = "BODY_UNKNOWN";
                    }
                }
            } finally {
                response.close();
            }
        } catch (Throwable e) {
            // Only a GET failure sets message, to the exception text, which may be null. code
            // keeps the last status seen.
            result.message = e.getMessage();
        }
        return result;
    }

    /**
     * Returns null for empty or unrecognised types so the caller moves on to its next check. The
     * first match wins.
     */
    public final SourceType sourceTypeFromContentType(String contentType) {
        if (TextUtils.isEmpty(contentType)) return null;
        String type = contentType.toLowerCase();
        if (type.contains("dash+xml")) return SourceType.DASH_MPD;
        if (type.contains("mpegurl") || type.contains("x-mpegurl")) return SourceType.HLS_M3U8;
        if (type.contains("mp4")) return SourceType.MP4;
        if (type.contains("x-flv") || type.contains("flv")) return SourceType.FLV_HTTP;
        if (type.contains("mp2t")) return SourceType.TS_HTTP;
        return null;
    }

}
