/*
 * Opens URL connections and, on API 23 and below, gives HTTPS connections a socket factory that
 * enables TLSv1.2, TLSv1.1 and TLSv1 on every SSL socket it creates. The factory wraps an
 * SSLContext built with the default key and trust managers, and hostname checks go to the platform
 * default verifier. Any error while installing these is swallowed and the connection is returned
 * as opened. isLikelyLegacyTlsError lets callers sort a failure by walking its cause chain.
 */
package com.tallevel.reader;

import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Compatibility helper for HTTPS on old Android versions (API 23 and below): forces TLSv1.2/TLSv1.1/TLSv1
 * and uses the platform's default trust managers, while keeping the default hostname verification.
 */
public final class LegacyHttpsCompat {
    /**
     * Static helpers only; no instances.
     */
    private LegacyHttpsCompat() {
    }

    public static HttpURLConnection open(URL url) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Non-HTTPS connections, and all connections on newer API levels, are returned without
        // changes.
        if (c instanceof HttpsURLConnection && needsLegacyHttpsCompat()) {
            final HttpsURLConnection h = (HttpsURLConnection) c;
            try {
                h.setSSLSocketFactory(new Tls12SocketFactory(legacyTrustSocketFactory()));
                // The default verifier is read once, when the connection is opened; the wrapper
                // sends every check to it.
                final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                h.setHostnameVerifier(new HostnameVerifier() {
                    @Override public boolean verify(String hostname, SSLSession session) {
                        return defaultVerifier.verify(hostname, session);
                    }
                });
            } catch (Throwable ignored) {}
        }
        return c;
    }

    private static boolean needsLegacyHttpsCompat() {
        // VERSION_CODES.M is API 23, so this holds for API 23 and below.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
    }

    private static SSLSocketFactory legacyTrustSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        final SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key and trust manager arrays make the context use the default managers.
        ctx.init(null, null, new SecureRandom());
        return ctx.getSocketFactory();
    }

    /**
     * Checks each link of the cause chain and returns true at the first match: an
     * SSLHandshakeException, a class name containing SSLHandshake or CertPathValidator, or a
     * lowercased message mentioning trust anchor, certification path or handshake. For example, an
     * IOException caused by a CertPathValidatorException matches at the second link; a null input
     * returns false.
     */
    public static boolean isLikelyLegacyTlsError(Throwable t) {
        Throwable x = t;
        while (x != null) {
            final String name = x.getClass().getName();
            final String msg = x.getMessage() == null ? "" : x.getMessage().toLowerCase();
            if (x instanceof SSLHandshakeException) return true;
            if (name.contains("SSLHandshake") || name.contains("CertPathValidator") ||
                msg.contains("trust anchor") || msg.contains("certification path") || msg.contains("handshake")) return true;
            x = x.getCause();
        }
        return false;
    }

    /**
     * Passes every call to the wrapped factory and runs each created socket through enable().
     */
    private static class Tls12SocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;
        Tls12SocketFactory(SSLSocketFactory delegate) { this.delegate = delegate; }
        @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enable(delegate.createSocket(s, host, port, autoClose));
        }
        @Override public Socket createSocket(String host, int port) throws IOException {
            return enable(delegate.createSocket(host, port));
        }
        @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enable(delegate.createSocket(host, port, localHost, localPort));
        }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return enable(delegate.createSocket(host, port));
        }
        @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enable(delegate.createSocket(address, port, localAddress, localPort));
        }
        /**
         * Sockets that are not SSLSockets are returned unchanged; if setting the protocol list
         * fails, the socket keeps its default protocols.
         */
        private Socket enable(Socket s) {
            try {
                if (s instanceof SSLSocket) {
                    ((SSLSocket) s).setEnabledProtocols(new String[]{"TLSv1.2", "TLSv1.1", "TLSv1"});
                }
            } catch (Throwable ignored) {}
            return s;
        }
    }
}
