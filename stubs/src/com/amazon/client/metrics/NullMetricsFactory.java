// Stand-in for the device metrics library: a factory used when metrics are off. Its events work
// as usual, but record does nothing and leaves the event as it is.
package com.amazon.client.metrics;

public class NullMetricsFactory implements MetricsFactory {
    @Override
    public MetricEvent createMetricEvent(final String program, final String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public MetricEvent createMetricEvent(final String program, final String source,
            final MetricEventType type, final boolean runningTimersAllowed) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(final MetricEvent event, final Priority priority) {
    }
}
