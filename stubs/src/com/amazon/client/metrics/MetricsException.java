// Stand-in for the device metrics library: thrown when data points cannot be added to an event.
package com.amazon.client.metrics;

public class MetricsException extends Exception {
    public MetricsException(final String message) {
        super(message);
    }
}
