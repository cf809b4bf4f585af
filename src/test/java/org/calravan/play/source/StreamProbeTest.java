package org.calravan.play.source;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

/** The route probe on a live stream that ignores Range and names no media type. */
public class StreamProbeTest {

    @Test(timeout = 10000)
    public void liveStreamIsSniffedFromItsFirstBytesWithoutReadingOn() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final byte[] chunk = new byte[8192];
        Arrays.fill(chunk, (byte) 0x47);
        server.createContext("/live", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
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
        try {
            StreamProbe.ProbeResult r = new StreamProbe(2000)
                    .probe("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
            assertEquals(SourceType.TS_HTTP, r.sourceType);
            assertEquals("BODY_TS", r.message);
        } finally {
            server.stop(0);
        }
    }
}
