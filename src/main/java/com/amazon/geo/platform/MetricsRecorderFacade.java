/*
 * Builds and records metric events through a MetricsFactory chosen once, when the instance is
 * created: the Android-backed factory when a process-wide flag is on, or a no-op factory when it
 * is off. record() converts envelopes into data points, attaches them to a new event and flushes
 * the event only if it holds any points. createNewMetricEvent and flushMetricEvent let other code
 * fill an event over time and record it later.
 */
package com.amazon.geo.platform;

import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.DataPointEnvelope;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsException;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.NullMetricsFactory;
import com.amazon.client.metrics.Priority;

import java.util.List;

/**
 * This class deals with interactions with Metrics. It encapsulates existing
 * Metrics interaction.
 */
public class MetricsRecorderFacade {
    private static final String TAG = "MetricsRecorderFacade";

    /**
     * Static and read only in createNewInstance, so changing it affects instances created
     * afterwards, not ones that already exist.
     */
    private static boolean metricsEnabled = true;
    private final MetricsFactory mMetricsFactory;

    public static final void setMetricsEnabled(final boolean enabled) {
        metricsEnabled = enabled;
    }

    public static final boolean areMetricsEnabled() {
        return metricsEnabled;
    }

    /**
     *
     * @param context android context
     * @return A new instance, backed by a no-op factory when metrics are disabled
     */
    static final MetricsRecorderFacade createNewInstance(final Context context) {
        return (metricsEnabled)
               ? new MetricsRecorderFacade(AndroidMetricsFactoryImpl.getInstance(context))
               : new MetricsRecorderFacade(new NullMetricsFactory());
    }

    MetricsRecorderFacade(final MetricsFactory metricsFactory) {
        mMetricsFactory = metricsFactory;
    }

    /**
     *
     * @return The MetricsFactory used by this recorder
     */
    public MetricsFactory getMetricsFactory() {
        return mMetricsFactory;
    }

    void record(final int priorityInt, final String program, final String source,
                final List<DataPointEnvelope> envelopes) {
        // Translate the envelopes into a list of data points
        final List<DataPoint> dataPoints = DataPointEnvelope.convertFromEnvelopes(envelopes);
        final Priority priority = Priority.fromInt(priorityInt);
        final MetricEvent me = mMetricsFactory.createMetricEvent(program, source);
        // A failure while adding points is logged and not rethrown, and recording then depends on
        // whether any points ended up on the event.
        try {
            me.addDataPoints(dataPoints);
        } catch (final MetricsException e) {
            APL.error(TAG, "Metrics Exception thrown!", e);
        }

        // Skips recording an event that has no data points, such as one built from an empty
        // envelope list.
        if (me.hasDataPoints()) {
            flushMetricEvent(me, priority);
        }
    }

    MetricEvent createNewMetricEvent(final String metricsSource) {
        // Events made here always carry the fixed program name and the platform event type; only
        // the source varies.
        return mMetricsFactory.createMetricEvent(
            "AmazonPlatform",
            metricsSource,
            AmazonPlatformMetricConstants.METRIC_EVENT_TYPE,
            false);
    }

    void flushMetricEvent(final MetricEvent me, final Priority priority) {
        // Whether anything is actually sent depends on the factory chosen at creation; the no-op
        // factory records nothing.
        mMetricsFactory.record(me, priority);
    }
}
