// Stand-in for the removed framework class android.net.http.AndroidHttpClient (gone from the SDK).
package android.net.http;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Thin {@link HttpClient} over Apache httpclient 4.x: every call is delegated to a
 * {@link DefaultHttpClient} with a thread-safe pooled connection manager and the given user agent.
 * Its https scheme uses the JVM's default TLS context and checks the server's host name, as the
 * framework's did (httpclient's own https scheme can't load beside android-all's older copies of
 * org.apache.http.conn.ssl).
 * Only {@link #newInstance(String)} and {@link #close()} are added beyond the HttpClient interface.
 */
@SuppressWarnings("deprecation")
public final class AndroidHttpClient implements HttpClient {

    /** Socket and connect timeout, as in the old framework class (60 s). */
    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final DefaultHttpClient mDelegate;

    private AndroidHttpClient(final DefaultHttpClient delegate) {
        mDelegate = delegate;
    }

    /**
     * Creates a new client that sends the given User-Agent header.
     *
     * @param userAgent value of the User-Agent header, may be null for the httpclient default
     */
    public static AndroidHttpClient newInstance(final String userAgent) {
        // Unlike the framework's newInstance, which turned redirect handling off so that 3xx
        // answers came back to the caller, this stub leaves httpclient's default redirect handling
        // on, so the client follows redirects itself.
        final DefaultHttpClient client =
                new DefaultHttpClient(new PoolingClientConnectionManager());
        final HttpParams params = client.getParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        if (userAgent != null) {
            HttpProtocolParams.setUserAgent(params, userAgent);
        }
        try {
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443,
                    new TlsSocketFactory(SSLContext.getDefault().getSocketFactory())));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // The framework's client also added a request interceptor that threw a RuntimeException
        // when a request was sent on the main looper's thread. This stub has no such check, so
        // execute sends from whatever thread calls it.
        return new AndroidHttpClient(client);
    }

    /** Releases the connections of this client. It must not be used afterwards. */
    public void close() {
        mDelegate.getConnectionManager().shutdown();
    }

    @Override
    public HttpParams getParams() {
        return mDelegate.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return mDelegate.getConnectionManager();
    }

    @Override
    public HttpResponse execute(final HttpUriRequest request) throws IOException {
        return mDelegate.execute(request);
    }

    @Override
    public HttpResponse execute(final HttpUriRequest request, final HttpContext context)
            throws IOException {
        return mDelegate.execute(request, context);
    }

    @Override
    public HttpResponse execute(final HttpHost target, final HttpRequest request)
            throws IOException {
        return mDelegate.execute(target, request);
    }

    @Override
    public HttpResponse execute(final HttpHost target, final HttpRequest request,
            final HttpContext context) throws IOException {
        return mDelegate.execute(target, request, context);
    }

    @Override
    public <T> T execute(final HttpUriRequest request,
            final ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        return mDelegate.execute(request, responseHandler);
    }

    @Override
    public <T> T execute(final HttpUriRequest request,
            final ResponseHandler<? extends T> responseHandler, final HttpContext context)
            throws IOException, ClientProtocolException {
        return mDelegate.execute(request, responseHandler, context);
    }

    @Override
    public <T> T execute(final HttpHost target, final HttpRequest request,
            final ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        return mDelegate.execute(target, request, responseHandler);
    }

    @Override
    public <T> T execute(final HttpHost target, final HttpRequest request,
            final ResponseHandler<? extends T> responseHandler, final HttpContext context)
            throws IOException, ClientProtocolException {
        return mDelegate.execute(target, request, responseHandler, context);
    }

    /**
     * Opens https connections: a plain socket connected within the connection timeout, then
     * wrapped in TLS for the target host, whose certificate must match that name.
     */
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
