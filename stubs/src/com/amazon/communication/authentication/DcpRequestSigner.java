/*
 * Stand-in for the device's request signing library (DCP authentication): signs outgoing requests
 * for the account signed in on the device (the sign-in stand-in, MAPAccountManager). With
 * no account signed in a request cannot be signed, which is MissingCredentialsException. The
 * "signature" is a SHA-256 digest of the request line, time and account, not a real device-key
 * signature; the stand-in servers do not check it.
 */
package com.amazon.communication.authentication;

import amazon.communication.MissingCredentialsException;

import android.content.Context;

import com.amazon.identity.auth.device.api.MAPAccountManager;

import org.apache.http.client.methods.HttpUriRequest;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class DcpRequestSigner {

    /** The account the request is made for. */
    public static final String HEADER_TOKEN = "x-adp-token";
    /** The digest and, after a colon, the signing time in ms since the epoch. */
    public static final String HEADER_SIGNATURE = "x-adp-signature";
    public static final String HEADER_ALGORITHM = "x-adp-alg";
    private static final String ALGORITHM = "SHA256:1.0";

    private final MAPAccountManager mAccountManager;
    private volatile boolean mClosed;

    public DcpRequestSigner(final Context context) {
        mAccountManager = new MAPAccountManager(context);
    }

    /**
     * Adds the signing headers for the currently signed-in account, replacing earlier ones.
     *
     * @throws MissingCredentialsException if no account is signed in
     * @throws IllegalStateException if the signer was closed
     */
    public void signRequest(final HttpUriRequest request) throws MissingCredentialsException {
        if (mClosed) {
            throw new IllegalStateException("DcpRequestSigner is closed");
        }
        final String account = mAccountManager.getAccount();
        if (account == null) {
            throw new MissingCredentialsException("No account signed in; cannot sign request");
        }
        final URI uri = request.getURI();
        final String time = Long.toString(System.currentTimeMillis());
        final String signed = request.getMethod() + "\n" + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + "\n" + time + "\n" + account;
        request.setHeader(HEADER_TOKEN, account);
        request.setHeader(HEADER_ALGORITHM, ALGORITHM);
        request.setHeader(HEADER_SIGNATURE, digest(signed) + ":" + time);
    }

    /** Releases the signer; it signs nothing afterwards. Closing twice is harmless. */
    public void close() {
        mClosed = true;
    }

    private static String digest(final String text) {
        try {
            final MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(sha.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
