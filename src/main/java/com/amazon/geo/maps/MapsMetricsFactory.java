package com.amazon.geo.maps;

import com.amazon.client.metrics.ConcurrentMetricEvent;
import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.DataPointEnvelope;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.Priority;

import java.util.List;

/**
 * Creates {@link MetricEvent} objects and records them through the
 * {@link GeoDeviceServiceProxy} of its {@link MapControlContext}.
 */

class MapsMetricsFactory implements IMapsMetricsFactory {
    private static final String TAG = "MapsMetricsFactory";

    private static final boolean DEBUG = false;
    
    static final String PROGRAM = "Habanero";
    
    /**
     * Volatile so that a context set on one thread is seen by record on another. It stays null
     * after the zero-argument constructor until setContext is called.
     */
    private volatile MapControlContext mContext;

    public MapsMetricsFactory(MapControlContext c) {
        mContext = c;
    }

    /**
     * Zero-argument constructor; the context must be set with setContext before recording.
     */
    /* package */ MapsMetricsFactory() {
    }

    /**
     * Creates a new {@link MetricEvent} for the given source.
     * 
     * @param source
     *            see {@link MetricEvent#getSource()}
     * @return a shiny new MetricEvent with {@link ConcurrentMetricEvent} type for
     *         multithreaded access
     */
    @Override
    public MetricEvent createMetricEvent(String source) {
        // Every event created here carries PROGRAM as its program name.
        return new ConcurrentMetricEvent(PROGRAM, source);
    }

    /**
     * Records a metric event through the geo device service, if one is available.
     * 
     * <b> After calling this method, the {@link MetricEvent} passed in will be
     * cleared</b> if it had data points. Be careful not to call this method with
     * the same MetricEvent twice.
     * 
     * The data points are extracted and the event is cleared before it is recorded,
     * so any further changes to the MetricEvent after the record() call have no
     * effect on what is recorded.
     * @param metricEvent
     *            the event to be recorded
     */
    @Override
    public void record(MetricEvent metricEvent) {
        GeoDeviceServiceProxy service = mContext.getGeoDeviceService();
        // With no service, the event is dropped without being cleared, so its data points remain
        // on it.
        if (service != null) {
            String program = metricEvent.getProgram();
            String source = metricEvent.getSource();
            // An event with no data points sends nothing.
            if (metricEvent.hasDataPoints()) {
                List<DataPoint> dataPoints;
                if (metricEvent instanceof ConcurrentMetricEvent) {
                    // The concurrent event takes and clears its points in one call, rather than
                    // reading and then clearing separately as the other branch does.
                    dataPoints = ((ConcurrentMetricEvent) metricEvent).getAsDataPointsAndClear();
                } else {
                    dataPoints = metricEvent.getAsDataPoints();
                    metricEvent.clear();
                }
                List<DataPointEnvelope> dataPointEnvelopes = DataPointEnvelope.convertToEnvelopes(dataPoints);
                try {
                    // The priority is sent as its ordinal, so reordering the Priority constants
                    // changes the value recorded.
                    service.recordMetric(Priority.NORMAL.ordinal(), program, source, dataPointEnvelopes);
                } catch (RuntimeException e) {
                    // Failing to record a metric must not affect the caller
                }
            }
        }
    }

    /**
     * @return {@link MapControlContext}
     */
    public MapControlContext getContext() {
        return mContext;
    }

    /**
     * Sets the context
     * 
     * @param c
     *            {@link MapControlContext}
     */
    @Override
    public void setContext(MapControlContext c) {
        this.mContext = c;
    }
}
