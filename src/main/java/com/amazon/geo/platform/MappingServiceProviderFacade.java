/*
 * Runs geocoding and reverse geocoding requests for a client package against a mapping service
 * provider on a fixed-size thread pool, and reports each outcome as a boolean while copying any
 * addresses into a list the caller supplies. Each entry point wraps its arguments in a Callable
 * task, submits it to the shared executor and then blocks on the Future, so callers still see a
 * synchronous call. Every task first fetches key data for the client package and version from the
 * key manager, then builds a provider input. If the provider answers forbidden, the task tells the
 * key manager about that key before rethrowing. Failures unwrapped from ExecutionException are
 * logged under one of five error codes chosen by exception type, and close() shuts the shared
 * executor down.
 */
package com.amazon.geo.platform;

import android.content.Context;
import android.location.Address;
import android.location.GeocoderParams;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.geo.platform.msp.BoundingBox;
import com.amazon.geo.platform.msp.GeocodeInput;
import com.amazon.geo.platform.msp.IMappingServiceProvider;
import com.amazon.geo.platform.msp.MappingServiceProviderException;
import com.amazon.geo.platform.msp.ReverseGeocodeInput;
import com.amazon.geo.platform.msp.nokia.NokiaMappingServiceProvider;
import com.amazon.geo.platform.restclient.HttpURLConnectionFactory;
import com.amazon.geo.platform.restclient.RestClient;
import com.amazon.geo.platform.restclient.RestClientException;
import com.amazon.geo.platform.restclient.RestClientForbiddenException;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * MappingServiceProviderFacade wraps and exposes all the operations available
 * from the {@link IMappingServiceProvider} and allows creating more
 * flexible implementation for the Geocoder methods.
 * <p>
 * mMappingServiceProvider is a handle to the MSP instance that this object
 * wraps.
 * </p>
 * <p>
 * mMspExecutorService provides a handle to the executor used to service
 * all the MSP tasks, a pool of 4 workers.
 * </p>
 */
public class MappingServiceProviderFacade {

    private static final String TAG = "MappingServiceProviderFacade";

    /**
     * Shared by both entry points and owned by this instance. Its size caps how many provider
     * requests run at once, and further submitted tasks wait in the executor's queue.
     */
    private final ExecutorService mMspExecutorService;
    private final IMappingServiceProvider mMappingServiceProvider;
    /**
     * Supplies key data to every task, and is told about a key whenever the provider rejects a
     * request made with it.
     */
    private final KeyManagerFacade mKeyManager;

    /**
     * The thread pool is created here rather than passed in, so each instance has its own workers
     * until close() is called.
     */
    MappingServiceProviderFacade(final IMappingServiceProvider mappingServiceProvider,
                                 final KeyManagerFacade keyManager) {
        mMappingServiceProvider = mappingServiceProvider;
        mKeyManager = keyManager;
        mMspExecutorService = Executors.newFixedThreadPool(GeoDeviceService.MSP_FETCH_THREADPOOL_SIZE);
    }

    /**
     * Creates a new instance using the specified context.
     *
     * @param context The android context
     *
     * @param keyManager KeyManager instance.
     *
     * @return A new instance
     */
    static MappingServiceProviderFacade createNewInstance(final Context context,
        final KeyManagerFacade keyManager) {
        // Builds the production wiring: a Nokia provider over a REST client whose connection
        // factory comes from configuration. The context argument is not used in building it.
        return new MappingServiceProviderFacade(
                new NokiaMappingServiceProvider(new RestClient(
                        HttpURLConnectionFactory.getInstanceFromConfig())),
                keyManager);
    }

    /**
     * A task that computes an address for a given latitude/longitude info.
     *
     */
    private class ReverseGeocoderTask implements Callable<List<Address>> {
        private final double mLatitude;
        private final double mLongitude;
        private final int mMaxResults;
        private final GeocoderParams mParams;
        private final String mClientVersion;
        /**
         * The same metric event is passed to both the key manager and the provider, so both record
         * into one event.
         */
        private final MetricEvent mMetricEvent;

