/*
 * Supplies an SSLSocketFactory for dedicated connections that accepts a server if either the
 * platform trust store or the certificates in the ca_modern.pem asset accept its chain. It also
 * restricts each socket to the supported ones among TLSv1, TLSv1.1 and TLSv1.2. getSocketFactory
 * builds both trust managers once, joins them in a CompositeTrustManager inside a TLS SSLContext,
 * and keeps that context in a static field. Each call then wraps the context's factory in a new
 * CompatSocketFactory. Process-wide SSL defaults are left untouched.
 */
package org.calravan.play.source;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 金矿信任层。
 *
 * 默认 TrustManager 来自系统；不修改应用全局 SSL 默认行为。本类只给金矿连接提供：
 *   CompositeTrustManager — 行为 = 系统信任 OR assets/ca_modern.pem
 *   CompatSocketFactory   — 只保留设备支持的 TLSv1/TLSv1.1/TLSv1.2 协议
 */
public final class GoldMineTrust {
    private static final String CA_ASSET = "ca_modern.pem";
    private static volatile SSLContext sslContext;
    /**
     * Set before the build is attempted, so a build that fails, or finds no trust manager, is
     * never repeated and later calls keep returning null.
     */
    private static volatile boolean tried;

    /** assets/ca_modern.pem 内置证书包 -> 独立 X509TrustManager */
    public static X509TrustManager loadBundledTrustManager(Context ctx) {
        // Every certificate in the PEM bundle goes into an empty in-memory KeyStore under aliases
        // ca0, ca1 and so on. That store becomes the only trust anchor set of the returned
        // manager. An unreadable or certificate-free asset gives null.
        InputStream in = null;
        try {
            in = ctx.getAssets().open(CA_ASSET);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certs = cf.generateCertificates(in);
            if (certs == null || certs.isEmpty()) return null;
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore must be loaded before entries can be set; null arguments create an empty
            // store.
            ks.load(null, null);
            int i = 0;
            for (Certificate c : certs) {
                ks.setCertificateEntry("ca" + i, c);
                i++;
            }
            return createTrustManager(ks);
        } catch (Throwable t) {
            return null;
        } finally {
            if (in != null) { try { in.close(); } catch (Throwable ig) {} }
        }
    }

