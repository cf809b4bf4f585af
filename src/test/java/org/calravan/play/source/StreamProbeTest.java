/*
 * Plain JUnit tests of StreamProbe and PlaybackRoutePlanner against a local endpoint. It answers
 * HEAD with headers only and GET with an open-ended octet-stream body. Both tests have 10 s
 * timeouts, so a probe that kept reading the 20 s stream would fail them.
 */
package org.calravan.play.source;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

/** The route probe and the route plan on a live stream that ignores Range and names no media type. */
public class StreamProbeTest {

    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final byte[] chunk = new byte[8192];
        Arrays.fill(chunk, (byte) 0x47);
        server.createContext("/live", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // HEAD gets only the generic content type and no body, so the source type has to come
            // from the GET body.
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            // Length 0 means a chunked response with no declared end.
            ex.sendResponseHeaders(200, 0);
            // About 8 MB/s for 20 s, so a probe that reads on fails the timeout but still ends.
            long end = System.currentTimeMillis() + 20000;
            try (OutputStream out = ex.getResponseBody()) {
                while (System.currentTimeMillis() < end) {
                    out.write(chunk);
                    out.flush();
                    Thread.sleep(1);
                }
            } catch (Exception closedByClient) {
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test(timeout = 10000)
    public void liveStreamIsSniffedFromItsFirstBytesWithoutReadingOn() throws Exception {
        // A 2000 ms probe must classify the stream as TS_HTTP from its first bytes, with message
        // BODY_TS.
        StreamProbe.ProbeResult r = new StreamProbe(2000).probe(url);
        assertEquals(SourceType.TS_HTTP, r.sourceType);
        assertEquals("BODY_TS", r.message);
    }

    @Test(timeout = 10000)
    public void theRoutePlanProbesAHookedUrlWithoutItsPrefix() {
        // The planner strips the ijklivehook: prefix before probing and returns the bare URL as
        // the resolved one.
        SourceDescriptor d = PlaybackRoutePlanner.getInstance().planRoute("ijklivehook:" + url);
        assertEquals(SourceType.TS_HTTP, d.sourceType);
        assertEquals(url, d.resolvedUrl);
    }
}