        private ReverseGeocoderTask(final double latitude, final double longitude,
                                    final int maxResults, final GeocoderParams params,
                                    final String clientVersion, final MetricEvent me) {
            mLatitude = latitude;
            mLongitude = longitude;
            mMaxResults = maxResults;
            mParams = params;
            mClientVersion = clientVersion;
            mMetricEvent = me;
        }

        @Override
        public List<Address> call() throws Exception {
            // Key lookup runs on the worker thread, so anything it throws reaches the caller
            // wrapped in ExecutionException and goes through the exception-type dispatch in
            // getFromLocation.
            final KeyData keyData = mKeyManager.getKeyData(mParams.getClientPackage(),
                                                           mClientVersion, mMetricEvent);

            // A missing key fails the task before any provider call is made, rather than sending a
            // request without key data.
            if (keyData == null) {
                throw new KeyDataException("Reverse Geocoding", mParams.getClientPackage(),
                                           mClientVersion);
            }

            try {
                final ReverseGeocodeInput input = ReverseGeocodeInput.builder().setKeyData(keyData)
                    .setLatitude(mLatitude).setLongitude(mLongitude).setMaxResults(mMaxResults)
                    .setLocale(mParams.getLocale()).build();

                return mMappingServiceProvider.reverseGeocode(input, mMetricEvent);
            } catch (final RestClientForbiddenException e) {
                // Notify the key to the Key manager so that it can be flushed from the cache or
                // updated as needed
                mKeyManager.notifyKeyError(mParams.getClientPackage(), mClientVersion,
                                           keyData, mMetricEvent);
                // Rethrowing after the notification keeps the forbidden failure visible to
                // getFromLocation, which logs it under MSP_101.
                throw e;
            }
        }
    }

    /**
     * Returns true only when the task produced a non-null list; those addresses are then appended
     * to returnAddresses. Existing entries are kept, so the logged size counts them too. Returns
     * false on interruption, on any task failure, or when the provider returns null, and in those
     * cases returnAddresses is not modified. Exceptions thrown by submit itself are not caught
     * here.
     */
    boolean getFromLocation(final double latitude, final double longitude, final int maxResults,
            final GeocoderParams geocoderParams,
            final String clientVersion,
            final List<Address> returnAddresses,
            final MetricEvent me) {
        APL.debug(TAG, "GetFromLocation invoked", "latitude", latitude,
            "longitude", longitude, "maxResults", maxResults);

        try {
            final Future<List<Address>> addressesFuture = mMspExecutorService.submit(
                new ReverseGeocoderTask(latitude, longitude,
                                        maxResults, geocoderParams, clientVersion, me));
            // The null checks send an absent future or a null provider result to the false return
            // instead of throwing.
            if (addressesFuture != null) {
                // get() has no timeout, so the calling thread waits as long as the key lookup and
                // the provider request take.
                final List<Address> addresses = addressesFuture.get();
                if (addresses != null) {
                    returnAddresses.addAll(addresses);
                    APL.debug(TAG, "GetFromLocation No Exception, AddressListSize ",
                              returnAddresses.size());
                    return true;
                }
            }
        } catch (final InterruptedException e) {
            APL.error(TAG, "Worker thread interrupted", e);
            // get() clears the thread's interrupt flag when it throws; setting the flag again lets
            // the caller's thread still see the interruption.
            Thread.currentThread().interrupt();
        } catch (final ExecutionException e) {
            APL.error(TAG, "Worker thread encountered Execution exception", e.getCause());

            // The cause is whatever the task threw: the missing-key exception, a REST client
            // exception from the provider call, a provider exception, or anything else.
            final Throwable actualE = e.getCause();
            // The checks run in order and the first match wins, so a forbidden failure is tested
            // before the general REST client branch and keeps its own code.
            if (actualE instanceof IllegalArgumentException) {
                APL.devError(APL.ErrorCode.MSP_100,
                    "Illegal arguments in getFromLocation", actualE.getMessage(),
                    geocoderParams.getClientPackage());
            } else if (actualE instanceof RestClientForbiddenException) {
                APL.devError(APL.ErrorCode.MSP_101,
                    "Map Provider denied request in getFromLocation", actualE.getMessage(),
                    geocoderParams.getClientPackage());
            } else if (actualE instanceof RestClientException) {
                APL.devError(APL.ErrorCode.MSP_102,
                    "Error in communication with Map Provider in getFromLocation.",
                    actualE.getMessage(), geocoderParams.getClientPackage());
            } else if (actualE instanceof MappingServiceProviderException) {
                APL.devError(APL.ErrorCode.MSP_103,
                   "Unable to parse Map Provider response in getFromLocation.", actualE.getMessage(),
                   geocoderParams.getClientPackage());
            } else {
                // Catch-all for any cause that matched none of the four types above.
                APL.devError(APL.ErrorCode.MSP_104, "Unknown exception in getFromLocation",
                         actualE.getMessage(),
                         geocoderParams.getClientPackage());
            }
        }

        return false;
    }

