/*
 * Covers the platform app's entry points outside the binder's key calls. These are the metrics
 * switch read as the service starts, the application's start-up, the information provider's
 * answer, and the release of resources when the service stops. Private state is read with
 * MapKeysTest.field.
 */
package com.amazon.geo.platform;

import static com.amazon.geo.platform.MapKeysTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.client.metrics.DataPointEnvelope;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.NullMetricsFactory;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.geo.platform.configuration.AccountManagerBasedLocalizer;
import com.amazon.identity.auth.device.api.MAPInformationProvider;
import com.amazon.identity.auth.device.api.MAPInit;
import com.amazon.platform.AmazonPlatformApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import start.Host;

/** The platform app's other entry points: metrics switch, application, provider, destroy. */
@RunWith(RobolectricTestRunner.class)
public class PlatformEntryPointsTest {

    @Test
    public void metricsDisabledBeforeStartWriteNothing() throws Exception {
        final Host host = Host.prepare();
        final String pkg = host.app.getPackageName();
        host.keyServer.register(pkg, host.signatureHash, Host.KEY_SETS);
        // The switch is static, so finally turns it back on even if start fails, and later tests
        // get metrics.
        MetricsRecorderFacade.setMetricsEnabled(false);
        try {
            host.startService();
        } finally {
            MetricsRecorderFacade.setMetricsEnabled(true);
        }
        final MetricEvent event = new NullMetricsFactory().createMetricEvent("Habanero", "app");
        event.addCounter("zoom-3", 1);

        // The app holds cached key data, which is what lets recordMetric log, yet nothing is
        // logged. The factory chosen at start stays the null one even though metrics are on again.
        assertNotNull(host.mapControl().getKeyData(pkg));
        host.mapControl().recordMetric(pkg, 0, "Habanero", "app",
                DataPointEnvelope.convertToEnvelopes(event.getAsDataPoints()));
        assertTrue(ShadowLog.getLogsForTag("Metrics").isEmpty());
        final MetricsRecorderFacade recorder = field(host.service(), "mMetricsRecorderFacade");
        assertTrue(recorder.getMetricsFactory() instanceof NullMetricsFactory);
    }

    @Test
    public void applicationStartInitializesTheSignInSdk() {
        // Robolectric creates the manifest's application before the test runs, so this checks
        // start-up, not a call made by the test.
        final Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AmazonPlatformApplication);
        assertSame(app, MAPInit.initializedContext());
    }

    @Test
    public void informationProviderAnswersForTheSignedInAccount() throws Exception {
        final Host host = Host.prepare();
        // The provider is queried by authority with no projection or selection. Its first row
        // holds the signed-in account with its COR and PFM.
        try (Cursor cursor = host.app.getContentResolver().query(
                Uri.parse("content://com.amazon.platform.AmazonPlatformInformationProvider"),
                null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(Host.ACCOUNT, cursor.getString(cursor.getColumnIndex(MAPInformationProvider.COLUMN_ACCOUNT_ID)));
            assertEquals(Host.COR, cursor.getString(cursor.getColumnIndex(MAPInformationProvider.COLUMN_COR)));
            assertEquals(Host.PFM, cursor.getString(cursor.getColumnIndex(MAPInformationProvider.COLUMN_PFM)));
        }
    }

    @Test
    public void destroyReleasesThePoolsTheKeyServiceAndTheConfiguration() throws Exception {
        final Host host = Host.start();
        final GeoDeviceService service = host.service();
        final KeyManagerFacade keys = field(service, "mKeyManagerFacade");
        final Object configuration = field(keys, "mConfigManager");
        // The list is read once, before stopping. The check after stop relies on the configuration
        // being removed from this same list object.
        final List<?> settingsListeners = field(SettingsCache.getInstance(), "mListeners");
        assertTrue(settingsListeners.contains(configuration));
        host.stopService();

        // After stop, both executors must be shut down, the key service must flag its resources
        // closed, and the configuration must have left the settings listeners.
        assertTrue(((ExecutorService) field(field(service, "mMappingProviderFacade"), "mMspExecutorService")).isShutdown());
        assertTrue(((ExecutorService) field(keys, "mMkmExecutorService")).isShutdown());
        assertTrue(((AtomicBoolean) field(field(keys, "mKeyService"), "mResourcesClosed")).get());
        assertFalse(settingsListeners.contains(configuration));
        // No registered receiver may still wrap the account-based localizer.
        for (Object receiver : shadowOf(host.app).getRegisteredReceivers()) {
            assertFalse(field(receiver, "broadcastReceiver") instanceof AccountManagerBasedLocalizer);
        }
    }
}
