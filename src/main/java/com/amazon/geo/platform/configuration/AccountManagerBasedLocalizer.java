/*
 * Keeps the account's current COR and PFM in memory and re-reads them from the customer attribute
 * store each time the change broadcast arrives. The constructor registers this receiver for that
 * broadcast and queues a first fetch on a single-thread executor. Each later broadcast queues
 * another fetch on that same thread, so fetches run one at a time in the order they were queued.
 * Both values sit in atomic references, so getters can read them from any thread, and they return
 * null until a fetch first succeeds. The domain is read from device settings once, when the
 * instance is built.
 */
package com.amazon.geo.platform.configuration;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.amazon.dcp.settings.SettingString;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.geo.platform.APL;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPBroadcastReceiver;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;

import java.util.EnumSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class listens to the intent sent out by the SSO on PFM/COR change and fetches the updated values from SSO's
 * attribute store. These are then cached for use by other components.
 */
public class AccountManagerBasedLocalizer extends MAPBroadcastReceiver implements ILocalize {
    /** The Tag used for logging */
    private static final String TAG = "AccountManagerBasedLocalizer";

    /**
     * Used when the domain setting is missing or is not the exact name of an enum constant.
     */
    public static final ConfigurationKeys.Domain DEFAULT_DOMAIN = ConfigurationKeys.Domain.prod;
    public static final String DOMAIN_KEY = "ir-master.domain";
    /**
     * Passed as the setting's fallback value, so getting exactly this string back means the
     * setting is treated as absent.
     */
    private static final String DOMAIN_DEFAULT_VALUE = "DOMAIN NOT FOUND";

    /** Default number of threads used by executor */
    private static final int NTHREADS = 1;

    /** The preferred marketplace. */
    private final AtomicReference<String> mCurrentPFM = new AtomicReference<String>();

    /**
     * Written only by the background fetch, always together with mCurrentPFM.
     */
    private final AtomicReference<String> mCurrentCOR = new AtomicReference<String>();

    /**
     * This field initializer runs before the constructor body, so the domain is fixed for the life
     * of the instance, and a changed setting takes effect only in a new instance.
     */
    private final ConfigurationKeys.Domain mDomain = determineCurrentDomain();

    /** Context object of the application context. */
    private final Context mContext;

    /** Executor service to run the accountChange update in background. */
    private final ExecutorService mExecutor;

    /**
     * Supplies the registration state and the primary account whose attributes are fetched.
     */
    private final MAPAccountManager mMAPAccountManager;

    /**
     * Constructor of account manager based localizer
     *
     * @param mapAccountManager
     *            mapAccountManager
     */
    public AccountManagerBasedLocalizer(final MAPAccountManager mapAccountManager, final Context context) {
        mMAPAccountManager = mapAccountManager;
        mContext = context;

        // From here on, each COR_PFM_CHANGE_ACTION broadcast reaches backwardsCompatibleOnReceive,
        // which schedules a refetch.
        mContext
                .registerReceiver(this, new IntentFilter(ConfigurationConstants.COR_PFM_CHANGE_ACTION));

        // With one thread, fetches never overlap, and a later fetch's values replace an earlier
        // one's.
        mExecutor = Executors.newFixedThreadPool(NTHREADS);
        // Loads the initial values without waiting for a broadcast.
        mExecutor.execute(new GetPfmAndCorRunnable());
    }

    ConfigurationKeys.Domain determineCurrentDomain() {
    	ConfigurationKeys.Domain domain = DEFAULT_DOMAIN;
        String rsmDomain = new SettingString(SettingsNamespace.DeviceGlobal, DOMAIN_KEY, DOMAIN_DEFAULT_VALUE).getValue();

        if (!DOMAIN_DEFAULT_VALUE.equals(rsmDomain)) {
            try {
                // valueOf is case-sensitive: "test" gives Domain.test, but "TEST" throws, the
                // exception is logged, and the domain stays prod.
                domain = ConfigurationKeys.Domain.valueOf(rsmDomain);
            } catch (Exception e) {
                APL.debug(TAG, "Bad domain found in RSM", "rsmDomain", rsmDomain, e);
            }
        }
        return domain;
    }

    public ConfigurationKeys.Domain getCurrentDomain() {
        return mDomain;
    }

    @Override
    public String getCurrentCOR() {
        return mCurrentCOR.get();
    }

    @Override
    public String getCurrentPFM() {
        return mCurrentPFM.get();
    }

    @Override
    public boolean hasRegisteredAmazonAccount() {
        return mMAPAccountManager.isDeviceRegistered();
    }

    @Override
    public void close() {
        // After this the instance no longer hears change broadcasts, and its worker thread ends.
        mContext.unregisterReceiver(this);
        // Accepts no new fetches but lets already queued ones finish.
        mExecutor.shutdown();
    }

    @Override
    protected void backwardsCompatibleOnReceive(final Context context, final Intent intent) {
        APL.debug(TAG, "Received PFMCOR change intent", "intent", intent);
        // The blocking attribute reads run on the worker thread, not on the thread that delivers
        // the broadcast.
        mExecutor.execute(new GetPfmAndCorRunnable());
    }

    private class GetPfmAndCorRunnable implements Runnable {
        @Override
        public void run() {
            // With no primary account, nothing is fetched and the previous COR and PFM stay as
            // they were.
            final String primaryAccount = mMAPAccountManager.getAccount();

            if (primaryAccount != null) {
                try {
                    // Both blocking get calls finish before either value is set, so a failure in
                    // either leaves both old values in place.
                    final CustomerAttributeStore custAttStore = CustomerAttributeStore.getInstance(mContext);

                    // COR key
                    final Bundle corBundle = custAttStore
                            .getAttribute(primaryAccount, "COR", null,
                                    EnumSet.noneOf(CustomerAttributeStore.GetAttributeOptions.class)).get();
                    // PFM key
                    final Bundle pfmBundle = custAttStore
                            .getAttribute(primaryAccount, "PFM", null,
                                    EnumSet.noneOf(CustomerAttributeStore.GetAttributeOptions.class)).get();

                    // Get values from Bundle
                    mCurrentCOR.set(CustomerAttributeStore.getValueOrAttributeDefault(corBundle));
                    // COR is set before PFM, so a reader in between can see the new COR paired
                    // with the old PFM.
                    mCurrentPFM.set(CustomerAttributeStore.getValueOrAttributeDefault(pfmBundle));
                } catch (final MAPCallbackErrorException mce) {
                    // Each failure is only logged, and the fetch ends with the cached values
                    // unchanged.
                    APL.debug(TAG, "Unable to get country of residence or preferred marketplace: " + mce);
                } catch (final InterruptedException ie) {
                    APL.debug(TAG, "Unable to get country of residence or preferred marketplace: " + ie);
                } catch (final ExecutionException ee) {
                    APL.debug(TAG, "Unable to get country of residence or preferred marketplace: " + ee);
                }
            }
        }
    }
}