    /**
     * When ks is null, the factory uses the platform's default trust store, which is how
     * getSocketFactory obtains the system manager. The method returns the first X509TrustManager
     * offered, or null if there is none or on any error.
     */
    public static X509TrustManager createTrustManager(KeyStore ks) {
        try {
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 懒加载金矿专用 SSLSocketFactory。不可用时返回 null。 */
    public static SSLSocketFactory getSocketFactory(Context ctx) {
        // tried is re-read inside the lock so that concurrent first callers build only once. A
        // null context skips the build without setting tried, so a later call with a context can
        // still perform it.
        if (!tried && ctx != null) {
            synchronized (GoldMineTrust.class) {
                if (!tried) {
                    tried = true;
                    try {
                        X509TrustManager sys = createTrustManager(null);
                        X509TrustManager bundled = loadBundledTrustManager(ctx);
                        // One manager is enough, because CompositeTrustManager skips a null side;
                        // if both are null, no context is made.
                        if (sys != null || bundled != null) {
                            TrustManager composite = new CompositeTrustManager(sys, bundled);
                            SSLContext ssl = SSLContext.getInstance("TLS");
                            ssl.init(null, new TrustManager[]{composite}, null);
                            sslContext = ssl;
                        }
                    } catch (Throwable t) {
                        sslContext = null;
                    }
                }
            }
        }
        SSLContext ssl = sslContext;
        if (ssl == null) return null;
        try {
            // A new wrapper on each call, all sharing the one cached context.
            return new CompatSocketFactory(ssl.getSocketFactory());
        } catch (Throwable t) {
            return null;
        }
    }

    /** 系统信任 OR 内置证书: 行为 = 系统信任 OR assets/ca_modern.pem */
    public static final class CompositeTrustManager implements X509TrustManager {
        private final X509TrustManager sys;
        private final X509TrustManager bundled;
        private final X509Certificate[] issuers;

        public CompositeTrustManager(X509TrustManager sys, X509TrustManager bundled) {
            this.sys = sys;
            this.bundled = bundled;
            // Issuers are collected once, system first then bundled, with duplicates kept.
            ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
            if (sys != null) addAcceptedIssuers(list, sys);
            if (bundled != null) addAcceptedIssuers(list, bundled);
            this.issuers = list.toArray(new X509Certificate[0]);
        }

        public static void addAcceptedIssuers(List<X509Certificate> list, X509TrustManager tm) {
            try {
                X509Certificate[] accepted = tm.getAcceptedIssuers();
                if (accepted != null) for (X509Certificate c : accepted) list.add(c);
            } catch (Throwable ig) {}
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client chains are checked only by the system manager; if it is absent, the method
            // returns without throwing.
            if (sys != null) sys.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The system manager is tried first and the bundled one second, and the first that
            // accepts ends the check. If both reject, the bundled manager's exception is thrown,
            // because it overwrites last.
            CertificateException last = null;
            if (sys != null) {
                try {
                    sys.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    last = e;
                }
            }
            if (bundled != null) {
                try {
                    bundled.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    last = e;
                }
            }
            // For logging only: the subject "CN=example.org, O=Foo" gives the leaf example.org,
            // the text from after "CN=" up to the next comma. A DN without CN= is logged whole,
            // and an empty chain logs "?".
            String leaf = "?";
            if (chain != null && chain.length > 0) {
                try {
                    X509Certificate lc = chain[0];
                    String dn = lc.getSubjectDN() == null ? "" : lc.getSubjectDN().getName();
                    int cn = dn.indexOf("CN=");
                    if (cn >= 0) {
                        int comma = dn.indexOf(',', cn);
                        leaf = dn.substring(cn + 3, comma < 0 ? dn.length() : comma);
                    } else {
                        leaf = dn;
                    }
                } catch (Throwable ig) {}
            }
            Log.w("P2P-LIVE", "GMSEC_CERT_REJECT leaf=" + leaf
                    + " reason=" + (last == null ? "no_trust_manager" : last.getMessage()));
            // With neither manager present, last stays null and a generic exception still fails
            // the handshake.
            throw last != null ? last : new CertificateException("GoldMineTrust: no trust manager available");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return issuers;
        }
    }

    /**
     * 连接层过滤：把启用的协议限制为 TLSv1/TLSv1.1/TLSv1.2 中设备支持的那些；
     * 一个都不支持时保持套接字原样。
     */
    public static final class CompatSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;
        private static final String[] WANT = {"TLSv1", "TLSv1.1", "TLSv1.2"};

        public CompatSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        /**
         * Intersects WANT with the socket's supported protocols, keeping WANT's order. For
         * example, supported [TLSv1.2, TLSv1.3] leaves only TLSv1.2 enabled. If nothing matches,
         * if setting fails, or if the socket is not an SSLSocket, the socket is returned
         * unchanged.
         */
        public final Socket restrictProtocols(Socket s) {
            if (s instanceof SSLSocket) {
                try {
                    SSLSocket ssl = (SSLSocket) s;
                    List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
                    ArrayList<String> keep = new ArrayList<String>();
                    for (String w : WANT) if (supported.contains(w)) keep.add(w);
                    if (!keep.isEmpty()) ssl.setEnabledProtocols(keep.toArray(new String[0]));
                } catch (Throwable ignore) {}
            }
            return s;
        }

        @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
        /**
         * Every createSocket overload delegates first and then passes the new socket through
         * restrictProtocols, so the restriction holds whichever overload a client calls.
         */
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return restrictProtocols(delegate.createSocket(s, host, port, autoClose));
        }
        @Override public Socket createSocket(String host, int port) throws IOException {
            return restrictProtocols(delegate.createSocket(host, port));
        }
        @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return restrictProtocols(delegate.createSocket(host, port, localHost, localPort));
        }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return restrictProtocols(delegate.createSocket(host, port));
        }
        @Override public Socket createSocket(InetAddress address, int port, InetAddress localHost, int localPort) throws IOException {
            return restrictProtocols(delegate.createSocket(address, port, localHost, localPort));
        }
    }
}
