/*
 * Tests MultiDoHDns with no network. A local HTTP server answers every DoH query, and a daemon
 * thread answers UDP queries, each with a hand-built DNS response. The DoH reply has one A record,
 * or none when dohAnswerIp is null. setUp points the static Udp114Dns.server at the local socket,
 * and tearDown puts it back. The tests then check the result, the fallback to UDP, and that a
 * repeat lookup is served from the cache without a fourth DoH request.
 */
package okhttp3.dnsoverhttps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okio.ByteString;

/**
 * MultiDoHDns against local responders: the caller's client sends every DoH request to a local
 * HTTP server, and Udp114Dns is pointed at a local UDP socket.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiDoHDnsTest {
    /**
     * Different addresses for the two paths, so a result shows which resolver produced it.
     */
    private static final byte[] DOH_IP = {10, 0, 0, 7};
    private static final byte[] UDP_IP = {10, 0, 0, 9};

    private HttpServer doh;
    private DatagramSocket udp;
    private final AtomicInteger dohRequests = new AtomicInteger();
    /**
     * Volatile because the HTTP server's threads read it; a test sets it to null to make every DoH
     * reply empty.
     */
    private volatile byte[] dohAnswerIp = DOH_IP;
    /**
     * Written by whichever server thread answers last; the forward-lookup test compares against
     * it.
     */
    private volatile byte[] lastDohResponse;
    private MultiDoHDns dns;
    private InetSocketAddress defaultUdpServer;

    @Before
    public void setUp() throws Exception {
        doh = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every DoH request is handled here, so the path MultiDoHDns requests must be /dns-query
        // for the count and reply to happen.
        doh.createContext("/dns-query", exchange -> {
            dohRequests.incrementAndGet();
            // Expects a GET whose raw query begins with dns=, carrying the base64 wire-format
            // query; anything else makes this handler fail.
            String param = exchange.getRequestURI().getRawQuery().substring("dns=".length());
            byte[] query = ByteString.decodeBase64(param).toByteArray();
            // The reply keeps the query's length, so only the question bytes the client sent are
            // echoed back.
            byte[] response = answer(query, query.length, dohAnswerIp);
            lastDohResponse = response;
            exchange.getResponseHeaders().add("Content-Type", "application/dns-message");
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        doh.start();
        final int port = doh.getAddress().getPort();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl local = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(chain.request().newBuilder().url(local).build());
        }).build();

        udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // Loops until udp.close() in tearDown makes receive throw, which ends the thread; daemon
        // so it never holds the JVM open.
        Thread responder = new Thread(() -> {
            byte[] buf = new byte[512];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    udp.receive(p);
                    // Reuses the 512-byte buffer, so only p.getLength() bytes of it belong to the
                    // current query.
                    byte[] response = answer(buf, p.getLength(), UDP_IP);
                    udp.send(new DatagramPacket(response, response.length, p.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        });
        responder.setDaemon(true);
        responder.start();
        // The field is static and outlives this test, so its old value is saved here and restored
        // in tearDown.
        defaultUdpServer = MultiDoHDns.Udp114Dns.server;
        MultiDoHDns.Udp114Dns.server = (InetSocketAddress) udp.getLocalSocketAddress();

        dns = new MultiDoHDns(client);
    }

    @After
    public void tearDown() {
        MultiDoHDns.Udp114Dns.server = defaultUdpServer;
        doh.stop(0);
        udp.close();
    }

    @Test
    public void lookupReturnsDohAnswerAndCachesIt() throws Exception {
        List<InetAddress> first = dns.lookup("tv.test");
        // Waits for the slower resolvers, so the count below includes all three and the cached
        // second lookup adds none.
        awaitAllResolversAsked();

        assertEquals(Collections.singletonList(InetAddress.getByAddress(DOH_IP)), first);
        assertEquals(first, dns.lookup("tv.test"));
        // Three requests from the first lookup and none from the second; a fourth would mean the
        // cache was bypassed.
        assertEquals(3, dohRequests.get());
    }

    @Test
    public void emptyDohAnswersFallBackToUdp() throws Exception {
        // All DoH replies now carry zero answers, so the only address left is UDP_IP from the
        // local UDP responder.
        dohAnswerIp = null;

        List<InetAddress> result = dns.lookup("tv.test");

        assertEquals(Collections.singletonList(InetAddress.getByAddress(UDP_IP)), result);
    }

    @Test
    public void forwardLookupReturnsRawAnswerAndCachesIt() throws Exception {
        byte[] first = dns.lookupHttpsForwardSync("tv.test");
        awaitAllResolversAsked();

        assertArrayEquals(lastDohResponse, first);
        assertArrayEquals(first, dns.lookupHttpsForwardSync("tv.test"));
        assertEquals(3, dohRequests.get());
    }

    /** The three resolvers are asked in parallel; the slower ones may arrive after the answer. */
    private void awaitAllResolversAsked() throws InterruptedException {
        // Gives up after 100 × 50 ms = 5 s, so a resolver that is never asked delays the test but
        // the later count assertion reports it.
        for (int i = 0; i < 100 && dohRequests.get() < 3; i++) {
            Thread.sleep(50);
        }
    }

    /** A DNS response to the query (one question): one A record with the address, or none. */
    private static byte[] answer(byte[] query, int length, byte[] ip) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the two-byte query ID, so the reply matches its query.
        out.write(query, 0, 2);
        // The rest of the 12-byte header: flags, one question, one answer or none, and no
        // authority or additional records.
        out.write(new byte[]{(byte) 0x81, (byte) 0x80, 0, 1, 0, (byte) (ip == null ? 0 : 1), 0, 0, 0, 0}, 0, 10);
        // Echoes everything after the header as the question section.
        out.write(query, 12, length - 12);
        if (ip != null) {
            // Answer record: a name pointer to offset 12 (the echoed question name), type A, class
            // IN, TTL 60 seconds, and a 4-byte data length followed by the address.
            out.write(new byte[]{(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4}, 0, 12);
            out.write(ip, 0, 4);
        }
        return out.toByteArray();
    }
}
