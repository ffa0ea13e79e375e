/*
 * Stand-in for the device's request signing library: a plain stand-in that signs nothing for
 * real. A request is made for the account signed in on the device (the sign-in stand-in,
 * MAPAccountManager), named in one header; with no account signed in it cannot be signed, which
 * is MissingCredentialsException. The stand-in servers do not check the header.
 */
package com.amazon.communication.authentication;

import amazon.communication.MissingCredentialsException;

import android.content.Context;

import com.amazon.identity.auth.device.api.MAPAccountManager;

import org.apache.http.client.methods.HttpUriRequest;

public class DcpRequestSigner {

    /** The header naming the account the request is made for. */
    public static final String HEADER_ACCOUNT = "X-Account";

    private final MAPAccountManager mAccountManager;

    public DcpRequestSigner(final Context context) {
        mAccountManager = new MAPAccountManager(context);
    }

    /**
     * Marks the request as made for the signed-in account.
     *
     * @throws MissingCredentialsException if no account is signed in
     */
    public void signRequest(final HttpUriRequest request) throws MissingCredentialsException {
        final String account = mAccountManager.getAccount();
        if (account == null) {
            throw new MissingCredentialsException("No account signed in; cannot sign request");
        }
        request.setHeader(HEADER_ACCOUNT, account);
    }

    /** Releases the signer. */
    public void close() {
    }
}
