// Stand-in for the device metrics library: creates metric events and records them.
package com.amazon.client.metrics;

public interface MetricsFactory {
    MetricEvent createMetricEvent(String program, String source);

    /** The type and flag are accepted and ignored by this stand-in. */
    MetricEvent createMetricEvent(String program, String source, MetricEventType type,
            boolean runningTimersAllowed);

    void record(MetricEvent event, Priority priority);
}
