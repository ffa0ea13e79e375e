// Stand-in for the device metrics library: one event of a program and source. It keeps its
// counters and timers in memory, as data points summed by name, until a factory records it. All
// methods are synchronized, so an event may be shared between threads.
package com.amazon.client.metrics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    /** Keyed by type and name, in the order first added. */
    private final Map<String, DataPoint> mDataPoints = new LinkedHashMap<>();
    /** Start times (System.nanoTime) of timers started and not yet stopped. */
    private final Map<String, Long> mRunningTimers = new HashMap<>();

    MetricEvent(final String program, final String source) {
        mProgram = program;
        mSource = source;
    }

    public String getProgram() {
        return mProgram;
    }

    public String getSource() {
        return mSource;
    }

    /** Adds value to the counter and counts one more sample. */
    public synchronized void addCounter(final String name, final double value) {
        add(new DataPoint(DataPoint.Type.COUNTER, name, value, 1));
    }

    /** Same as addCounter. */
    public synchronized void incrementCounter(final String name, final double value) {
        addCounter(name, value);
    }

    /** Starts (or restarts) the timer. It becomes a data point only when stopped. */
    public synchronized void startTimer(final String name) {
        mRunningTimers.put(name, System.nanoTime());
    }

    /** Adds the milliseconds since startTimer to the timer. A timer not started is ignored. */
    public synchronized void stopTimer(final String name) {
        final Long start = mRunningTimers.remove(name);
        if (start == null) {
            Log.w(AndroidMetricsFactoryImpl.TAG, "stopTimer without startTimer: " + name);
            return;
        }
        final long elapsedMs = (System.nanoTime() - start) / 1000000L;
        add(new DataPoint(DataPoint.Type.TIMER, name, elapsedMs, 1));
    }

    /**
     * Adds the points in order, summing them into points of the same type and name. At the first
     * invalid point (null, or without name, type or samples) it throws; the points before it stay
     * added.
     */
    public synchronized void addDataPoints(final List<DataPoint> dataPoints) throws MetricsException {
        if (dataPoints == null) {
            throw new MetricsException("No data point list");
        }
        for (final DataPoint point : dataPoints) {
            if (point == null || point.getName() == null || point.getType() == null
                    || point.getSampleCount() < 1) {
                throw new MetricsException("Invalid data point: " + point);
            }
            add(point);
        }
    }

    /** Running timers are not data points. */
    public synchronized boolean hasDataPoints() {
        return !mDataPoints.isEmpty();
    }

    /** A copy of the data points. */
    public synchronized List<DataPoint> getAsDataPoints() {
        return new ArrayList<>(mDataPoints.values());
    }

    /** Removes the data points. Running timers keep running. */
    public synchronized void clear() {
        mDataPoints.clear();
    }

    private void add(final DataPoint point) {
        final String key = point.getType() + " " + point.getName();
        final DataPoint old = mDataPoints.get(key);
        mDataPoints.put(key, old == null ? point : old.plus(point));
    }
}
