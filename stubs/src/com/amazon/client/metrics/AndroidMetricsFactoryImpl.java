// Stand-in for the device metrics library: the device's metrics factory. record writes each data
// point of the event to android.util.Log (tag "Metrics", one line per point) and then clears the
// event's data points.
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class AndroidMetricsFactoryImpl implements MetricsFactory {
    static final String TAG = "Metrics";

    private static AndroidMetricsFactoryImpl sInstance;

    private AndroidMetricsFactoryImpl() {
    }

    /** The one instance in the process; the context is not used. */
    public static synchronized MetricsFactory getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new AndroidMetricsFactoryImpl();
        }
        return sInstance;
    }

    @Override
    public MetricEvent createMetricEvent(final String program, final String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public MetricEvent createMetricEvent(final String program, final String source,
            final MetricEventType type, final boolean runningTimersAllowed) {
        return new MetricEvent(program, source);
    }

    /**
     * Logs lines such as "AmazonPlatform/Serrano-KeyFetch [NORMAL] counter CacheHit=1.0 samples=1".
     * An event without data points logs nothing.
     */
    @Override
    public void record(final MetricEvent event, final Priority priority) {
        final List<DataPoint> dataPoints;
        synchronized (event) {
            dataPoints = event.getAsDataPoints();
            event.clear();
        }
        for (final DataPoint point : dataPoints) {
            Log.i(TAG, event.getProgram() + "/" + event.getSource() + " [" + priority + "] " + point);
        }
    }
}
