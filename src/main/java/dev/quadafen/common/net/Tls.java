package dev.quadafen.common.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS client sockets to the Quadafen server. A fingerprint pins the SHA-256 of the server's
 * certificate; without one the JDK's normal trust and host name check apply.
 */
public final class Tls {
    private Tls() {}

    /** Connects and finishes the handshake, so a wrong certificate fails here. */
    public static SSLSocket connect(String host, int port, String fingerprint, int timeoutMs) throws IOException {
        String pin = fingerprint == null ? "" : fingerprint.replaceAll("[:\\s]", "").toLowerCase(Locale.ROOT);
        SSLSocketFactory factory;
        try {
            if (pin.isEmpty()) {
                factory = SSLContext.getDefault().getSocketFactory();
            } else {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[]{new Pinned(pin)}, null);
                factory = ctx.getSocketFactory();
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("tls unavailable", e);
        }
        Socket raw = new Socket();
        try {
            raw.connect(new InetSocketAddress(host, port), timeoutMs);
            // The host name goes out as SNI when it is a name.
            SSLSocket s = (SSLSocket) factory.createSocket(raw, host, port, true);
            if (pin.isEmpty()) {
                SSLParameters p = s.getSSLParameters();
                p.setEndpointIdentificationAlgorithm("HTTPS");
                s.setSSLParameters(p);
            }
            // A stalled handshake surfaces as SocketTimeoutException.
            s.setSoTimeout(timeoutMs);
            s.startHandshake();
            s.setSoTimeout(0);
            return s;
        } catch (IOException | RuntimeException e) {
            raw.close();
            throw e;
        }
    }

    /** Accepts exactly the certificate whose DER encoding hashes to the pin. */
    private record Pinned(String pin) implements X509TrustManager {
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) throw new CertificateException("no certificate");
            byte[] hash;
            try {
                hash = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            if (!HexFormat.of().formatHex(hash).equals(pin)) {
                throw new CertificateException("certificate does not match the pinned fingerprint");
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("client side not supported");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
