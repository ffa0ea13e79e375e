/*
 * Builds each HTTP client fresh from a user-agent string; nothing is cached or shared between
 * callers.
 */
package com.amazon.geo.platform.restclient;

import android.net.http.AndroidHttpClient;

import org.apache.http.client.HttpClient;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Builds the HTTP clients used to talk to remote services.
 */
public final class HttpClientFactory {

    /**
     * Private, so the class serves only its static factory and cannot be instantiated from
     * outside.
     */
    private HttpClientFactory() {
    }

    /**
     * Returns a new {@link AndroidHttpClient} sending the given User-Agent; its https connections
     * verify the server's certificate and host name. The caller owns the client and must close it.
     *
     * @param userAgent value of the User-Agent header
     */
    public static HttpClient getSecureHttpClient(final String userAgent)
            throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException,
            CertificateException, IOException {
        // Each call returns a new client, so a caller that wants to reuse connections keeps the
        // one it got instead of asking again.
        return AndroidHttpClient.newInstance(userAgent);
    }
}
