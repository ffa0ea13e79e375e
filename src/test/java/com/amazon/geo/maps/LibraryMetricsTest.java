/*
 * Checks that the map library's metrics reach the platform's metrics log through
 * GeoDeviceServiceProxy. The first test shows that counters recorded before the app has a cached
 * key never arrive, while those recorded after getKeyData do. The second test shows that a
 * disconnect during a pending bind unbinds, and that the next call binds again. libraryMetrics
 * reads the captured log lines; drain waits for the proxy's background worker before the log is
 * read.
 */
package com.amazon.geo.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.client.metrics.MetricEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import start.Host;

/** The map library's metrics, through GeoDeviceServiceProxy, reach the platform's metrics. */
@RunWith(RobolectricTestRunner.class)
public class LibraryMetricsTest {

    /**
     * Keeps only lines starting with the library's program prefix, each ending in a newline, so
     * the assertions can match whole lines.
     */
    private static String libraryMetrics() {
        final StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Metrics")) {
            if (item.msg.startsWith(MapsMetricsFactory.PROGRAM + "/")) {
                out.append(item.msg).append('\n');
            }
        }
        return out.toString();
    }

    /** Waits until the proxy's metrics worker has sent everything queued so far. */
    private static void drain(final GeoDeviceServiceProxy proxy) throws Exception {
        // Submits an empty task and blocks on its future; on an executor that runs tasks in order,
        // this returns after everything queued earlier.
        final Field worker = GeoDeviceServiceProxy.class.getDeclaredField("mMetricsBackgroundWorker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(proxy)).submit(() -> { }).get();
    }

    @Test
    public void countersAndTimersAreRecordedOnlyOnceTheAppHasACachedKey() throws Exception {
        final Host host = Host.start();
        final MapControlContext context = new MapControlContext(host.app);
        // Lets the service connection from the new context arrive before metrics are set up.
        shadowOf(Looper.getMainLooper()).idle();
        MetricsHelper.init(context);
        // Cleared, so counts left from earlier work cannot show up in this test's output.
        MetricsHelper.getPerAppMetricEvent().clear();
        MetricsHelper.getGlobalMetricEvent().clear();

        // Recorded while the app has no cached key, so nothing reaches the log; the final
        // assertion shows this zoom counter is not carried over once the key arrives.
        MetricsHelper.incrementGlobalAndPerAppCounters(MetricsHelper.METRIC_ZOOM_PREFIX + 5);
        MetricsHelper.recordGlobalAndPerAppMetricEvents();
        drain(context.getGeoDeviceService());
        assertTrue(libraryMetrics().isEmpty());

        // Caches a key for this app, after which recording reaches the platform.
        host.mapControl().getKeyData(host.app.getPackageName());
        MetricsHelper.startGlobalAndPerAppTimers(MetricsHelper.METRIC_SESSION_DURATION);
        MetricsHelper.incrementGlobalAndPerAppCounters(MetricsHelper.METRIC_SESSION_COUNT);
        MetricsHelper.stopGlobalAndPerAppTimers(MetricsHelper.METRIC_SESSION_DURATION);
        // An event under METRIC_GLOBAL, which the assertions expect under the map-control-global
        // name rather than the package name.
        final MetricEvent download = MetricsHelper.createMetric(MetricsHelper.METRIC_GLOBAL);
        download.incrementCounter(MetricsHelper.METRIC_TD_COUNT, 1);
        MetricsHelper.record(download);
        MetricsHelper.recordGlobalAndPerAppMetricEvents();
        drain(context.getGeoDeviceService());
        // Disconnected only after draining, so every queued send has finished.
        context.getGeoDeviceService().disconnect();

        final String lines = libraryMetrics();
        // Per-app counters and timers appear under the app's package name, global ones under
        // map-control-global; the timer value varies, so only its prefix is matched.
        assertTrue(lines, lines.contains("Habanero/com.amazon.platform [NORMAL] counter session-count=1.0 samples=1\n"));
        assertTrue(lines, lines.contains("Habanero/com.amazon.platform [NORMAL] timer session-duration="));
        assertTrue(lines, lines.contains("Habanero/map-control-global [NORMAL] counter session-count=1.0 samples=1\n"));
        assertTrue(lines, lines.contains("Habanero/map-control-global [NORMAL] counter tiledownload.count=1.0 samples=1\n"));
        assertFalse(lines, lines.contains("zoom-5"));
    }

    /** A disconnect while the bind is pending unbinds; the next call binds again. */
    @Test
    public void aDisconnectWhileTheBindIsPendingUnbindsAndTheNextCallBindsAgain() throws Exception {
        final Host host = Host.start();
        final GeoDeviceServiceProxy proxy = new GeoDeviceServiceProxy(host.app);
        // The first call only starts the bind, so no key is available yet.
        assertNull(proxy.getKeyData());
        // The bind is still pending, since the looper has not run, so disconnecting unbinds it:
        // one connection appears among the unbound ones.
        proxy.disconnect();
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());

        // This call starts a fresh bind and again returns null; idling then delivers the
        // connection, so the third call gets a key.
        assertNull(proxy.getKeyData());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(proxy.getKeyData());
    }
}
