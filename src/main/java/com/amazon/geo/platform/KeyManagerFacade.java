package com.amazon.geo.platform;

import android.content.Context;
import android.content.pm.PackageManager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.geo.keys.GetGeoKeyInput;
import com.amazon.geo.keys.GetGeoKeyOutput;
import com.amazon.geo.keys.GetKeysInput;
import com.amazon.geo.keys.MapsKeyManagementException;
import com.amazon.geo.keys.MapsKeyManagementNoResourceException;
import com.amazon.geo.keys.NotifyKeyErrorInput;
import com.amazon.geo.keys.NotifyKeysErrorInput;
import com.amazon.geo.platform.configuration.ConfigurationManager;
import com.amazon.geo.platform.server.DPMapsKeyManagementService;
import com.amazon.geo.platform.server.IDPMapsKeyManagementService;
import com.amazon.geo.platform.server.MapsAmazonAccountNotRegistered;
import com.amazon.geo.platform.server.MapsKeyManagementNetworkException;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KeyManagerFacade {

    private static final String TAG = "KeyManagerFacade";

    /**
     * Pool size for asynchronous remote key error notification.
     */
    static final int NOTIFY_KEY_ERROR_THREADPOOL_SIZE = 4;

    private final IDPMapsKeyManagementService mKeyService;
    private final KeyDataCache mKeyDataCache;
    private final KeySetCache mKeySetCache;
    private final ExecutorService mMkmExecutorService;

    private final PackageManagerFacade mPackageManager;

    private final ConfigurationManager mConfigManager;

    /**
     * Creates a facade with its own fixed-size executor for remote error notification.
     *
     * @param packageManager Instance of PackageManagerFacade
     * @param mapsKeyManagementService Instance of IDPMapsKeyManagementService
     * @param keyDataCache Instance of KeyDataCache
     * @param keySetCache Instance of KeySetCache
     * @param configManager Instance of ConfigurationManager
     */
    KeyManagerFacade(PackageManagerFacade packageManager,
            IDPMapsKeyManagementService mapsKeyManagementService, KeyDataCache keyDataCache,
            KeySetCache keySetCache,
            ConfigurationManager configManager) {
        mPackageManager = packageManager;
        mKeyService = mapsKeyManagementService;
        mKeyDataCache = keyDataCache;
        mKeySetCache = keySetCache;
        // Caps concurrent error notifications at NOTIFY_KEY_ERROR_THREADPOOL_SIZE; further tasks
        // wait in the pool's queue.
        mMkmExecutorService = Executors.newFixedThreadPool(NOTIFY_KEY_ERROR_THREADPOOL_SIZE);
        mConfigManager = configManager;
    }

    /**
     * Creates a facade using the given executor for remote error notification.
     *
     * @param packageManager Instance of PackageManagerFacade
     * @param mkmExecutorService ExecutorService to use for asynchronous notifyKeyError
     * @param mapsKeyManagementService Instance of IDPMapsKeyManagementService
     * @param keyDataCache Instance of KeyDataCache
     * @param keySetCache Instance of KeySetCache
     * @param configManager Instance of ConfigurationManager
     */
    KeyManagerFacade(PackageManagerFacade packageManager,
            IDPMapsKeyManagementService mapsKeyManagementService, KeyDataCache keyDataCache,
            KeySetCache keySetCache, ExecutorService mkmExecutorService,
            ConfigurationManager configManager) {
        mPackageManager = packageManager;
        mKeyService = mapsKeyManagementService;
        mKeyDataCache = keyDataCache;
        mKeySetCache = keySetCache;
        // This executor is shut down by close(), like the one created by the other constructor.
        mMkmExecutorService = mkmExecutorService;
        mConfigManager = configManager;
    }

    /**
     * Creates a KeyManagerFacade for use in a specific Context, with the default
     * ConfigurationManager.
     *
     * @param context The context initializing this KeyManagerFacade
     * @return A new instance of KeyManagerFacade
     * @throws IllegalStateException
     * @throws NoSuchAlgorithmException
     */
    static final KeyManagerFacade createNewInstance(Context context)
            throws IllegalStateException, NoSuchAlgorithmException {
        // The default configuration manager becomes owned by the facade and is closed by close().
        ConfigurationManager configManager = ConfigurationManager.createDefaultConfigurationManager(context);
        return createNewInstance(context, configManager);
    }

    /**
     * Creates a KeyManagerFacade for use in a specific Context.
     *
     * @param context The context initializing this KeyManagerFacade
     * @param configManager Instance of ConfigurationManager
     * @return A new instance of KeyManagerFacade
     * @throws IllegalStateException
     * @throws NoSuchAlgorithmException
     */
    static final KeyManagerFacade createNewInstance(Context context, ConfigurationManager configManager)
            throws IllegalStateException, NoSuchAlgorithmException {
        // Uses the five-argument constructor, so the facade creates and owns its own notification
        // executor.
        return new KeyManagerFacade(PackageManagerFacade.createNewInstance(context),
                new DPMapsKeyManagementService(context, configManager),
                new KeyDataCache(context), new KeySetCache(context), configManager);
    }

    /**
     * Builds a new #KeyData instance from a given cache entry. In case the entry is null or has
     * no key or token, this will return null.
     *
     * @param cacheEntry #KeyDataCache.Entry instance
     * @return #KeyData instance or null
     */
    static final KeyData buildKeyData(KeyDataCache.Entry cacheEntry) {
        // Validity is not checked here; callers decide whether an entry may be used.
        return (cacheEntry == null || cacheEntry.getKey() == null || cacheEntry.getToken() == null) ? null
                : new KeyData(cacheEntry.getKey(), cacheEntry.getToken(),
                        calculateStandardExpiration(cacheEntry), cacheEntry.getProvider());
    }

    /**
     * Builds a list of #KeySet instances from a given list of #KeySetEntry, grouping consecutive
     * entries with the same keySetID. Returns null for an empty list or a back-off list.
     *
     * @param keySetEntryList list of #KeySetEntry instance
     * @return list of #KeySet instances or null
     */
    static final List<KeySet> buildKeySetList(List<KeySetCache.KeySetEntry> keySetEntryList) {
        if (keySetEntryList == null || keySetEntryList.isEmpty()) {
            return null;
        }
        KeySetCache.KeySetEntry prevKeySetEntry = keySetEntryList.get(0);
        // Only the first entry is checked for the back-off marker written by getRemoteKeySetList.
        // Such a list carries no usable key pairs and yields null.
        if (prevKeySetEntry.getKeySetID().equals("back_off_keySet")) {
            return null;
        }

        List<KeySet> keySetList = new ArrayList<KeySet>();
        List<KeyPair> keyPairList = new ArrayList<KeyPair>();
        KeySet.KeySetBuilder keySetBuilder = new KeySet.KeySetBuilder();

        for(KeySetCache.KeySetEntry keySetEntry : keySetEntryList) {
            // Grouping follows runs of equal keySetID, not the ID overall. IDs A, A, B, A give
            // three KeySets: A with two pairs, then B, then A with one pair. Each KeySet's
            // expiration comes from the last entry of its run.
            if (!prevKeySetEntry.getKeySetID().equals(keySetEntry.getKeySetID())) {
                keySetBuilder.setKeySetID(prevKeySetEntry.getKeySetID());
                keySetBuilder.setExpiration(calculateStandardExpiration(prevKeySetEntry));
                keySetBuilder.setKeyPairList(keyPairList);
                keySetList.add(keySetBuilder.build());
                keyPairList.clear();
            }
            keyPairList.add(new KeyPair(keySetEntry.getKeyID(), keySetEntry.getValue()));
            prevKeySetEntry = keySetEntry;
        }
        // Flushes the last run, which the loop never closes. A non-empty list always has at least
        // one pair here, so each accepted input yields at least one KeySet.
        if (!keyPairList.isEmpty()) {
            keySetBuilder.setKeySetID(prevKeySetEntry.getKeySetID());
            keySetBuilder.setExpiration(calculateStandardExpiration(prevKeySetEntry));
            keySetBuilder.setKeyPairList(keyPairList);
            keySetList.add(keySetBuilder.build());
        }
        return keySetList;
    }

    /**
     * Calculates the time where a cached entry should be reloaded. This happens when the
     * entry was successfully retrieved. Use #calculateErrorExpiration for the case that an entry
     * was not successfully retrieved.
     *
     * @param cacheEntry Cached entry
     * @return A time in milliseconds since epoch, when the entry should be reloaded
     */
    static final long calculateStandardExpiration(KeyDataCache.Entry cacheEntry) {
        // For example, queryTime 1000 and standardTTL 60000 give 61000.
        return cacheEntry.getQueryTime() + cacheEntry.getStandardTTL();
    }

    /**
     * Calculates the time where a cached #KeySetEntry entry should be reloaded. This happens when the
     * entry was successfully retrieved. Use #calculateErrorExpiration for the case that an entry
     * was not successfully retrieved.
     *
     * @param keySetEntry Cached #KeySetEntry
     * @return A time in milliseconds since epoch, when the entry should be reloaded
     */
    static final long calculateStandardExpiration(KeySetCache.KeySetEntry keySetEntry) {
        return keySetEntry.getQueryTime() + keySetEntry.getStandardTTL();
    }

    /**
     * Calculates the time where a cached entry should be reloaded. This happens when the
     * entry was not successfully retrieved from the DP MKM Service. Use
     * #calculateStandardExpiration for the case that the entry was successfully retrieved.
     *
     * @param cacheEntry Cached entry
     * @return A time in milliseconds since epoch, when the entry should be reloaded
     */
    static final long calculateErrorExpiration(KeyDataCache.Entry cacheEntry) {
        // For example, queryTime 1000 and errorTTL 300000 give 301000.
        return cacheEntry.getQueryTime() + cacheEntry.getErrorTTL();
    }

    /**
     * Calculates the time where a cached #KeySetEntry entry should be reloaded. This happens when the
     * entry was not successfully retrieved from the DP MKM Service. Use
     * #calculateStandardExpiration for the case that the entry was successfully retrieved.
     *
     * @param keySetEntry Cached #KeySetEntry
     * @return A time in milliseconds since epoch, when the entry should be reloaded
     */
    static final long calculateErrorExpiration(KeySetCache.KeySetEntry keySetEntry) {
        return keySetEntry.getQueryTime() + keySetEntry.getErrorTTL();
    }

    /**
     * Retrieves key data from the DP MKM Service. On failure, an invalid back-off entry is
     * returned.
     *
     * @param app Package name of the application
     * @param clientVersion Client string of the calling application
     * @param installerID Signature hash of the application
     * @param metricEvent The object in which metrics will be logged
     * @return The new cache entry, or null if the service is unavailable or returned nothing
     */
    private KeyDataCache.Entry getRemoteKeyData(String app, String clientVersion, String installerID, MetricEvent metricEvent) {
        boolean success = false;
        KeyDataCache.EntryBuilder builder = null;

        metricEvent.startTimer("ServiceGetKeyTime");
        try {
            if(mKeyService != null) {
                // This is the back-off when the failure carries no TTL of its own. The
                // account-not-registered and unknown-exception paths keep this value.
                long errorTTLInMilliSeconds = mConfigManager.getConfigurationTuple().getDefaultErrorTTLInMs();
                try {
                    GetGeoKeyInput input = new GetGeoKeyInput();
                    input.setAppPackage(app);
                    input.setAppSignature(installerID);
                    input.setClientVersion(clientVersion);

                    final GetGeoKeyOutput output = mKeyService.getGeoKey(input, metricEvent);
                    if (output != null) {
                        builder = KeyDataCache.Entry.builder();
                        builder.setPkg(app);
                        builder.setValid(true);
                        builder.setKey(output.getKey());
                        builder.setToken(output.getToken());
                        // Seconds are multiplied by a long literal so large TTLs do not overflow
                        // int arithmetic; 3600 s becomes 3600000 ms.
                        builder.setStandardTTL(output.getStandardTTLSeconds() * 1000L);
                        builder.setErrorTTL(output.getErrorTTLSeconds() * 1000L);
                        builder.setProvider(output.getProvider());
                        builder.setQueryTime(System.currentTimeMillis());
                        success = true;
                        return builder.build();
                    }
                    return null;
                } catch (MapsAmazonAccountNotRegistered e) {
                    APL.devError(APL.ErrorCode.KEY_202, "Account Error", e.getMessage(), app);
                    APL.error(TAG, "Amazon Account not registered Exception.", e);
                } catch (MapsKeyManagementNoResourceException e) {
                    APL.error(TAG, "Unregistered application. This application should be registered", e);
                    APL.devError(APL.ErrorCode.KEY_203, "Unregistered Application. Maps will not work", e.getMessage(), app);
                    errorTTLInMilliSeconds = e.getErrorTTLSeconds() * 1000L;
                } catch (MapsKeyManagementNetworkException e) {
                    APL.debug(TAG, "Failed during execution in the Network layer", "pkg", app, e);
                    APL.devError(APL.ErrorCode.KEY_204, "Network communication failed", e.getMessage(), app);
                    errorTTLInMilliSeconds = e.getErrorTTLSeconds() * 1000L;
                } catch (MapsKeyManagementException e) {
                    APL.devError(APL.ErrorCode.KEY_206, "Remote Service internal error!", e.getMessage(), app);
                    APL.debug(TAG, "Remote service threw MapsKeyManagementException", e);
                    errorTTLInMilliSeconds = e.getErrorTTLSeconds() * 1000L;
                } catch (Exception e) {
                    APL.devError(APL.ErrorCode.KEY_205, "Oops! Something went wrong", e.getMessage(), app);
                    APL.wtf(TAG, "Unknown Exception, Unable to query remote key Service",
                            e, app);
                }

                // Reached only after a caught exception. The invalid entry uses the error TTL for
                // both TTLs, so getKeyData returns null without calling the service until
                // queryTime plus that TTL.
                builder = KeyDataCache.Entry.builder();
                builder.setPkg(app);
                builder.setValid(false);
                builder.setStandardTTL(errorTTLInMilliSeconds);
                builder.setErrorTTL(errorTTLInMilliSeconds);
                builder.setQueryTime(System.currentTimeMillis());
                return builder.build();
            }
        } finally {
            // Runs on every exit, including the returns inside the try. success is true only when
            // the service returned data, so a null response also records failure.
            metricEvent.stopTimer("ServiceGetKeyTime");
            AmazonPlatformMetricConstants.updateDPMkmServiceStatus(metricEvent, success);
        }

        return null;
    }

    /**
     * Retrieves the key set entries from the DP MKM Service. On failure, a list holding a single
     * invalid back-off entry is returned.
     *
     * @param app Package name of the application
     * @param clientVersion Client string of the calling application
     * @param installerID Signature hash of the application
     * @param metricEvent The object in which metrics will be logged
     * @return The retrieved entries, or null if the service is unavailable or returned nothing
     */
    private List<KeySetCache.KeySetEntry> getRemoteKeySetList(String app, String clientVersion, String installerID, MetricEvent metricEvent) {
        boolean success = false;
        KeySetCache.KeySetEntryBuilder builder = null;

        metricEvent.startTimer("ServiceGetKeyTime");
        try {
            if(mKeyService != null) {
                long errorTTLInMilliSeconds = mConfigManager.getConfigurationTuple().getDefaultErrorTTLInMs();
                try {
                    GetKeysInput input = new GetKeysInput();
                    input.setAppPackage(app);
                    input.setAppSignature(installerID);
                    input.setClientVersion(clientVersion);

                    final List<KeySetCache.KeySetEntry> output = mKeyService.getKeys(input, metricEvent);
                    // An empty list is handled like null: nothing is cached and the next call
                    // retries.
                    if (output != null && output.size() > 0) {
                        success = true;
                        return output;
                    }
                    return null;
                } catch (MapsAmazonAccountNotRegistered e) {
                    APL.devError(APL.ErrorCode.KEY_202, "Account Error", e.getMessage(), app);
                    APL.error(TAG, "Amazon Account not registered Exception.", e);
                } catch (MapsKeyManagementNoResourceException e) {
                    APL.error(TAG, "Unregistered application. This application should be registered", e);
                    APL.devError(APL.ErrorCode.KEY_203, "Unregistered Application. Maps will not work", e.getMessage(), app);
                    errorTTLInMilliSeconds = e.getErrorTTLSeconds() * 1000L;
                } catch (MapsKeyManagementNetworkException e) {
                    APL.debug(TAG, "Failed during execution in the Network layer", "pkg", app, e);
                    APL.devError(APL.ErrorCode.KEY_204, "Network communication failed", e.getMessage(), app);
                    errorTTLInMilliSeconds = e.getErrorTTLSeconds() * 1000L;
                } catch (MapsKeyManagementException e) {
                    APL.devError(APL.ErrorCode.KEY_206, "Remote Service internal error!", e.getMessage(), app);
                    APL.debug(TAG, "Remote service threw MapsKeyManagementException", e);
                    errorTTLInMilliSeconds = e.getErrorTTLSeconds() * 1000L;
                } catch (Exception e) {
                    APL.devError(APL.ErrorCode.KEY_205, "Oops! Something went wrong", e.getMessage(), app);
                    APL.wtf(TAG, "Unknown Exception, Unable to query remote key Service",
                            e, app);
                }

                builder = KeySetCache.KeySetEntry.builder();
                builder.setPkg(app);
                // This keySetID marks the back-off list, and buildKeySetList returns null when it
                // sees it first. The stored clientVersion lets a different client version bypass
                // the back-off in getKeySetList.
                builder.setKeySetID("back_off_keySet");
                builder.setValid(false);
                builder.setStandardTTL(errorTTLInMilliSeconds);
                builder.setErrorTTL(errorTTLInMilliSeconds);
                builder.setQueryTime(System.currentTimeMillis());
                builder.setClientVersion(clientVersion);
                List<KeySetCache.KeySetEntry> keySetList = new ArrayList<KeySetCache.KeySetEntry>();
                keySetList.add(builder.build());
                return keySetList;
            }
        } finally {
            metricEvent.stopTimer("ServiceGetKeyTime");
            AmazonPlatformMetricConstants.updateDPMkmServiceStatus(metricEvent, success);
        }

        return null;
    }

    /**
     * Asynchronously notifies the maps key management service as to a bad key.
     *
     * @param app Package name of the application
     * @param clientVersion Client string of the calling application
     * @param installerID Signature hash of the application
     * @param key The key that needs to be reported
     * @param token The token that was sent with the key
     * @param provider The provider of the key
     * @param metricEvent The object in which information regarding the success of various steps
     *            will be logged.
     */
    private void notifyKeyErrorRemote(String app, String clientVersion, String installerID,
            String key, String token, String provider, MetricEvent metricEvent) {
        boolean success = false;

        if (mKeyService != null) {
            try {
                NotifyKeyErrorInput input = new NotifyKeyErrorInput();
                input.setAppPackage(app);
                input.setAppSignature(installerID);
                input.setClientVersion(clientVersion);
                input.setKey(key);
                input.setToken(token);
                input.setProvider(provider);

                // After close() the executor rejects new tasks. The rejection lands in the generic
                // catch and records failure.
                mMkmExecutorService.submit(new NotifyKeyErrorTask(input, metricEvent));
                success = true;
            } catch (MapsKeyManagementException e) {
                APL.error(TAG, "Remote service threw exception while notifying key error", e);
            } catch (Exception e) {
                APL.error(TAG, "Unknown Exception, Unable to query remote service to notify key error", e);
            } finally {
                // Records whether the task was queued, not whether the service accepted the
                // report; the remote call runs later on a pool thread.
                AmazonPlatformMetricConstants.updateDPMkmServiceStatus(metricEvent, success);
            }
        }

    }

    /**
     * Asynchronously notifies the maps key management service as to a bad keyset.
     *
     * @param app Package name of the application
     * @param installerID Signature hash of the application
     * @param keySetID The keySetID that needs to be reported
     * @param clientVersion Client string of the calling application
     * @param metricEvent The object in which information regarding the success of various steps
     *            will be logged.
     */
    private void notifyKeysErrorRemote(String app, String installerID, String keySetID, String clientVersion,
            MetricEvent metricEvent) {
        boolean success = false;
        if (mKeyService != null) {
            try {
                NotifyKeysErrorInput input = new NotifyKeysErrorInput();
                input.setAppPackage(app);
                input.setAppSignature(installerID);
                input.setClientVersion(clientVersion);
                input.setKeySetName(keySetID);

                mMkmExecutorService.submit(new NotifyKeysErrorTask(input, metricEvent));
                success = true;
            } catch (MapsKeyManagementException e) {
                APL.error(TAG, "Remote service threw exception while notifying key error", e);
            } catch (Exception e) {
                APL.error(TAG, "Unknown Exception, Unable to query remote service to notify key error", e);
            } finally {
                AmazonPlatformMetricConstants.updateDPMkmServiceStatus(metricEvent, success);
            }
        }
    }

    /**
     * Get the key from the local cache, or remote service if an update is needed
     *
     * @param app The package name for the client
     * @param clientVersion The version name of the client
     * @param cacheEntry Entry having the key data
     * @param currentTimeInMillis Current time in Millis since Unix Epoch
     * @param metricEvent The object in which information regarding the success of various steps
     *            will be logged.
     * @return KeyData object if Key was successfully returned, null otherwise.
     * @throws CertificateException Package certificate checks failed
     * @throws PackageManager.NameNotFoundException Failed to lookup app package in the PackageManagerService
     */
    private KeyData getKeyData(String app, String clientVersion, KeyDataCache.Entry cacheEntry, long currentTimeInMillis,
            MetricEvent metricEvent)
            throws CertificateException, PackageManager.NameNotFoundException {
        // The counter starts at 0.0 so a miss is still reported; only a cache hit records 1.0.
        metricEvent.addCounter("CacheHit", 0.0);
        // An entry is used only if its queryTime is strictly before now, so an entry stamped in
        // the future, for instance after the clock moved back, is refetched. Expiry checks are
        // inclusive: queryTime 1000 with standardTTL 60000 serves until now is 61000.
        if (cacheEntry != null && cacheEntry.getQueryTime() < currentTimeInMillis) {
            long stdExpiry = calculateStandardExpiration(cacheEntry);
            if (stdExpiry >= currentTimeInMillis) {
                if (cacheEntry.isValid()) {
                    metricEvent.addCounter("CacheHit", 1.0);
                    return buildKeyData(cacheEntry);
                }
                // Invalid entry still in its error back-off period
                long errorExpiry = calculateErrorExpiration(cacheEntry);
                // An invalidated entry is refetched at the earlier of its two expiries. With
                // queryTime 1000, standardTTL 3600000 and errorTTL 300000, the back-off lasts
                // until 301000. Back-off entries from getRemoteKeyData carry equal TTLs, so for
                // them both expiries coincide.
                if (errorExpiry >= currentTimeInMillis) {
                    return null;
                }
            }
        }

        // The signature hash is computed before the remote call. Its CertificateException or
        // NameNotFoundException propagates to the public getKeyData, and nothing is cached.
        KeyDataCache.Entry updatedCacheEntry = getRemoteKeyData(app, clientVersion,
                mPackageManager.getSignatureHash(app, metricEvent), metricEvent);

        // A null result leaves the cache untouched, so the next call goes remote again. A cached
        // back-off entry has no key or token, so buildKeyData returns null for it.
        if (updatedCacheEntry != null) {
            metricEvent.startTimer("KeyDBInserttime");
            try {
                mKeyDataCache.addEntry(updatedCacheEntry);
                cacheEntry = updatedCacheEntry;

                return buildKeyData(cacheEntry);

            } finally {
                metricEvent.stopTimer("KeyDBInserttime");
            }

        }
        return null;
    }

    /**
     * Get the keyset from the local cache, or remote service if an update is needed
     *
     * @param app The package name for the client
     * @param clientVersion The version name of the client
     * @param cachedKeySetList Entry List having the KeySet data
     * @param currentTimeInMillis Current time in Millis since Unix Epoch
     * @param metricEvent The object in which information regarding the success of various steps
     *            will be logged.
     * @return List of KeySet if keys were successfully returned, null otherwise.
     * @throws CertificateException Package certificate checks failed
     * @throws PackageManager.NameNotFoundException Failed to lookup app package in the PackageManagerService
     */
    private List<KeySet> getKeySetList(String app, String clientVersion, List<KeySetCache.KeySetEntry > cachedKeySetList, long currentTimeInMillis, MetricEvent metricEvent)
    throws CertificateException, PackageManager.NameNotFoundException {
        metricEvent.addCounter("CacheHit", 0.0);
        if (cachedKeySetList != null &&  cachedKeySetList.size() > 0) {
            KeySetCache.KeySetEntry cachedKeySet = cachedKeySetList.get(0);
            // Time and client version are judged by the first entry; validity by every entry.
            // A clientVersion differing from the cached one forces a remote fetch, even during
            // back-off.
            if (cachedKeySet.getQueryTime() < currentTimeInMillis && cachedKeySet.getClientVersion().equals(clientVersion)) {
                long stdExpiry = calculateStandardExpiration(cachedKeySet);
                if (stdExpiry >= currentTimeInMillis) {
                    for (KeySetCache.KeySetEntry entry : cachedKeySetList) {
                        if (!entry.isValid()) {
                            cachedKeySet = entry;
                            break;
                        }
                    }
                    if (cachedKeySet.isValid()) {
                        metricEvent.addCounter("CacheHit", 1.0);
                        return buildKeySetList(cachedKeySetList);
                    }
                    // Invalid entry still in its error back-off period
                    long errorExpiry = calculateErrorExpiration(cachedKeySet);
                    // Same back-off rule as for single keys: an invalid entry blocks remote
                    // calls until the earlier of its two expiries.
                    if (errorExpiry >= currentTimeInMillis) {
                        return null;
                    }
                }
            }
        }

        List<KeySetCache.KeySetEntry> updatedKeySetEntryList = getRemoteKeySetList(app, clientVersion,
                mPackageManager.getSignatureHash(app, metricEvent), metricEvent);
        if (updatedKeySetEntryList != null) {
            metricEvent.startTimer("KeyDBInserttime");
            try {
                // Back-off lists are cached too; buildKeySetList returns null for them.
                mKeySetCache.addKeySetEntryList(updatedKeySetEntryList, app);
                return buildKeySetList(updatedKeySetEntryList);
            } finally {
                metricEvent.stopTimer("KeyDBInserttime");
            }
        }

        return null;
    }

    /**
     * Get the key from the #KeyDataCache
     *
     * @param app The package name for the client
     * @param metricEvent The object in which information regarding the success of various steps
     *            will be logged.
     * @return KeyCacheEntry from the cache
     */
    private KeyDataCache.Entry getCachedKey(String app, MetricEvent metricEvent) {
        metricEvent.startTimer("CacheGetKeyTime");
        try {
            return mKeyDataCache.getEntry(app);

        } finally {
            metricEvent.stopTimer("CacheGetKeyTime");
        }

    }

    /**
     * Get the Keyset List from the #KeySetCache
     *
     * @param app The package name for the client
     * @param metricEvent The object in which information regarding the success of various steps
     *            will be logged.
     * @return List<KeySetCache.KeySetEntry> from the cache
     */
    private List<KeySetCache.KeySetEntry> getCachedKeySetEntryList(String app, MetricEvent metricEvent) {
        metricEvent.startTimer("CacheGetKeyTime");
        try {
            return mKeySetCache.getKeySetEntryList(app);
        } finally {
            metricEvent.stopTimer("CacheGetKeyTime");
        }

    }

    /**
     * Gets the KeyData corresponding to a package, using its signature to retrieve that
     * information.
     *
     * @param app The package in question for key retrieval
     * @param clientVersion The version of the client package
     * @param metricEvent The object in which information regarding the success of various steps
     *            will be logged.
     * @return Returns the KeyData associated with the package, or null if not found.
     */
    synchronized KeyData getKeyData(String app, String clientVersion, MetricEvent metricEvent) {
        {
            // The method is synchronized, so cache read, remote fetch and cache write form one
            // step per instance. Concurrent callers never both fetch, even for different packages.
            boolean success = true;
            KeyData mapsKey = null;
            // Checked before the timer starts, so a disabled fetch records neither TotalGetKeyTime
            // nor a KeyFetch status.
            if (mConfigManager.isKeyFetchDisabled()){
                APL.devError(APL.ErrorCode.AMZ_401,
                        "Maps library runtime is currently disabled for devices sold in this marketplace or country of residence",
                        "", app);
                return null;
            }
            metricEvent.startTimer("TotalGetKeyTime");
            try {

                // One timestamp for the whole lookup, so all expiry checks compare against the
                // same instant.
                long currentTimeInMillis = System.currentTimeMillis();
                /**
                 * We get the Cache entry in this call and pass it as a
                 * param to getKeyData
                 */
                KeyDataCache.Entry cacheEntry = getCachedKey(app, metricEvent);
                mapsKey = getKeyData(app, clientVersion, cacheEntry, currentTimeInMillis, metricEvent);

                // A back-off result counts as failure in the KeyFetch counter, the same as an
                // exception.
                success = (mapsKey!=null);
            } catch (CertificateException e) {
                APL.devError(APL.ErrorCode.KEY_200, "Unable to use certificate", e.getMessage(), app);
                APL.error(TAG, "getKeyData failed with Certificate Exception", e);
                metricEvent.addCounter("CertificateException", 1.0);
                success = false;
            } catch (PackageManager.NameNotFoundException e) {
                APL.devError(APL.ErrorCode.KEY_201, "Unable to read packageInfo", e.getMessage(), app);
                APL.error(TAG, "getKeyData failed with NameNotFound Exception", e);
                metricEvent.addCounter("NameNotFoundException", 1.0);
                success = false;
            } catch (Exception e) {
                APL.devError(APL.ErrorCode.KEY_205, "Querying registration information for app failed with unknown Exception", e.getMessage(), app);
                APL.error(TAG, "getKeyData failed with Unknown Exception", e);
                metricEvent.addCounter("UnknownException", 1.0);
                success = false;
            } finally {
                metricEvent.stopTimer("TotalGetKeyTime");
                AmazonPlatformMetricConstants.updateStatusCounter(metricEvent, "KeyFetch", success);
            }
            return mapsKey;
        }

    }

    /**
     * Gets the KeySet List corresponding to a package, using its signature to retrieve that
     * information.
     *
     * @param app The package in question for key retrieval
     * @param clientVersion The version of the client package
     * @param metricEvent The object in which information regarding the success of various steps
     *            will be logged.
     * @return Returns the List<KeySet> associated with the package, or null if not found.
     */
    synchronized List<KeySet> getKeySetList(String app, String clientVersion, MetricEvent metricEvent) {
        boolean success = true;
        List<KeySet> keySetList = null;
        // Same disabled check as getKeyData; nothing is timed or counted.
        if (mConfigManager.isKeyFetchDisabled()){
            APL.devError(APL.ErrorCode.AMZ_401,
                    "Maps library runtime is currently disabled for devices sold in this marketplace or country of residence",
                    "", app);
            return null;
        }
        metricEvent.startTimer("TotalGetKeyTime");
        try {
            long currentTimeInMillis = System.currentTimeMillis();

            List<KeySetCache.KeySetEntry> cachedKeySetList = getCachedKeySetEntryList(app, metricEvent);
            keySetList = getKeySetList(app, clientVersion, cachedKeySetList, currentTimeInMillis, metricEvent);

            success = (keySetList != null);
            // Returns from inside the try; finally still stops the timer and records the status.
            return keySetList;

        } catch (final CertificateException e) {
            APL.devError(APL.ErrorCode.KEY_200, "Unable to use certificate", e.getMessage(), app);
            APL.error(TAG, "getKeySet failed with Certificate Exception", e);
            metricEvent.addCounter("CertificateException", 1.0);
            success = false;
        } catch (final PackageManager.NameNotFoundException e) {
            APL.devError(APL.ErrorCode.KEY_201, "Unable to read packageInfo", e.getMessage(), app);
            APL.error(TAG, "getKeySet failed with NameNotFound Exception", e);
            metricEvent.addCounter("NameNotFoundException", 1.0);
            success = false;
        } catch (final Exception e) {
            APL.devError(APL.ErrorCode.KEY_205, "Querying registration information for app failed with unknown Exception", e.getMessage(), app);
            APL.error(TAG, "getKeySet failed with Unknown Exception", e);
            metricEvent.addCounter("UnknownException", 1.0);
            success = false;
        } finally {
            metricEvent.stopTimer("TotalGetKeyTime");
            AmazonPlatformMetricConstants.updateStatusCounter(metricEvent, "KeyFetch", success);
        }

        return keySetList;
    }

    /**
     * Get the Cached key data.
     *
     * @param app Package name of the application
     * @return Null if there's no cache entry
     */
    synchronized KeyData getCachedKeyData(String app) {
        KeyDataCache.Entry entry = mKeyDataCache.getEntry(app);
        // No validity or expiry check here: an invalidated or expired entry still yields KeyData
        // as long as key and token are present.
        return buildKeyData(entry);
    }

    /**
     * Notifies the key management service as to a bad key, if and only if the current one matches
     * the bad one. An entry already marked invalid is not reported again.
     *
     * @param app Package name of the application
     * @param clientVersion The version of the client package
     * @param keyToReport The key to report as bad
     * @param metricEvent The object in which information regarding the success of various steps
     *            will be logged.
     * @return false if the key could not be matched or an error occurred, true otherwise.
     */
    synchronized boolean notifyKeyError(String app, String clientVersion, KeyData keyToReport,
            MetricEvent metricEvent) {
        {
            boolean success = true;

            try {
                KeyDataCache.Entry entry = mKeyDataCache.getEntry(app);

                // Checks run in order and the first failing one sets the counter. A null
                // keyToReport reaches the key comparison, ends in the generic catch and returns
                // false.
                if (entry == null) {
                    APL.error(TAG, "Did not find any keyData", "package", app);
                    metricEvent.addCounter("KeyNotFound", 1.0);
                    success = false;
                } else if (entry.getKey() == null || entry.getToken() == null) {
                    APL.error(TAG, "The entry has null key or token.", "package", app);
                    metricEvent.addCounter("KeyEmpty", 1.0);
                    success = false;
                } else if (!entry.getKey().equals(keyToReport.getKey())
                        || !entry.getToken().equals(keyToReport.getToken())) {
                    APL.error(TAG, "The (key, token) pair do not match.", "package", app);
                    metricEvent.addCounter("KeyDifferent", 1.0);
                    success = false;
                } else if (!entry.isValid()) {
                    APL.debug(TAG, "The entry has already been marked invalid", "package", app);
                } else {
                    KeyDataCache.EntryBuilder builder = entry.getCloneBuilder();
                    // If everything looks okay so far, mark the entry invalid.
                    builder.setValid(false);
                    // The cache is marked invalid before the signature hash is fetched. If that
                    // lookup throws, the entry stays invalid, nothing is reported and false is
                    // returned.
                    mKeyDataCache.addEntry(builder.build());

                    // Report it to the central KMS (Asynchronously).
                    notifyKeyErrorRemote(app, clientVersion,
                            mPackageManager.getSignatureHash(app, metricEvent), entry.getKey(),
                            entry.getToken(), entry.getProvider(), metricEvent);
                }
            } catch (CertificateException e) {
                APL.devError(APL.ErrorCode.KEY_200, "Unable to use certificate", e.getMessage(), app);
                APL.error(TAG, "notifyKeyError failed with Certificate Exception", "package", app, e);
                metricEvent.addCounter("CertificateException", 1.0);
                success = false;
            } catch (PackageManager.NameNotFoundException e) {
                APL.devError(APL.ErrorCode.KEY_201, "Unable to read packageInfo", e.getMessage(), app);
                APL.error(TAG, "notifyKeyError failed with NameNotFound Exception", "package", app, e);
                metricEvent.addCounter("NameNotFoundException", 1.0);
                success = false;
            } catch (Exception e) {
                APL.devError(APL.ErrorCode.KEY_204, "Querying registration information for app failed with unknown exception", e.getMessage(), app);
                APL.error(TAG, "notifyKeyError failed with Unknown Exception", "package", app, e);
                metricEvent.addCounter("UnknownException", 1.0);
                success = false;
            }

            return success;
        }

    }

    /**
     * Notifies the key management service as to a bad keyset, if and only if a valid cached key
     * matches one of the keys of the reported keyset.
     *
     * @param app Package name of the application
     * @param keySetToReport The keyset to report as bad
     * @param clientVersion The version of the client package
     * @param metricEvent The object in which information regarding the success of various steps
     *            will be logged.
     * @return false if no matching valid key was found or an error occurred, true otherwise.
     */
    synchronized boolean notifyKeysError(String app, KeySet keySetToReport, String clientVersion,
            MetricEvent metricEvent) {
        boolean success = true;
        try {

            List<KeySetCache.KeySetEntry> keySetEntryList = mKeySetCache.getKeySetEntryList(app);
            KeySetCache.KeySetEntry keySetEntry = getKeySetEntry(keySetEntryList, keySetToReport, metricEvent, app);
            if (keySetEntry == null) {
                success = false;
            } else {
                List<KeySetCache.KeySetEntry> newKeySetEntryList = new ArrayList<KeySetCache.KeySetEntry>();
                // Set all the keys in the same keySet as INVALID
                for (KeySetCache.KeySetEntry entry : keySetEntryList) {
                    KeySetCache.KeySetEntryBuilder builder = entry.getCloneBuilder();
                    // Entries are chosen by the reported keyset's ID. getKeySetEntry matched by
                    // key pair, so the entry found there need not carry this ID. Entries already
                    // invalid and entries of other keysets are copied unchanged.
                    if (entry.getKeySetID().equals(keySetToReport.getKeySetID()) && (entry.isValid())) {
                        builder.setValid(false);
                    }
                    newKeySetEntryList.add(builder.build());
                }
                // Store the updated keySet list in the cache
                mKeySetCache.addKeySetEntryList(newKeySetEntryList, app);
                // Report it to the central KMS (Asynchronously).
                notifyKeysErrorRemote(app, mPackageManager.getSignatureHash(app, metricEvent), keySetToReport.getKeySetID(), clientVersion, metricEvent);
            }

        } catch (CertificateException e) {
            APL.devError(APL.ErrorCode.KEY_200, "Unable to use certificate", e.getMessage(), app);
            APL.error(TAG, "notifyKeysError failed with Certificate Exception", "package", app, e);
            metricEvent.addCounter("CertificateException", 1.0);
            success = false;
        } catch (PackageManager.NameNotFoundException e) {
            APL.devError(APL.ErrorCode.KEY_201, "Unable to read packageInfo", e.getMessage(), app);
            APL.error(TAG, "notifyKeysError failed with NameNotFound Exception", "package", app, e);
            metricEvent.addCounter("NameNotFoundException", 1.0);
            success = false;
        } catch (Exception e) {
            APL.devError(APL.ErrorCode.KEY_204, "Querying registration information for app failed with unknown exception", e.getMessage(), app);
            APL.error(TAG, "notifyKeysError failed with Unknown Exception", "package", app, e);
            metricEvent.addCounter("UnknownException", 1.0);
            success = false;
        }

        return success;
    }

    /**
     * Get the #KeySetEntry from the keySetEntryList, which has the same key as keySet and
     * is currently VALID. If none is found, the last entry of the list is used to log why
     * nothing matched, and null is returned.
     *
     * @param keySetEntryList List of KeySetEntry
     * @param keySet keySet to match the key to
     * @param metricEvent The object in which metrics will be logged
     * @param app Package name of the application
     * @return matched KeySetEntry or null
     */
    private KeySetCache.KeySetEntry getKeySetEntry(List<KeySetCache.KeySetEntry> keySetEntryList, KeySet keySet, MetricEvent metricEvent, String app) {
        // A null list or keyset counts as not found.
        if (keySetEntryList == null || keySet == null) {
            APL.error(TAG, "Did not find any keySet", "package", app);
            metricEvent.addCounter("KeyNotFound", 1.0);
            return null;
        }

        String keyID = new String();
        String keyValue = new String();
        boolean isValid = false;
        for (KeySetCache.KeySetEntry keySetEntry : keySetEntryList) {
            // Returns the first entry that is valid and also present in the reported keyset.
            // Otherwise the loop keeps only the last entry, and the checks below log why that one
            // did not match.
            if (keySet.getKeyPairList().contains(new KeyPair(keySetEntry.getKeyID(), keySetEntry.getValue())) && (keySetEntry.isValid())) {
                return keySetEntry;
            }
            keyID = keySetEntry.getKeyID();
            keyValue = keySetEntry.getValue();
            isValid = keySetEntry.isValid();
        }

        // keyID and keyValue start non-null, so this can only trigger when the last entry holds a
        // null field.
        if (keyID == null || keyValue == null) {
            APL.error(TAG, "The entry has null keyID or keyValue.", "package", app);
            metricEvent.addCounter("KeyEmpty", 1.0);
            return null;
        }

        if (!keySet.getKeyPairList().contains(new KeyPair(keyID, keyValue))) {
            APL.error(TAG, "The (key, value) pair do not match.", "package", app);
            metricEvent.addCounter("KeyDifferent", 1.0);
        } else if (!isValid) {
            APL.debug(TAG, "The entry has already been marked invalid", "package", app);
        }

        return null;
    }

    /**
     * Closes the configuration manager and the key service, and shuts down the notification
     * executor.
     */
    public void close() {
        mConfigManager.close();
        mKeyService.close();
        // shutdown lets queued notifications finish but rejects new ones. An executor passed to
        // the constructor is shut down too.
        mMkmExecutorService.shutdown();
    }

    /**
     * Notifies the key management service of a bad key, with the input provided. It is called from
     * the ExecutorThread associated with KeyManagerFacade instance.
     */
    private class NotifyKeyErrorTask implements Runnable {

        private final NotifyKeyErrorInput input;
        private final MetricEvent mMetricEvent;

        public NotifyKeyErrorTask(NotifyKeyErrorInput input,
                MetricEvent metricEvent) {
            this.input = input;
            mMetricEvent = metricEvent;
        }

        @Override
        public void run() {
            // An exception thrown here is held in the Future returned by submit, which is
            // discarded, so it is not logged. Metrics go into the caller's MetricEvent, possibly
            // after the caller has returned.
            mKeyService.notifyKeyError(input, mMetricEvent);
        }
    }

    /**
     * Notifies the key management service of a bad keySet, with the input provided. It is called from
     * the ExecutorThread associated with KeyManagerFacade instance.
     */
    private class NotifyKeysErrorTask implements Runnable {

        private final NotifyKeysErrorInput input;
        private final MetricEvent mMetricEvent;

        public NotifyKeysErrorTask(NotifyKeysErrorInput input,
                MetricEvent metricEvent) {
            this.input = input;
            mMetricEvent = metricEvent;
        }

        @Override
        public void run() {
            // Runs on a pool thread; exceptions and metrics behave as in NotifyKeyErrorTask.
            mKeyService.notifyKeysError(input, mMetricEvent);
        }
    }
}
