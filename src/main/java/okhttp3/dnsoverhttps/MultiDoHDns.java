/*
 * Resolves hostnames by racing several DNS-over-HTTPS resolvers on a shared daemon thread pool and
 * returning the first non-empty answer, which is cached per hostname for five minutes. The
 * constructor fills the chain and gives each resolver literal IP bootstrap hosts, so reaching a
 * resolver needs no earlier name lookup; a resolver that fails to build is skipped without notice.
 * lookup and lookupHttpsForwardSync use the same race but keep separate caches. When no resolver
 * answers, lookup falls back to a hand-built UDP query and then to the system resolver, while the
 * forward lookup returns an empty array. The code only ever overwrites cache entries; it never
 * removes them.
 */
package okhttp3.dnsoverhttps;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class MultiDoHDns extends DnsOverHttps {

    /**
     * 5 * 60 * 1000 = 300000 ms; an older entry is ignored but stays in its map.
     */
    private static final long DNS_CACHE_TTL_MS = 5 * 60 * 1000L;

    /**
     * The first completed non-empty result wins, so order here only sets submission order.
     */
    private final List<DnsOverHttps> chain = new ArrayList<>();
    private final Dns tail = new Udp114Dns();
    /**
     * The pool creates threads on demand and reuses idle ones; daemon threads keep a lookup stuck
     * past its timeout from holding the JVM open.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "multidoh");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Each value is {result, Long timestamp in ms}, read back by casting index 0 and index 1.
     */
    private final ConcurrentHashMap<String, Object[]> lookupCache = new ConcurrentHashMap<String, Object[]>();
    private final ConcurrentHashMap<String, Object[]> fwdCache = new ConcurrentHashMap<String, Object[]>();

    public MultiDoHDns(OkHttpClient client) {
        super(new DnsOverHttps.Builder().client(client).url(HttpUrl.get("https://dns.alidns.com/dns-query")));
        // Each add appends at most one resolver, so the logged chain size is below three if a URL
        // or build throws.
        add(client, "https://dns.alidns.com/dns-query", "223.5.5.5", "223.6.6.6");
        add(client, "https://doh.pub/dns-query", "1.12.12.12", "120.53.53.53");
        add(client, "https://doh.360.cn/dns-query", "123.6.48.18", "101.199.254.118", "112.65.69.15");
        Log.w("P2P-LIVE", "MULTIDOH_INIT chain=" + chain.size());
    }

    /**
     * Literal IPs parse in getByName without a network lookup; an address that fails is dropped
     * and the resolver is built with the rest. post(false) sends queries as GET.
     */
    private void add(OkHttpClient client, String url, String... boot) {
        List<InetAddress> bs = new ArrayList<InetAddress>();
        for (int i = 0; i < boot.length; i++) {
            try {
                bs.add(InetAddress.getByName(boot[i]));
            } catch (Throwable ignore) {
            }
        }
        try {
            chain.add(new DnsOverHttps.Builder().client(client).url(HttpUrl.get(url)).bootstrapDnsHosts(bs).post(false).build());
        } catch (Throwable ignore) {
        }
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        Object[] cached = lookupCache.get(hostname);
        // A stale or empty cached entry falls through to a fresh race, e.g. one stored 400000 ms
        // ago exceeds 300000.
        if (cached != null && System.currentTimeMillis() - (Long) cached[1] < DNS_CACHE_TTL_MS) {
            List<InetAddress> r = (List<InetAddress>) cached[0];
            if (r != null && !r.isEmpty()) return r;
        }
        // Query all DoH resolvers in parallel and take the first non-empty answer
        ExecutorCompletionService<List<InetAddress>> cs = new ExecutorCompletionService<List<InetAddress>>(pool);
        int submitted = 0;
        for (int i = 0; i < chain.size(); i++) {
            final DnsOverHttps dns = chain.get(i);
            try {
                cs.submit(new Callable<List<InetAddress>>() {
                    // An exception becomes null, so a failing resolver counts as a finished but
                    // unusable result rather than aborting the race.
                    public List<InetAddress> call() {
                        try {
                            return dns.lookup(hostname);
                        } catch (Throwable t) {
                            return null;
                        }
                    }
                });
                submitted++;
            } catch (Throwable ignore) {
            }
        }
        // Results arrive in completion order and each poll waits up to 3 s, so three resolvers can
        // take about 9 s in the worst case. Any 3 s gap with nothing finished ends the race;
        // unfinished tasks keep running and their results are discarded.
        for (int i = 0; i < submitted; i++) {
            try {
                Future<List<InetAddress>> f = cs.poll(3, TimeUnit.SECONDS);
                if (f == null) break;
                List<InetAddress> r = f.get();
                if (r != null && !r.isEmpty()) {
                    lookupCache.put(hostname, new Object[]{r, System.currentTimeMillis()});
                    return r;
                }
            } catch (Throwable ignore) {
            }
        }
        // Reached when every resolver gave null or empty, the race timed out, or the chain is
        // empty; results from this path are not cached.
        return tail.lookup(hostname);
    }

    /**
     * Same cache-then-race scheme as lookup, applied to the resolvers' byte results and stored in
     * fwdCache.
     */
    @Override
    public byte[] lookupHttpsForwardSync(final String hostname) {
        Object[] cached = fwdCache.get(hostname);
        if (cached != null && System.currentTimeMillis() - (Long) cached[1] < DNS_CACHE_TTL_MS) {
            byte[] r = (byte[]) cached[0];
            if (r != null && r.length > 0) return r;
        }
        ExecutorCompletionService<byte[]> cs = new ExecutorCompletionService<byte[]>(pool);
        int submitted = 0;
        for (int i = 0; i < chain.size(); i++) {
            final DnsOverHttps dns = chain.get(i);
            try {
                cs.submit(new Callable<byte[]>() {
                    public byte[] call() {
                        try {
                            return dns.lookupHttpsForwardSync(hostname);
                        } catch (Throwable t) {
                            return null;
                        }
                    }
                });
                submitted++;
            } catch (Throwable ignore) {
            }
        }
        for (int i = 0; i < submitted; i++) {
            try {
                Future<byte[]> f = cs.poll(3, TimeUnit.SECONDS);
                if (f == null) break;
                byte[] r = f.get();
                if (r != null && r.length > 0) {
                    fwdCache.put(hostname, new Object[]{r, System.currentTimeMillis()});
                    return r;
                }
            } catch (Throwable ignore) {
            }
        }
        // There is no fallback here, and the empty result is not cached.
        return new byte[0];
    }

    /**
     * Resolves A records with one UDP query to server and uses the system resolver when that
     * throws or finds no address.
     */
    public static final class Udp114Dns implements Dns {

        /** The DNS server the query goes to over UDP; a run may point it at another responder. */
        public static InetSocketAddress server = new InetSocketAddress("114.114.114.114", 53);

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            try {
                List<InetAddress> r = query(hostname);
                if (r != null && !r.isEmpty()) return r;
            } catch (Throwable ignore) {
            }
            return Dns.SYSTEM.lookup(hostname);
        }

        private List<InetAddress> query(String hostname) throws IOException {
            byte[] q = buildQuery(hostname);
            // Each query uses its own socket, which the finally block closes.
            DatagramSocket s = new DatagramSocket();
            try {
                s.setSoTimeout(3000);
                // The static field is read once, so one query always uses the same address and
                // port.
                InetSocketAddress dst = server;
                InetAddress srv = dst.getAddress();
                // Connecting the socket limits received packets to that peer.
                s.connect(dst);
                s.send(new DatagramPacket(q, q.length, dst));
                byte[] buf = new byte[512];
                // The whole wait is capped at 3 s: each receive timeout shrinks to the time left,
                // so stray packets cannot stretch it.
                long deadline = System.currentTimeMillis() + 3000;
                while (true) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) throw new SocketTimeoutException();
                    s.setSoTimeout((int) left);
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    // A reply is accepted only if it is at least header size, comes from the
                    // queried address and port, matches the two ID bytes and has the response bit
                    // set; any other packet is dropped and reading continues.
                    if (p.getLength() >= 12 && srv.equals(p.getAddress()) && p.getPort() == dst.getPort()
                            && buf[0] == q[0] && buf[1] == q[1] && (buf[2] & 0x80) != 0) {
                        return parseA(buf, p.getLength());
                    }
                }
            } finally {
                try {
                    s.close();
                } catch (Throwable ignore) {
                }
            }
        }

        // Builds a recursive DNS query for one A record of the given name
        private byte[] buildQuery(String name) {
            // The header holds the 16-bit ID, flags asking for recursion, a question count of one
            // and zero for the other counts. After it come each label as a length byte plus its
            // bytes, a zero terminator, then type A and class IN.
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // The random ID in 0..65535 is what query matches against the reply's first two bytes.
            int id = new SecureRandom().nextInt(65536);
            o.write((id >> 8) & 255);
            o.write(id & 255);
            o.write(0x01);
            o.write(0x00);
            o.write(0x00);
            o.write(0x01);
            o.write(0x00);
            o.write(0x00);
            o.write(0x00);
            o.write(0x00);
            o.write(0x00);
            o.write(0x00);
            String[] parts = name.split("\\.");
            for (int i = 0; i < parts.length; i++) {
                byte[] b = parts[i].getBytes();
                // The mask keeps the length within the 6 bits a DNS label length byte allows.
                o.write(b.length & 63);
                o.write(b, 0, b.length);
            }
            o.write(0x00);
            o.write(0x00);
            o.write(0x01);
            o.write(0x00);
            o.write(0x01);
            return o.toByteArray();
        }

        // Skips the single question entry and collects the IPv4 addresses of the answer records
        private List<InetAddress> parseA(byte[] b, int len) throws UnknownHostException {
            List<InetAddress> out = new ArrayList<InetAddress>();
            if (len < 12) return out;
            // The answer count is read from header bytes 6 and 7 as a big-endian value.
            int an = ((b[6] & 255) << 8) | (b[7] & 255);
            int o = 12;
            // This walks the question name's length-prefixed labels up to its zero byte; the +5
            // then skips that byte plus 2-byte type and 2-byte class.
            while (o < len && b[o] != 0) {
                o += (b[o] & 255) + 1;
            }
            o += 5;
            // o + 12 <= len leaves room for a 2-byte compressed name and the 10-byte fixed record
            // part.
            for (int i = 0; i < an && o + 12 <= len; i++) {
                // A first byte with both top bits set starts a 2-byte compression pointer;
                // otherwise labels are walked and their zero byte skipped.
                if ((b[o] & 0xC0) == 0xC0) o += 2;
                else {
                    while (o < len && b[o] != 0) {
                        o += (b[o] & 255) + 1;
                    }
                    o++;
                }
                if (o + 10 > len) break;
                // After the name, type is bytes 0-1 and data length bytes 8-9, past class and the
                // 4-byte TTL. Only type 1 with 4 data bytes adds an IPv4 address; other records
                // are skipped by their data length.
                int type = ((b[o] & 255) << 8) | (b[o + 1] & 255);
                int rdlen = ((b[o + 8] & 255) << 8) | (b[o + 9] & 255);
                o += 10;
                if (type == 1 && rdlen == 4 && o + 4 <= len) {
                    out.add(InetAddress.getByAddress(new byte[]{b[o], b[o + 1], b[o + 2], b[o + 3]}));
                }
                o += rdlen;
            }
            return out;
        }
    }
}
