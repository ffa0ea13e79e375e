/*
 * Calls a remote key management service over signed HTTP GET requests to fetch map keys for an app
 * package and to report key errors. Each public operation first checks for a registered account
 * and an active network. It then builds a path and query with the nested URI builder, reads the
 * endpoint URL, timeout and default error TTL from the configuration manager, and hands off to
 * get, which wraps the request in an SRR processor and runs it through execute. execute turns
 * transport failures into network exceptions, and turns HTTP error responses into typed key
 * management exceptions through validateResponse and parseErrorResponse, each carrying an error
 * TTL in seconds. getKeys then flattens the returned key sets into cache entries.
 */
package com.amazon.geo.platform.server;

import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;
import amazon.communication.UnexpectedHttpResponseException;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.identity.EndpointIdentityFactory;
import amazon.communication.serialize.ObjectMapper;
import amazon.communication.serialize.ObjectMapperFactory;
import amazon.communication.srr.HttpClientSrrManager;
import amazon.communication.srr.SrrGetRequestProcessor;
import amazon.communication.srr.SrrManager;
import amazon.communication.srr.SrrUriRequestProcessor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.communication.authentication.DcpRequestSigner;
import com.amazon.geo.keys.GetGeoKeyInput;
import com.amazon.geo.keys.GetGeoKeyOutput;
import com.amazon.geo.keys.GetKeysInput;
import com.amazon.geo.keys.GetKeysOutput;
import com.amazon.geo.keys.InvalidArgumentException;
import com.amazon.geo.keys.Key;
import com.amazon.geo.keys.KeySet;
import com.amazon.geo.keys.MapsKeyManagementException;
import com.amazon.geo.keys.MapsKeyManagementForbiddenException;
import com.amazon.geo.keys.MapsKeyManagementInternalException;
import com.amazon.geo.keys.MapsKeyManagementNoResourceException;
import com.amazon.geo.keys.NotifyKeyErrorInput;
import com.amazon.geo.keys.NotifyKeysErrorInput;
import com.amazon.geo.platform.APL;
import com.amazon.geo.platform.KeySetCache;
import com.amazon.geo.platform.configuration.ConfigurationManager;
import com.amazon.geo.platform.configuration.IConfiguration;
import com.amazon.geo.platform.restclient.HttpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;

/**
 *
 * This class encapsulates access to the maps key management service. It does all the actual work
 * with regards to interfacing with remote host.
 */
public class DPMapsKeyManagementService implements IDPMapsKeyManagementService {
    private static final String TAG = "DPMapsKeyManagementService";

    private static final boolean DEBUG = false;
    private static final String USER_AGENT = "AMAZON_PLATFORM";
    /**
     * Sends the signed requests; every request made through get goes through this manager.
     */
    private final SrrManager mSrrManager;
    private final ObjectMapper mMapper;
    /**
     * Null when built through the package-private constructor, so close skips it then.
     */
    private final DcpRequestSigner mSigner;
    /**
     * Also null from the package-private constructor; otherwise the same client the SRR manager
     * sends through.
     */
    private final HttpClient mHttpClient;

    /**
     * Content type given to each SRR processor, matching the JSON mapper used to parse error
     * bodies.
     */
    public static final ObjectMapperFactory.ContentType CONTENT_TYPE = ObjectMapperFactory.ContentType.JSON;
    private final ConfigurationManager mConfigManager;
    /**
     * Set by close and read by finalize.
     */
    private final AtomicBoolean mResourcesClosed = new AtomicBoolean(false);
    private final ConnectivityManager mConnectivityManager;

