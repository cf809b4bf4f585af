/*
 * Stand-in, built with the app: a small working replacement for okhttp3.dnsoverhttps.DnsOverHttps
 * of okhttp-dnsoverhttps, whose served versions don't fit MultiDoHDns (4.x is final and has no
 * (Builder) constructor; no version has lookupHttpsForwardSync). It holds only what MultiDoHDns
 * uses.
 */
package okhttp3.dnsoverhttps;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.ByteString;

/**
 * DNS over HTTPS (RFC 8484): an A query for the host goes as application/dns-message to the DoH
 * URL over the given client. With bootstrap hosts, the DoH server's own name resolves to them.
 */
public class DnsOverHttps implements Dns {
    private static final MediaType DNS_MESSAGE = MediaType.get("application/dns-message");

    private final OkHttpClient client;
    private final HttpUrl url;
    private final boolean post;

    DnsOverHttps(Builder builder) {
        this.url = builder.url;
        this.post = builder.post;
        final List<InetAddress> bootstrap = builder.bootstrapDnsHosts;
        if (bootstrap == null) {
            this.client = builder.client;
        } else {
            final String dohHost = url.host();
            this.client = builder.client.newBuilder().dns(new Dns() {
                @Override
                public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                    if (!hostname.equals(dohHost)) {
                        throw new UnknownHostException("BootstrapDns called for " + hostname + " instead of " + dohHost);
                    }
                    return bootstrap;
                }
            }).build();
        }
    }

    /** The IPv4 addresses of the answer; throws when the exchange fails or gives none. */
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> result = new ArrayList<>();
        try {
            ByteBuffer m = ByteBuffer.wrap(exchange(hostname));
            m.position(4);
            int questions = m.getShort() & 0xffff;
            int answers = m.getShort() & 0xffff;
            m.position(12);
            for (int i = 0; i < questions; i++) {
                skipName(m);
                m.position(m.position() + 4);
            }
            for (int i = 0; i < answers; i++) {
                skipName(m);
                int type = m.getShort() & 0xffff;
                // Class 2 and TTL 4 bytes, then the data length.
                m.position(m.position() + 6);
                byte[] data = new byte[m.getShort() & 0xffff];
                m.get(data);
                if (type == 1 && data.length == 4) {
                    result.add(InetAddress.getByAddress(hostname, data));
                }
            }
        } catch (IOException | RuntimeException e) {
            UnknownHostException failure = new UnknownHostException(hostname);
            failure.initCause(e);
            throw failure;
        }
        if (result.isEmpty()) {
            throw new UnknownHostException(hostname);
        }
        return result;
    }

    /** The raw DNS response message the server gave to an A query for the host; empty when none. */
    public byte[] lookupHttpsForwardSync(String hostname) {
        try {
            return exchange(hostname);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private byte[] exchange(String hostname) throws IOException {
        byte[] query = encodeQuery(hostname);
        Request.Builder request = new Request.Builder().header("Accept", "application/dns-message");
        if (post) {
            request.url(url).post(RequestBody.create(query, DNS_MESSAGE));
        } else {
            String dns = ByteString.of(query).base64Url().replace("=", "");
            request.url(url.newBuilder().addQueryParameter("dns", dns).build());
        }
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("DoH " + url + " HTTP " + response.code());
            }
            return response.body().bytes();
        }
    }

    /** ID 0 (as RFC 8484 advises), recursion desired, one question: type A, class IN. */
    private static byte[] encodeQuery(String hostname) {
        Buffer q = new Buffer();
        q.writeShort(0).writeShort(0x0100).writeShort(1).writeShort(0).writeShort(0).writeShort(0);
        for (String label : hostname.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            q.writeByte(bytes.length).write(bytes);
        }
        q.writeByte(0).writeShort(1).writeShort(1);
        return q.readByteArray();
    }

    /** Steps over a name: labels up to the zero byte, or a 2-byte compression pointer. */
    private static void skipName(ByteBuffer m) {
        while (true) {
            int length = m.get() & 0xff;
            if (length == 0) {
                return;
            }
            if ((length & 0xc0) == 0xc0) {
                m.get();
                return;
            }
            m.position(m.position() + length);
        }
    }

    public static final class Builder {
        OkHttpClient client;
        HttpUrl url;
        List<InetAddress> bootstrapDnsHosts;
        boolean post;

        public Builder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder url(HttpUrl url) {
            this.url = url;
            return this;
        }

        public Builder bootstrapDnsHosts(List<InetAddress> bootstrapDnsHosts) {
            this.bootstrapDnsHosts = bootstrapDnsHosts;
            return this;
        }

        public Builder post(boolean post) {
            this.post = post;
            return this;
        }

        public DnsOverHttps build() {
            return new DnsOverHttps(this);
        }
    }
}
