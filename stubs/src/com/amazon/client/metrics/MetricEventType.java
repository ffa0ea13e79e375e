// Stand-in for the device metrics library: the kind of a metric event. This stand-in accepts it
// and does not change how an event is kept or recorded.
package com.amazon.client.metrics;

public enum MetricEventType {
    AVERAGING
}