    /**
     * Package private constructor taking an already built srr manager.
     */
    DPMapsKeyManagementService(final SrrManager srrManager, final ConfigurationManager configManager,
                               final ConnectivityManager connectivityManager) {
        // Takes a prebuilt manager, so no signer or HTTP client exists here and close has nothing
        // to release beyond setting the closed flag.
        this.mSrrManager = srrManager;
        this.mMapper = ObjectMapperFactory.newObjectMapper(ObjectMapperFactory.ContentType.JSON);
        this.mSigner = null;
        this.mHttpClient = null;
        this.mConfigManager = configManager;
        this.mConnectivityManager = connectivityManager;
    }

    /**
     * Initialize and create DpMkmService object
     *
     * @param context
     *            The Android application context
     * @param configManager
     *            Source of the service configuration
     */
    public DPMapsKeyManagementService(final Context context, final ConfigurationManager configManager)
            throws IllegalStateException {
        // Initialize SRR.

        try {
            this.mMapper = ObjectMapperFactory.newObjectMapper(ObjectMapperFactory.ContentType.JSON);

            // The signer and HTTP client below must exist before the SrrManager is built, since it
            // signs and sends through both.
            this.mConfigManager = configManager;
            // Create DcpRequestSigner object
            this.mSigner = new DcpRequestSigner(context);

            // Create HTTPClient object
            this.mHttpClient = HttpClientFactory.getSecureHttpClient(USER_AGENT);

            // Create SrrManager object
            this.mSrrManager = new HttpClientSrrManager(this.mHttpClient, this.mSigner);

            // Create connectivity manager.
            mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        } catch (KeyManagementException e) {
            // Every checked failure from building the signer or the secure HTTP client is wrapped
            // in IllegalStateException, so construction either yields a fully wired instance or
            // throws.
            throw new IllegalStateException(e);
        } catch (UnrecoverableKeyException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (CertificateException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

    }

    /**
     * Runs first in every public call and throws the unchecked MapsAmazonAccountNotRegistered, not
     * a MapsKeyManagementException, so callers that catch only the checked type let it propagate.
     */
    private void checkIfAmazonAccountExists() throws IllegalStateException {
        if (!mConfigManager.hasRegisteredAmazonAccount()) {
            throw new MapsAmazonAccountNotRegistered(
                    "No Amazon Account Found, can not contact remote host."
                            + "Please register the device with an Amazon Account");
        }
    }

    /**
     * Treats a missing active network and a present but unconnected one alike, failing before any
     * URI is built or request sent.
     */
    private void checkIfNetworkConnectionExists() throws IllegalStateException {
        final NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            throw new IllegalStateException(
                    "No Network Connection Available, can not contact remote host. "
                            + "Please connect to a network.");
        }
    }


    @Override
    public void close() {
        // Only an AndroidHttpClient is closed here; other HttpClient types are left as they are.
        if (mHttpClient != null && mHttpClient instanceof AndroidHttpClient) {
            ((AndroidHttpClient) mHttpClient).close();
        }

        if (mSigner != null) {
            mSigner.close();
        }

        mResourcesClosed.set(true);
    }

    @Override
    public void finalize() {
        if (!mResourcesClosed.get()) {
        }
    }

    /**
     * Function to construct the service URL by appending parameters
     */
    public static class DPMapsKeyManagementServiceUriBuilder {

        public static final String GET_KEYS_URI_BASE = "/getKeys";
        public static final String GEO_KEY_URI_BASE = "/geoKey";
        public static final String NOTIFY_KEY_ERROR_URI_BASE = "/notifyKeyError";
        public static final String NOTIFY_KEYS_ERROR_URI_BASE = "/notifyKeysError";
        /**
         * Query parameter names; addParam rejects any of them appearing twice in one URI.
         */
        public static final String APP_SIGNATURE = "appSignature";
        public static final String CLIENT_VERSION = "clientVersion";
        public static final String KEY = "key";
        public static final String TOKEN = "token";
        public static final String KEYSET_NAME = "keySetName";
        public static final String PROVIDER = "provider";

        /**
         * Reassigned from each builder call's return value; holds the path and query built so far.
         */
        private Uri.Builder builder;

        /**
         * Defaults to the geoKey path, which getGeoKey relies on.
         */
        public DPMapsKeyManagementServiceUriBuilder() {
            this.builder = new Uri.Builder();
            builder = builder.path(GEO_KEY_URI_BASE);
        }

        public DPMapsKeyManagementServiceUriBuilder(String path) {
            this.builder = new Uri.Builder();
            builder = builder.path(path);
        }

        /**
         * Appends one encoded segment after the base path, e.g. base /getKeys plus com.example.app
         * gives /getKeys/com.example.app. A null or empty segment throws instead.
         */
        public void addToPath(final String pathComponent) throws InvalidArgumentException {
            if (isParamNullOrEmpty(pathComponent)) {
                throw new InvalidArgumentException("Trying to add empty resource!");
            }
            builder = builder.appendPath(pathComponent);
        }

        /**
         * An absent or empty name or value throws only when required; otherwise the pair is
         * silently dropped. A name already in the query throws, found by building the URI so far.
         * For example, adding clientVersion=2 after appSignature=abc yields
         * ?appSignature=abc&clientVersion=2, and adding clientVersion again throws.
         */
        public void addParam(final String param, final String value, final boolean required)
                throws InvalidArgumentException {
            if (isParamNullOrEmpty(param) || isParamNullOrEmpty(value)) {
                if (required) {
                    throw new InvalidArgumentException(
                            "InvalidArgumentException. Either key or value is missing.");
                }
            } else if (this.builder.build().getQueryParameter(param) != null) {
                // Make sure we aren't seeing the param twice
                final String message = "Key " + param + " already exists in the URI.";
                throw new InvalidArgumentException(message);
            } else {
                builder = builder.appendQueryParameter(param, value);
            }

        }

        private boolean isParamNullOrEmpty(final String param) {
            return param == null || param.equals("");
        }

        @Override
        public String toString() {
            // Yields a relative URI of path and query only; the host comes from the endpoint
            // identity passed to get.
            return builder.build().toString();
        }
    }


    /**
     * Function to perform an SRR get against the given endpoint and path
     */
    private <Output> Output get(final EndpointIdentity endpointIdentity, final Class<Output> outputType,
                                final String uri, final MetricEvent metricEvent, final int timeoutInMs,
                                final int defaultErrorTTLInMs) throws MapsKeyManagementException {

        // Builds a fresh processor for each request on the shared SRR manager; the endpoint
        // identity supplies the host and uri supplies the path and query.
        final SrrUriRequestProcessor proc = new SrrGetRequestProcessor(mSrrManager, CONTENT_TYPE,
                endpointIdentity, uri, metricEvent);
        return execute(proc, outputType, metricEvent, timeoutInMs, defaultErrorTTLInMs);
    }


    /**
     * Returns the deserialized response on success. An unexpected HTTP response goes to
     * validateResponse, which throws on every branch, so the null initial value is never returned
     * from that path. Missing credentials, timeout, failed request and I/O errors each become a
     * MapsKeyManagementNetworkException whose TTL is the configured default cut to whole seconds
     * by integer division, e.g. 2500 ms becomes 2 s.
     */
    private <Output> Output execute(final SrrUriRequestProcessor proc, final Class<Output> outputType,
                                    final MetricEvent metricEvent, final int timeoutInMs, final int defaultErrorTTLInMs)
            throws MapsKeyManagementException {
        Output responseObj = null;
        try {
            responseObj = proc.execute(outputType, timeoutInMs);
            APL.debug(TAG, "Execution completed", "result", responseObj);
        } catch (final UnexpectedHttpResponseException uhre) {
            validateResponse(uhre.getResponse(), metricEvent, defaultErrorTTLInMs);
        } catch (final MissingCredentialsException e) {
            APL.error(TAG, "Device not registered", e);
            final MapsKeyManagementNetworkException ex
                    = new MapsKeyManagementNetworkException("Device not registered", e);
            ex.setErrorTTLSeconds(defaultErrorTTLInMs / 1000);
            throw ex;
        } catch (final TimeoutException e) {
            APL.debug(TAG, "Execution Timed out", e);
            // Only timeouts add a counter here; HTTP error counters are added in validateResponse.
            metricEvent.addCounter("MkmTimeout", 1.0);
            final MapsKeyManagementNetworkException ex = new MapsKeyManagementNetworkException("Timeout", e);
            ex.setErrorTTLSeconds(defaultErrorTTLInMs / 1000);
            throw ex;
        } catch (final RequestFailedException rfe) {
            APL.debug(TAG, "Request Failed during execution", rfe);
            final MapsKeyManagementNetworkException ex
                    = new MapsKeyManagementNetworkException("Execution Failed", rfe);
            ex.setErrorTTLSeconds(defaultErrorTTLInMs / 1000);
            throw ex;
        } catch (final IOException ioe) {
            APL.debug(TAG, "Request Failed due to IOException", ioe);
            final MapsKeyManagementNetworkException ex = new MapsKeyManagementNetworkException("IOException", ioe);
            ex.setErrorTTLSeconds(defaultErrorTTLInMs / 1000);
            throw ex;
        }

        return responseObj;

    }

    /**
     * Maps status codes to exceptions and adds one counter per code. A 400 throws a plain
     * InvalidArgumentException without reading the body or using the TTL. 404, 403 and 500 parse
     * the body into their typed exceptions, and any other code, e.g. 502, is treated as an
     * internal error with the code in the message. It never returns normally.
     */
    private void validateResponse(final HttpResponse response, final MetricEvent me, final int defaultErrorTTLInMs)
            throws InvalidArgumentException, MapsKeyManagementException {
        final StatusLine status = response.getStatusLine();
        final int statusCode = status.getStatusCode();
        if (statusCode == 400) {
            me.addCounter("Mkm400", 1.0);
            throw new InvalidArgumentException(
                    "Status code = 400: Please check the inputs to the DPMkmService");
        } else if (statusCode == 404) {
            me.addCounter("Mkm404", 1.0);
            throw parseErrorResponse(response, MapsKeyManagementNoResourceException.class,
                    "Status code = 404: Application not registered with DPMkmService", defaultErrorTTLInMs);
        } else if (statusCode == 500) {
            me.addCounter("Mkm500", 1.0);
            throw parseErrorResponse(response, MapsKeyManagementInternalException.class,
                    "Status code = 500: DPMkmService encountered an internal error", defaultErrorTTLInMs);
        } else if (statusCode == 403) {
            me.addCounter("Mkm403", 1.0);
            throw parseErrorResponse(response, MapsKeyManagementForbiddenException.class,
                    "Status code = 403: Application not allowed to access DPMkmService", defaultErrorTTLInMs);
        } else {
            me.addCounter("MkmUnknown", 1.0);
            throw parseErrorResponse(response, MapsKeyManagementInternalException.class,
                    "Status code = " + statusCode + ": Unknown DPMkmService error", defaultErrorTTLInMs);
        }
    }

    /**
     * Tries to read the error body as the requested exception type. The TTL starts as the default
     * in seconds, e.g. 60000 ms gives 60; a nonzero TTL in the body overrides it, and a zero one
     * is replaced by it. The parsed exception is kept only if its message is non-empty; otherwise
     * one is built reflectively with the default message and the chosen TTL. If that also fails, a
     * plain MapsKeyManagementException is thrown here instead of returned.
     */
    private <Output extends MapsKeyManagementException> Output parseErrorResponse(
            final HttpResponse response, final Class<Output> outputType, final String defaultMessage,
            final int defaultErrorTTLInMs)
            throws MapsKeyManagementException {
        Output exception = null;
        long errorTTLInSeconds = defaultErrorTTLInMs / 1000;
        String message = defaultMessage;

        // We are now dealing with an unexpected error message
        try {
            if (response != null && response.getEntity() != null) {
                final InputStream content = response.getEntity().getContent();
                if (content != null) {
                    final Output parsedException = this.mMapper.deserialize(content, outputType);
                    if (parsedException.getErrorTTLSeconds() != 0) {
                        errorTTLInSeconds = parsedException.getErrorTTLSeconds();
                    } else {
                        parsedException.setErrorTTLSeconds(errorTTLInSeconds);
                    }
                    if (parsedException.getMessage() != null && !parsedException.getMessage().isEmpty()) {
                        // Only use the parsed exception if it carries a message.
                        exception = parsedException;
                    }
                }
            }
        } catch (IllegalStateException e) {
            // An unreadable or unparsable body is not fatal; it falls through to the default
            // message.
            exception = null;
        } catch (IOException e) {
            exception = null;
        }
        try {
            if (exception == null) {
                // Needs outputType to declare a public constructor taking a single String; any
                // reflection failure leaves exception null.
                exception = outputType.getConstructor(String.class).newInstance(message);
                exception.setErrorTTLSeconds(errorTTLInSeconds);
            }
        } catch (Exception e) {
            // Fall back to a plain MapsKeyManagementException below
        }

        if (exception == null) {
            final MapsKeyManagementException ex = new MapsKeyManagementException(message);
            ex.setErrorTTLSeconds(errorTTLInSeconds);
            throw ex;
        }

        return exception;
    }

    @Override
    public GetGeoKeyOutput getGeoKey(final GetGeoKeyInput input, final MetricEvent metricEvent)
            throws MapsKeyManagementException {
        // Builds /geoKey/<package>?appSignature=..&clientVersion=..; the package, signature and
        // version must all be non-empty, or InvalidArgumentException is thrown before any request.
        // Configuration is read on every call, so endpoint, timeout and TTL changes apply to the
        // next request.
        checkIfAmazonAccountExists();
        checkIfNetworkConnectionExists();
        final DPMapsKeyManagementServiceUriBuilder uriBuilder = new DPMapsKeyManagementServiceUriBuilder();
        uriBuilder.addToPath(input.getAppPackage());
        uriBuilder.addParam(DPMapsKeyManagementServiceUriBuilder.APP_SIGNATURE, input.getAppSignature(), true);
        uriBuilder.addParam(DPMapsKeyManagementServiceUriBuilder.CLIENT_VERSION, input.getClientVersion(), true);

        final String uri = uriBuilder.toString();

        final IConfiguration configTuple = mConfigManager.getConfigurationTuple();
        final EndpointIdentity identity = EndpointIdentityFactory.createUrlEndpointIdentity(
                configTuple.getServiceUrl());
        APL.debug(TAG, "Endpoint", "Identity", identity, "Path", uri);
        final GetGeoKeyOutput out = this.get(identity, GetGeoKeyOutput.class, uri, metricEvent,
                configTuple.getServiceTimeoutInMs(), configTuple.getDefaultErrorTTLInMs());
        // A null result is logged as the text null rather than dereferenced.
        APL.debug(TAG, "DPMkmService call completed", "result", out == null ? "null" : out.getKey());
        return out;
    }


    @Override
    public void notifyKeyError(final NotifyKeyErrorInput input, final MetricEvent metricEvent)
            throws MapsKeyManagementException {
        // Reports a failing key; all five query values below are required, so any missing one
        // throws before the request is sent.
        checkIfAmazonAccountExists();
        checkIfNetworkConnectionExists();
        final DPMapsKeyManagementServiceUriBuilder uriBuilder = new DPMapsKeyManagementServiceUriBuilder(
                DPMapsKeyManagementServiceUriBuilder.NOTIFY_KEY_ERROR_URI_BASE);
        uriBuilder.addToPath(input.getAppPackage());
        uriBuilder.addParam(DPMapsKeyManagementServiceUriBuilder.APP_SIGNATURE, input.getAppSignature(), true);
        uriBuilder.addParam(DPMapsKeyManagementServiceUriBuilder.CLIENT_VERSION, input.getClientVersion(), true);
        uriBuilder.addParam(DPMapsKeyManagementServiceUriBuilder.KEY, input.getKey(), true);
        uriBuilder.addParam(DPMapsKeyManagementServiceUriBuilder.TOKEN, input.getToken(), true);
        uriBuilder.addParam(DPMapsKeyManagementServiceUriBuilder.PROVIDER, input.getProvider(), true);

        final String uri = uriBuilder.toString();

        final IConfiguration configTuple = mConfigManager.getConfigurationTuple();
        final EndpointIdentity identity = EndpointIdentityFactory.createUrlEndpointIdentity(
                configTuple.getServiceUrl());
        APL.debug(TAG, "Endpoint", "Identity", identity, "Path", uri);
        // No output type is given and the result of get is discarded; only a thrown exception
        // reaches the caller.
        this.get(identity, null, uri, metricEvent, configTuple.getServiceTimeoutInMs(),
                configTuple.getDefaultErrorTTLInMs());

    }

    /**
     * Same checks and URI shape as getGeoKey, but under /getKeys. The raw output is turned into
     * cache entries tagged with the request's package and client version, and a null output yields
     * null rather than an empty list.
     */
    @Override
    public List<KeySetCache.KeySetEntry> getKeys(final GetKeysInput input, final MetricEvent metricEvent)
            throws MapsKeyManagementException {
        checkIfAmazonAccountExists();
        checkIfNetworkConnectionExists();
        final DPMapsKeyManagementServiceUriBuilder uriBuilder = new DPMapsKeyManagementServiceUriBuilder(
                DPMapsKeyManagementServiceUriBuilder.GET_KEYS_URI_BASE);
        uriBuilder.addToPath(input.getAppPackage());
        uriBuilder.addParam(DPMapsKeyManagementServiceUriBuilder.APP_SIGNATURE, input.getAppSignature(), true);
        uriBuilder.addParam(DPMapsKeyManagementServiceUriBuilder.CLIENT_VERSION, input.getClientVersion(), true);

        final String uri = uriBuilder.toString();

        final IConfiguration config = mConfigManager.getConfigurationTuple();

        final EndpointIdentity identity = EndpointIdentityFactory.createUrlEndpointIdentity(config.getServiceUrl());

        APL.debug(TAG, "Endpoint", "Identity", identity, "Path", uri);
        final GetKeysOutput out = this.get(identity, GetKeysOutput.class, uri, metricEvent,
                config.getServiceTimeoutInMs(), config.getDefaultErrorTTLInMs());
        APL.debug(TAG, "DPMkmService call completed");
        return getKeysOutputHelper(input.getAppPackage(), input.getClientVersion(), out);
    }

    /**
     * Reports a failing key set by name; all three query values are required, and any response
     * body is discarded.
     */
    @Override
    public void notifyKeysError(final NotifyKeysErrorInput input, final MetricEvent metricEvent)
            throws MapsKeyManagementException {
        checkIfAmazonAccountExists();
        checkIfNetworkConnectionExists();
        final DPMapsKeyManagementServiceUriBuilder uriBuilder = new DPMapsKeyManagementServiceUriBuilder(
                DPMapsKeyManagementServiceUriBuilder.NOTIFY_KEYS_ERROR_URI_BASE);
        uriBuilder.addToPath(input.getAppPackage());
        uriBuilder.addParam(DPMapsKeyManagementServiceUriBuilder.APP_SIGNATURE, input.getAppSignature(), true);
        uriBuilder.addParam(DPMapsKeyManagementServiceUriBuilder.CLIENT_VERSION, input.getClientVersion(), true);
        uriBuilder.addParam(DPMapsKeyManagementServiceUriBuilder.KEYSET_NAME, input.getKeySetName(), true);

        final String uri = uriBuilder.toString();

        final IConfiguration configTuple = mConfigManager.getConfigurationTuple();
        final EndpointIdentity identity = EndpointIdentityFactory.createUrlEndpointIdentity(
                configTuple.getServiceUrl());
        APL.debug(TAG, "Endpoint", "Identity", identity, "Path", uri);
        this.get(identity, null, uri, metricEvent, configTuple.getServiceTimeoutInMs(),
                configTuple.getDefaultErrorTTLInMs());
    }

    /**
     * Flattens every key of every key set into one valid cache entry. All entries share the
     * smallest standard and error TTLs found across the sets, converted from seconds to
     * milliseconds, e.g. sets with standard TTLs 3600 and 600 give 600000 ms on every entry.
     */
    private List<KeySetCache.KeySetEntry> getKeysOutputHelper(final String pkg, final String clientVersion,
                final GetKeysOutput getKeysOutput) {
        List<KeySetCache.KeySetEntry> ret = null;

        if (getKeysOutput == null) {
            return ret;
        }

        final long minStandardTTL = this.findMinStandardTTL(getKeysOutput);
        final long minErrorTTL = this.findMinErrorTTL(getKeysOutput);

        final List<KeySet> keySets = getKeysOutput.getKeySets();
        ret = new ArrayList<KeySetCache.KeySetEntry>();

        for (final KeySet keySet : keySets) {
            for (final Key key : keySet.getKeys()) {
                final KeySetCache.KeySetEntryBuilder builder = KeySetCache.KeySetEntry.builder();
                builder.setPkg(pkg);
                builder.setValid(true);
                builder.setKeySetID(keySet.getName());
                builder.setKeyID(key.getName());
                builder.setValue(key.getValue());
                builder.setStandardTTL(minStandardTTL * 1000);
                builder.setErrorTTL(minErrorTTL * 1000);
                // Query time is read for each entry rather than once per response, so entries from
                // one response can differ slightly.
                builder.setQueryTime(System.currentTimeMillis());
                builder.setClientVersion(clientVersion);
                final KeySetCache.KeySetEntry entry = builder.build();
                ret.add(entry);

            }
        }


        return ret;
    }

    /**
     * Seeds the minimum with the first set's TTL so the starting 0 cannot win, then scans all sets
     * including the first. An empty list returns 0, though the helper then creates no entries.
     */
    private long findMinErrorTTL(final GetKeysOutput getKeysOutput) {

        final List<KeySet> keySets = getKeysOutput.getKeySets();
        long minimumErrorTtl = 0;

        if (getKeysOutput.getKeySets().size() > 0) {
            minimumErrorTtl = getKeysOutput.getKeySets().get(0).getErrorTTLSeconds();
        }

        for (final KeySet keySet : keySets) {
            if (keySet.getErrorTTLSeconds() < minimumErrorTtl) {
                minimumErrorTtl = keySet.getErrorTTLSeconds();
            }
        }

        return minimumErrorTtl;
    }

    /**
     * Same scan as findMinErrorTTL but over standard TTLs, e.g. 900, 300 and 1200 give 300.
     */
    private long findMinStandardTTL(final GetKeysOutput getKeysOutput) {
        final List<KeySet> keySets = getKeysOutput.getKeySets();
        long minimumStandardTtl = 0;

        if (getKeysOutput.getKeySets().size() > 0) {
            minimumStandardTtl = getKeysOutput.getKeySets().get(0).getStandardTTLSeconds();
        }

        for (final KeySet keySet : keySets) {
            if (keySet.getStandardTTLSeconds() < minimumStandardTtl) {
                minimumStandardTtl = keySet.getStandardTTLSeconds();
            }
        }

        return minimumStandardTtl;

    }
}