    /**
     * A task that computes a lat/lon for a given address.
     *
     */
    private class GeocoderTask implements Callable<List<Address>> {
        private final String mLocationName;
        private final int mMaxResults;
        private final GeocoderParams mParams;
        private final String mClientVersion;
        private final MetricEvent mMetricEvent;
        /**
         * Null means the search is not limited to an area; the constructor sets it from the four
         * corner values.
         */
        private final BoundingBox mBoundingBox;

        private GeocoderTask(final String locationName,
                             final double lowerLeftLatitude, final double lowerLeftLongitude,
                             final double upperRightLatitude, final double upperRightLongitude,
                             final int maxResults,
                             final GeocoderParams params,
                             final String clientVersion,
                             final MetricEvent me) {
            mLocationName = locationName;
            mMaxResults = maxResults;
            mParams = params;
            mClientVersion = clientVersion;
            mMetricEvent = me;

            // The all-zero rectangle means "no box". For example, corners 0.0, 0.0, 0.0, 0.0 give
            // null, while 0.0, 0.0, 0.0, 1.0 build a box. Double.compare treats -0.0 as different
            // from 0.0, so a corner of -0.0 also builds a box.
            if (Double.compare(lowerLeftLatitude, 0.0) == 0
                && Double.compare(lowerLeftLongitude, 0.0) == 0
                && Double.compare(upperRightLatitude, 0.0) == 0
                && Double.compare(upperRightLongitude, 0.0) == 0) {
                mBoundingBox = null;
            } else {
                // The corners go to the builder unchanged, with no ordering or range check here.
                mBoundingBox = BoundingBox.builder()
                                          .setLowerLeftLatitude(lowerLeftLatitude)
                                          .setLowerLeftLongitude(lowerLeftLongitude)
                                          .setUpperRightLatitude(upperRightLatitude)
                                          .setUpperRightLongitude(upperRightLongitude)
                                          .build();
            }
        }

        @Override
        public List<Address> call() throws Exception {
            final KeyData keyData = mKeyManager.getKeyData(mParams.getClientPackage(),
                                                           mClientVersion, mMetricEvent);

            if (keyData == null) {
                throw new KeyDataException("Geocoding", mParams.getClientPackage(), mClientVersion);
            }

            try {
                final GeocodeInput input = GeocodeInput.builder().setKeyData(keyData)
                    .setLocationName(mLocationName)
                    .setMaxResults(mMaxResults)
                    .setLocale(mParams.getLocale())
                    .setBoundingBox(mBoundingBox)
                    .build();

                // Same key-then-input flow as the reverse task; the optional bounding box is the
                // only extra field in the input.
                return mMappingServiceProvider.geocode(input, mMetricEvent);
            } catch (final RestClientForbiddenException e) {
                // Notify the key to the Key manager so that it can be flushed from the cache or
                // updated as needed
                mKeyManager.notifyKeyError(mParams.getClientPackage(), mClientVersion,
                                           keyData, mMetricEvent);
                // Rethrown so getFromLocationName can report it under MSP_101 after the key
                // manager has been notified.
                throw e;
            }
        }
    }

