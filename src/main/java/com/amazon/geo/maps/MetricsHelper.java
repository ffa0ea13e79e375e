/*
 * Collects map usage metrics into two long-lived metric events, one tagged with the host package
 * name and one shared global event, and passes them to a factory for recording. init must run
 * before the other helpers: it stores the context, creates the factory or rebinds an existing one,
 * and creates each event only when absent, so repeated calls keep the counters already gathered.
 * The counter, timer and record helpers apply the same key to both events and skip whichever one
 * is still null. Metric names are dot-separated paths built by joining the constants below.
 */
package com.amazon.geo.maps;

import com.amazon.client.metrics.MetricEvent;

class MetricsHelper
{
    static final String METRIC_GLOBAL = "map-control-global";

    static final String METRIC_ZOOM_PREFIX = "zoom-";

    static final String METRIC_TD = "tiledownload";

    static final String METRIC_TD_COUNT = METRIC_TD + ".count";

    static final String METRIC_TD_TIME = METRIC_TD + ".time";

    static final String METRIC_TD_INFO = METRIC_TD + ".info";

    /**
     * Resolves to "tiledownload.info.errorclosinginputstream"; each derived name is its parent
     * group, a dot and a suffix.
     */
    static final String METRIC_TDI_INPUTSTREAM = METRIC_TD_INFO + "." + "errorclosinginputstream";

    static final String METRIC_TDI_OUTPUTSTREAM = METRIC_TD_INFO + "." + "errorclosingoutputstream";

    static final String METRIC_TD_FAIL = METRIC_TD + ".fail";

    static final String METRIC_TDF_LOCALIO = METRIC_TD_FAIL + "." + "localio";

    static final String METRIC_TDF_LOCALIO_FNF = METRIC_TDF_LOCALIO + "." + "filenotfound";

    static final String METRIC_TDF_LOCALIO_NULLOS = METRIC_TDF_LOCALIO + "." + "nulloutputstream";

    static final String METRIC_TDF_NET = METRIC_TD_FAIL + "." + "network";

    static final String METRIC_TDF_NET_NIP = METRIC_TDF_NET+ "." + "nullinputstream";

    static final String METRIC_TDF_HTTP = METRIC_TD_FAIL + "." + "http";

    static final String METRIC_TDF_HTTP_SC = METRIC_TDF_HTTP + "." + "status";

    static final String METRIC_TDF_NOKEY = METRIC_TD_FAIL + "." + "nokey";

    static final String METRIC_TDF_KEYREJECTED = METRIC_TD_FAIL + "." + "keyrejected";

    static final String METRIC_TDF_NOCXN = METRIC_TD_FAIL + "." + "notconnected";

    static final String METRIC_TD_UNEXPECTED_FAILURES = METRIC_TD + ".unexpectedfailures";

    static final String METRIC_CACHE_HIT = "memory-cache-hit";

    static final String METRIC_CACHE_MISS = "memory-cache-miss";

    static final String METRIC_SESSION_DURATION = "session-duration";

    static final String METRIC_SESSION_COUNT = "session-count";

    static final String METRIC_SESSION_START_HOUR_PREFIX = "session-start-hour-";

    // =========================================================================
    // Static members
    // =========================================================================

    private static volatile MapControlContext mContext;

    /**
     * A factory set through setMapMetricFactory before init is kept; init then only hands it the
     * new context instead of replacing it.
     */
    private static volatile IMapsMetricsFactory mMapsMetricFactory;

    private static volatile MetricEvent mPerAppMetricEvent;

    private static volatile MetricEvent mGlobalMetricEvent;

    // =========================================================================
    // Static initializer methods
    // =========================================================================

    static void init(MapControlContext context)
    {
        mContext = context;

        if (mMapsMetricFactory == null) {
            mMapsMetricFactory = new MapsMetricsFactory(mContext);
        } else {
            mMapsMetricFactory.setContext(mContext);
        }
        if (mPerAppMetricEvent == null) {
            // Created once and reused on later init calls, so each embedding app accumulates into
            // its own source even if init runs again.
            mPerAppMetricEvent = createMetric(mContext.getPackageName());
        }

        if (mGlobalMetricEvent == null) {
            mGlobalMetricEvent = createMetric(METRIC_GLOBAL);
        }
    }

    static void setMapMetricFactory(IMapsMetricsFactory mapsMetricsFactory)
    {
        mMapsMetricFactory = mapsMetricsFactory;
    }

    // =========================================================================
    // Other static methods
    // =========================================================================

    static MetricEvent createMetric(String source)
    {
        // The factory field starts null, so calling this before init or setMapMetricFactory throws
        // a NullPointerException.
        return mMapsMetricFactory.createMetricEvent(source);
    }

    static void record(MetricEvent metricEvent)
    {
        mMapsMetricFactory.record(metricEvent);
    }

    static MetricEvent getPerAppMetricEvent()
    {
        return mPerAppMetricEvent;
    }

    static MetricEvent getGlobalMetricEvent()
    {
        return mGlobalMetricEvent;
    }

    static void incrementGlobalAndPerAppCounters(String key)
    {
        MetricEvent me = getPerAppMetricEvent();
        // Each event is checked on its own, so a missing per-app event does not stop the global
        // event from counting the same key.
        if (me != null) {
            me.incrementCounter(key, 1);
        }
        me = getGlobalMetricEvent();
        if (me != null) {
            me.incrementCounter(key, 1);
        }
    }

    static void startGlobalAndPerAppTimers(String key)
    {
        MetricEvent me = getPerAppMetricEvent();
        if (me != null) {
            // Timers are started on both events with one key; stopGlobalAndPerAppTimers must later
            // be called with the same key to close them.
            me.startTimer(key);
        }
        me = getGlobalMetricEvent();
        if (me != null) {
            me.startTimer(key);
        }
    }

    static void stopGlobalAndPerAppTimers(String key)
    {
        MetricEvent me = getPerAppMetricEvent();
        if (me != null) {
            me.stopTimer(key);
        }
        me = getGlobalMetricEvent();
        if (me != null) {
            me.stopTimer(key);
        }
    }

    static void recordGlobalAndPerAppMetricEvents()
    {
        MetricEvent me = getPerAppMetricEvent();
        if (me != null) {
            // Recording goes through the factory, so both events reach whatever sink the current
            // factory writes to.
            record(me);
        }
        me = getGlobalMetricEvent();
        if (me != null) {
            record(me);
        }
    }

    static String createMetricNameForException(String parentGroup, Exception e) {
        // Example: parentGroup "tiledownload.fail" with a java.io.FileNotFoundException gives
        // "tiledownload.fail.javaiofilenotfoundexception"; the class name is lowercased and its
        // dots removed so it stays one path segment.
        return parentGroup + "." + (e.getClass().getName().toLowerCase().replace(".", ""));
    }

    // =========================================================================
    // Accessors
    // =========================================================================

    static void setGlobalMetricEvent(MetricEvent metric)
    {
        mGlobalMetricEvent = metric;
    }

    static void setPerAppMetricEvent(MetricEvent metric)
    {
        mPerAppMetricEvent = metric;
    }

    static MapControlContext getContext() {
        return mContext;
    }

    static void setContext(MapControlContext context) {
        mContext = context;
        // Unlike init, this expects the factory to exist already; events created earlier keep the
        // source they were made with.
        mMapsMetricFactory.setContext(mContext);
    }

}
