package com.amazon.geo.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Process;
import android.os.RemoteException;

import com.amazon.client.metrics.MetricEvent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.commons.codec.binary.Hex;

/**
 * Provides a Facade for retrieving Information From the Android Package
 * Manager.
 */
public class PackageManagerFacade {
    private static final boolean DEBUG = false;
    private static final String TAG = "PackageManagerFacade";

    private static final String MESSAGE_DIGEST_ALGORITHM = "MD5";

    private final PackageManager mPackageManager;
    private final MessageDigest mMessageDigest;

    /**
     * Fails at construction if MD5 is unavailable, so a created instance can always hash.
     */
    PackageManagerFacade(final PackageManager pkgManager) throws NoSuchAlgorithmException {
        mPackageManager = pkgManager;
        mMessageDigest = MessageDigest.getInstance(MESSAGE_DIGEST_ALGORITHM);
    }

    /**
     * Creates a new instance using the specified context.
     *
     * @param context
     *            The android context
     * @return A new instance
     * @throws NoSuchAlgorithmException
     *             If MD5 is not supported on this OS
     */
    static final PackageManagerFacade createNewInstance(final Context context)
            throws NoSuchAlgorithmException {
        return new PackageManagerFacade(
                context.getPackageManager());
    }

    /**
     * Hash the input bytes using MD5.
     *
     * @param toEncode
     *            The input bytes to hash
     * @return The hex-encoded hash as a String
     */
    final String getMD5HashForBytes(final byte[] toEncode) {
        // digest() resets the MessageDigest after each call, so every call hashes only its own
        // input. The 16-byte MD5 result becomes a 32-character lowercase hex string.
        mMessageDigest.update(toEncode, 0, toEncode.length);
        return new String(Hex.encodeHex(mMessageDigest.digest()));
    }

    /**
     * Matches only Process.SYSTEM_UID (1000). Other privileged UIDs, such as root (0), return
     * false.
     */
    boolean isUidSystem(final int uid) {
        return Process.SYSTEM_UID == uid;
    }

    /**
     * @param packageName
     *            The package name whose signator to hash.
     * @param me
     *            The MetricEvent that is filled out.
     * @return The MD5 Hash of the package name's signator
     * @throws CertificateException
     *             If the certificate is specified incorrectly
     * @throws NameNotFoundException
     *             If the caller's package name doesn't exist.
     */
    String getSignatureHash(final String packageName, final MetricEvent me)
            throws CertificateException, NameNotFoundException {
        final PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName,
            PackageManager.GET_SIGNATURES);

        // A null PackageInfo is reported as NameNotFoundException, so callers handle a missing
        // package and an unknown package the same way.
        if (packageInfo == null) {
            final String msg = "Package Manager returned no package info for " + packageName;
            throw new NameNotFoundException(msg);
        }

        // Exactly one signer is required. A null array, an empty array or several signers all
        // throw CertificateException, and the message says which case occurred.
        if ((packageInfo.signatures == null) || (packageInfo.signatures.length != 1)) {
            final StringBuilder builder = new StringBuilder();
            builder.append("Verifying signature for ").append(packageName).append(" failed.");
            builder.append(" Signature verification requires exactly 1 signature.");
            if (packageInfo.signatures == null) {
                builder.append(" Package Manager returned a null signature array.");
            } else {
                final int sigs = packageInfo.signatures.length;
                builder.append(" Found ").append(sigs).append(" signatures.");
            }

            final String msg = builder.toString();
            throw new CertificateException(msg);
        } else {
            final Signature signature = packageInfo.signatures[0];
            // Parses the certificate; throws CertificateException if it is malformed
            signature.getPublicKey();

            // Hashes the full encoded certificate bytes, not just the public key. The result
            // changes whenever the signing certificate changes.
            return getMD5HashForBytes(signature.toByteArray());
        }
    }

    /**
     *
     * @param uid
     *            The caller's UID
     * @param me
     *            The MetricEvent that is filled out.
     * @return The caller's signed certificate MD5 hash.
     * @throws CertificateException
     *             If the caller's signator is specified incorrectly
     * @throws NameNotFoundException
     *             If the caller's package name doesn't exist.
     * @throws RemoteException
     *             If the Package Manager cannot be contacted for details.
     */
    String getSignatureHash(final int uid, final MetricEvent me) throws CertificateException,
            NameNotFoundException, RemoteException {
        // Resolves the UID to a single name first. Whatever getNameForUid returns is then looked
        // up as a package.
        return getSignatureHash(getPackageNameForUid(uid), me);
    }

    /**
     * @param uid
     *            The user Id for which the package name is needed.
     * @return The package name
     * @throws RemoteException
     *             If the Package Manager cannot be contacted for the package
     *             name
     */
    String getPackageNameForUid(final int uid) throws RemoteException {
        return mPackageManager.getNameForUid(uid);
    }

    /**
     * @param packageName
     *            The package name claimed by the client.
     * @param uid
     *            The caller's UID
     * @return True if the package name belongs to the caller's UID
     * @throws RemoteException
     *             If the Package Manager cannot be contacted for details.
     */
    boolean validatePackageName(final String packageName, final int uid) throws RemoteException {
        // Null or empty names are rejected before the package manager is queried.
        if ((packageName == null) || packageName.isEmpty()) {
            return false;
        }

        // Several packages can share one UID, and a match on any of them is accepted. A null
        // array, for example for an unknown UID, falls through to false.
        final String[] packagesForUid = mPackageManager.getPackagesForUid(uid);
        if (packagesForUid != null) {
            for (final String callingPackage : packagesForUid) {
                if (packageName.equals(callingPackage)) {
                    return true;
                }
            }
        }

        return false;
    }

}