    /**
     * Same contract as getFromLocation: it returns true and appends to returnAddresses only for a
     * non-null result, and returns false on interruption, task failure or a null result.
     */
    boolean getFromLocationName(final String locationName,
            final double lowerLeftLatitude, final double lowerLeftLongitude,
            final double upperRightLatitude, final double upperRightLongitude,
            final int maxResults, final GeocoderParams geocoderParams,
            final String clientVersion, final List<Address> returnAddresses,
            final MetricEvent me) {
        APL.debug(TAG, "GetFromLocationName invoked", "locationName", locationName,
                "maxResults", maxResults,
                "BBox-LowerLeftLatitude", lowerLeftLatitude,
                "BBox-LowerLeftLongitude", lowerLeftLongitude,
                "BBox-upperRightLatitude", upperRightLatitude,
                "BBox-upperRightLongitude", upperRightLongitude);

        try {
            final Future<List<Address>> addressesFuture = mMspExecutorService.submit(
                new GeocoderTask(locationName,
                    lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude,
                    upperRightLongitude, maxResults, geocoderParams, clientVersion, me));
            if (addressesFuture != null) {
                // Blocks without a timeout until the geocoding task finishes on a pool thread.
                final List<Address> addresses = addressesFuture.get();
                if (addresses != null) {
                    returnAddresses.addAll(addresses);
                    APL.debug(TAG, "GetFromLocationName Successful", "#returned Addresses",
                              returnAddresses.size());
                    return true;
                }
            }
        } catch (final InterruptedException e) {
            APL.error(TAG, "Worker thread interrupted", e);
            // Sets the interrupt flag again because get() cleared it when it threw.
            Thread.currentThread().interrupt();
        } catch (final ExecutionException e) {
            APL.error(TAG, "Worker thread encountered Execution exception", e.getCause());

            // The same first-match dispatch as getFromLocation, with the forbidden case checked
            // before the general REST client case.
            final Throwable actualE = e.getCause();
            if (actualE instanceof IllegalArgumentException) {
                APL.devError(APL.ErrorCode.MSP_100,
                    "Illegal arguments in getFromLocationName", actualE.getMessage(),
                    geocoderParams.getClientPackage());
            } else if (actualE instanceof RestClientForbiddenException) {
                APL.devError(APL.ErrorCode.MSP_101,
                    "Map Provider denied request in getFromLocationName", actualE.getMessage(),
                    geocoderParams.getClientPackage());
            } else if (actualE instanceof RestClientException) {
                APL.devError(APL.ErrorCode.MSP_102,
                    "Error in communication with Map Provider in getFromLocationName.",
                    actualE.getMessage(), geocoderParams.getClientPackage());
            } else if (actualE instanceof MappingServiceProviderException) {
                APL.devError(APL.ErrorCode.MSP_103,
                    "Unable to parse Map Provider response in getFromLocationName.",
                    actualE.getMessage(),
                    geocoderParams.getClientPackage());
            } else {
                APL.devError(APL.ErrorCode.MSP_104, "Unknown exception in getFromLocationName",
                         actualE.getMessage(),
                         geocoderParams.getClientPackage());
            }
        }

        return false;
    }

    /**
     * Closes this object. Shuts down the MSP thread executor.
     */
    public void close() {
        // shutdown() lets tasks already submitted finish but accepts no new ones. After this, a
        // call to either entry point throws from submit instead of returning false.
        mMspExecutorService.shutdown();
    }
}
