/*
 * Builds HttpURLConnection objects that share the connect and read timeouts and the redirect
 * choice fixed at construction, plus a JSON Accept header. Each call opens a fresh, not yet
 * connected connection, so settings take effect when the caller first requests the response.
 */
package com.amazon.geo.platform.restclient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HttpUrlConnection factory.
 */
public class HttpURLConnectionFactory {

    private final int mConnectionTimeout;

    private final int mReadTimeout;

    private final boolean mFollowRedirects;

    public HttpURLConnectionFactory(final int connectionTimeoutInMs, final int readTimeoutInMs,
            final boolean followRedirects) {
        mConnectionTimeout = connectionTimeoutInMs;
        mReadTimeout = readTimeoutInMs;
        mFollowRedirects = followRedirects;
    }

    public HttpURLConnection getHttpURLConnection(final URL url) throws IOException {
        @SuppressWarnings("null")
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Applies only to this connection, not to the JVM-wide redirect default.
        urlConnection.setInstanceFollowRedirects(mFollowRedirects);
        urlConnection.setConnectTimeout(mConnectionTimeout);
        urlConnection.setReadTimeout(mReadTimeout);
        urlConnection.setRequestProperty("Accept", "application/json");
        return urlConnection;
    }

    public static HttpURLConnectionFactory getInstanceFromConfig() {
        // Fifteen-second connect and read timeouts, with redirects left to the caller.
        return new HttpURLConnectionFactory(15000, 15000, false);
    }
}
