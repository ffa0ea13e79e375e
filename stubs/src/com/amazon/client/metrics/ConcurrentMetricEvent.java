// Stand-in for the device metrics library: a metric event meant to be shared between threads. It
// adds a call that takes the data points and clears them in one step.
package com.amazon.client.metrics;

import java.util.List;

public class ConcurrentMetricEvent extends MetricEvent {
    public ConcurrentMetricEvent(final String program, final String source) {
        super(program, source);
    }

    /** getAsDataPoints then clear, with no other call on this event in between. */
    public synchronized List<DataPoint> getAsDataPointsAndClear() {
        final List<DataPoint> dataPoints = getAsDataPoints();
        clear();
        return dataPoints;
    }
}
