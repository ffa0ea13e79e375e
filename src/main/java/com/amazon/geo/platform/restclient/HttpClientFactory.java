package com.amazon.geo.platform.restclient;

import android.net.http.AndroidHttpClient;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the Apache HTTP clients used to talk to remote services.
 */
public final class HttpClientFactory {

    private static final int HTTPS_PORT = 443;

    private HttpClientFactory() {
    }

    /**
     * Returns a new {@link AndroidHttpClient} sending the given User-Agent, whose https scheme uses
     * a TLS context built here and verifies the server's host name (RFC 2818). The context trusts the trust
     * store named by the javax.net.ssl.trustStore system properties (type, password), or the
     * platform's default certificates when none is named, and presents the client key named by
     * javax.net.ssl.keyStore, if any. Plain http is left as the client's default. The caller owns
     * the client and must close it.
     *
     * @param userAgent value of the User-Agent header
     * @throws IOException if a named store cannot be read or its type is not supported
     * @throws CertificateException if a certificate of a named store cannot be loaded
     * @throws NoSuchAlgorithmException if TLS or a store's algorithm is not available
     * @throws UnrecoverableKeyException if the client key cannot be recovered with its password
     * @throws KeyManagementException if the TLS context cannot be initialised
     */
    @SuppressWarnings("deprecation")
    public static HttpClient getSecureHttpClient(final String userAgent)
            throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException,
            CertificateException, IOException {
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers(), trustManagerFactory().getTrustManagers(), null);

        final AndroidHttpClient client = AndroidHttpClient.newInstance(userAgent);
        try {
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", HTTPS_PORT,
                    new TlsSocketFactory(sslContext.getSocketFactory())));
        } catch (RuntimeException e) {
            client.close();
            throw e;
        }
        return client;
    }

    private static TrustManagerFactory trustManagerFactory()
            throws NoSuchAlgorithmException, CertificateException, IOException {
        final TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // A null store makes the factory use the platform's default certificates.
            factory.init(loadStore("javax.net.ssl.trustStore"));
        } catch (KeyStoreException e) {
            throw new IOException("Cannot use the trust store", e);
        }
        return factory;
    }

    private static KeyManager[] keyManagers() throws NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException, IOException {
        final KeyStore store = loadStore("javax.net.ssl.keyStore");
        if (store == null) {
            return null;
        }
        final KeyManagerFactory factory =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        try {
            factory.init(store, password("javax.net.ssl.keyStore"));
        } catch (KeyStoreException e) {
            throw new IOException("Cannot use the key store", e);
        }
        return factory.getKeyManagers();
    }

    /**
     * Loads the store named by the system property prefix (file, "Type" and "Password" suffixes),
     * or returns null when the file property is unset or "NONE".
     */
    private static KeyStore loadStore(final String property)
            throws NoSuchAlgorithmException, CertificateException, IOException {
        final String file = System.getProperty(property);
        if (file == null || file.isEmpty() || "NONE".equals(file)) {
            return null;
        }
        final String type = System.getProperty(property + "Type", KeyStore.getDefaultType());
        final KeyStore store;
        try {
            store = KeyStore.getInstance(type);
        } catch (KeyStoreException e) {
            throw new IOException("Unsupported store type " + type + " for " + file, e);
        }
        final InputStream in = new FileInputStream(file);
        try {
            store.load(in, password(property));
        } finally {
            in.close();
        }
        return store;
    }

    private static char[] password(final String property) {
        final String password = System.getProperty(property + "Password");
        return password == null ? null : password.toCharArray();
    }

    /**
     * Opens TLS connections for httpclient's https scheme: a plain socket is connected with the
     * connection timeout, then wrapped in TLS for the target host name, whose certificate must
     * match that name.
     */
    @SuppressWarnings("deprecation")
    private static final class TlsSocketFactory implements SchemeLayeredSocketFactory {

        private final SSLSocketFactory mFactory;

        TlsSocketFactory(final SSLSocketFactory factory) {
            mFactory = factory;
        }

        @Override
        public Socket createSocket(final HttpParams params) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(final Socket socket, final InetSocketAddress remoteAddress,
                final InetSocketAddress localAddress, final HttpParams params)
                throws IOException, ConnectTimeoutException {
            final Socket sock = socket != null ? socket : createSocket(params);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            try {
                sock.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
            } catch (SocketTimeoutException e) {
                sock.close();
                throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
            }
            final String host = remoteAddress instanceof HttpInetSocketAddress
                    ? ((HttpInetSocketAddress) remoteAddress).getHttpHost().getHostName()
                    : remoteAddress.getHostString();
            return createLayeredSocket(sock, host, remoteAddress.getPort(), params);
        }

        @Override
        public Socket createLayeredSocket(final Socket socket, final String target, final int port,
                final HttpParams params) throws IOException {
            final SSLSocket ssl = (SSLSocket) mFactory.createSocket(socket, target, port, true);
            try {
                final SSLParameters parameters = ssl.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(parameters);
                ssl.startHandshake();
            } catch (IOException e) {
                ssl.close();
                throw e;
            }
            return ssl;
        }

        @Override
        public boolean isSecure(final Socket sock) {
            return sock instanceof SSLSocket;
        }
    }
}
