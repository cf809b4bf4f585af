/*
 * Makes HTTPS connections to the VpsEndpoint host trust only the certificate stored in the asset
 * vc.dat, and limits their TLS versions through a wrapping socket factory. The first qualifying
 * call builds a one-certificate keystore, trust manager and SSLContext under a class lock. Later
 * calls reuse the cached socketFactory. Connections to any other host, and plain HTTP, are left
 * unchanged.
 */
package org.calravan.play.source;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * PinnedHttp —— 对 VpsEndpoint 主机的 HTTPS 连接使用钉证书（assets/vc.dat）的 SocketFactory。
 */
public final class PinnedHttp {

    private static volatile OkHttpClient  client;
    private static volatile SSLSocketFactory socketFactory;
    private static volatile X509TrustManager trustManager;
    private static volatile SSLContext     sslContext;

    /** 仅当连接为 HTTPS 且主机是 VpsEndpoint 主机时生效；首次调用懒加载钉证书，加载失败则不改连接。 */
    public static void applyPinnedSocketFactory(HttpURLConnection conn, Context ctx) {
        if (!(conn instanceof HttpsURLConnection)) return;
        URL url = conn.getURL();
        // The host comparison is an exact, case-sensitive string match against
        // VpsEndpoint.getHost().
        if (url == null || VpsEndpoint.getHost() == null || !VpsEndpoint.getHost().equals(url.getHost())) return;
        // Double-checked lazy init: sslContext is assigned last, so a non-null sslContext means
        // socketFactory is already set. A null ctx skips init, and the connection is then only
        // changed if an earlier call succeeded.
        if (sslContext == null && ctx != null) {
            synchronized (PinnedHttp.class) {
                if (sslContext == null) {
                    try {
                        InputStream in;
                        in = ctx.getAssets().open("vc.dat");
                        try {
                            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
                            in.close();
                            in = null;
                            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                            // An empty in-memory keystore holding just this certificate, so server
                            // chains must lead to it to pass verification.
                            ks.load(null, null);
                            ks.setCertificateEntry("xhvps", cert);
                            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            tmf.init(ks);
                            javax.net.ssl.TrustManager[] tms = tmf.getTrustManagers();
                            // The first trust manager from the default factory is used; with a
                            // keystore-based init it is an X509TrustManager.
                            trustManager = (X509TrustManager) tms[0];
                            SSLContext sc = SSLContext.getInstance("TLS");
                            sc.init(null, new javax.net.ssl.TrustManager[]{trustManager}, null);
                            socketFactory = new TlsCompatSocketFactory(sc.getSocketFactory());
                            sslContext = sc;
                        } finally {
                            if (in != null) in.close();
                        }
                    } catch (Throwable ignore) { }
                }
            }
        }
        if (socketFactory != null) ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
    }

    /** 包装 SSLSocketFactory：建 Socket 时把启用协议限定为 TLSv1/1.1/1.2 中 Socket 支持的那些。 */
    public static final class TlsCompatSocketFactory extends SSLSocketFactory {
        private static final String[] WANT = {"TLSv1", "TLSv1.1", "TLSv1.2"};
        private final SSLSocketFactory delegate;
        public TlsCompatSocketFactory(SSLSocketFactory delegate) { this.delegate = delegate; }
        /**
         * Enables the intersection of WANT with the socket's supported protocols, in WANT order.
         * For example, a socket supporting TLSv1.2 and TLSv1.3 ends with only TLSv1.2 enabled. If
         * none match, or the socket isn't an SSLSocket, it is returned unchanged.
         */
        public final java.net.Socket enableCompatibleTls(java.net.Socket s) {
            if (s instanceof javax.net.ssl.SSLSocket) {
                try {
                    javax.net.ssl.SSLSocket ss = (javax.net.ssl.SSLSocket) s;
                    java.util.List<String> sup = java.util.Arrays.asList(ss.getSupportedProtocols());
                    java.util.ArrayList<String> keep = new java.util.ArrayList<String>();
                    for (String v : WANT) if (sup.contains(v)) keep.add(v);
                    if (!keep.isEmpty()) ss.setEnabledProtocols(keep.toArray(new String[0]));
                } catch (Throwable ignore) { }
            }
            return s;
        }
        /**
         * Each createSocket overload delegates and then passes the result through
         * enableCompatibleTls; the cipher suite methods pass straight through.
         */
        @Override public java.net.Socket createSocket(java.net.Socket s, String h, int p, boolean a) throws java.io.IOException { return enableCompatibleTls(delegate.createSocket(s, h, p, a)); }
        @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
        @Override public java.net.Socket createSocket(String h, int p) throws java.io.IOException { return enableCompatibleTls(delegate.createSocket(h, p)); }
        @Override public java.net.Socket createSocket(String h, int p, java.net.InetAddress l, int lp) throws java.io.IOException { return enableCompatibleTls(delegate.createSocket(h, p, l, lp)); }
        @Override public java.net.Socket createSocket(java.net.InetAddress h, int p) throws java.io.IOException { return enableCompatibleTls(delegate.createSocket(h, p)); }
        @Override public java.net.Socket createSocket(java.net.InetAddress h, int p, java.net.InetAddress l, int lp) throws java.io.IOException { return enableCompatibleTls(delegate.createSocket(h, p, l, lp)); }
    }
}
