/*
 * Holds the metric program name, tree names and counter names used when recording platform
 * metrics, plus helpers that write success and failure counters onto a caller-supplied
 * MetricEvent. updateRestClientStatus and updateDPMkmServiceStatus pass a fixed prefix to
 * updateStatusCounter, which builds prefixed counter names. updateApiStatus writes the bare
 * Success and Failure names. Each helper records both names of a pair on every call, one at ONE
 * and the other at ZERO. None of the helpers keep state, and the event's lifetime and submission
 * stay with the caller.
 */
package com.amazon.geo.platform;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricEventType;

public class AmazonPlatformMetricConstants {
    public static final boolean RUNNING_TIMERS_ALLOWED = false;

    public static final MetricEventType METRIC_EVENT_TYPE = MetricEventType.AVERAGING;
    public static final String PROGRAM_NAME = "AmazonPlatform";

    public static final String SERRANO_METRICS_SOURCE = "Serrano";

    /**
     * Tree names append a hyphenated suffix to the source name, so this one is "Serrano-KeyFetch".
     */
    public static final String KEY_FETCH_METRICS_TREE = SERRANO_METRICS_SOURCE + "-KeyFetch";
    public static final String KEYSET_FETCH_METRICS_TREE = SERRANO_METRICS_SOURCE + "-KeySetFetch";
    public static final String GEOCODER_METRICS_TREE = SERRANO_METRICS_SOURCE + "-Geocoding";
    public static final String REVERSE_GEOCODER_METRICS_TREE = SERRANO_METRICS_SOURCE + "-ReverseGeocoding";
    public static final String NOTIFY_KEYS_ERROR_METRICS_TREE = SERRANO_METRICS_SOURCE + "-NotifyKeysError";
    public static final String NOTIFY_KEY_ERROR_METRICS_TREE = SERRANO_METRICS_SOURCE + "-NotifyKeyError";

    public static final String KEY_FETCH_PREFIX = "KeyFetch";

    /* KeyFetch counters */
    public static final String TOTAL_TIME = "TotalTime";
    public static final String TOTAL_GET_KEY = "TotalGetKeyTime";
    public static final String KEY_CACHE_FETCH_TIME = "CacheGetKeyTime";
    public static final String SERVICE_KEY_FETCH_TIME = "ServiceGetKeyTime";
    public static final String DB_KEY_INSERT_TIME = "KeyDBInserttime";

    /* Exception counters */
    public static final String UNKNOWN_EXCEPTION = "UnknownException";
    public static final String CERTIFICATE_EXCEPTION = "CertificateException";
    public static final String SECURITY_EXCEPTION = "SercurityException";
    public static final String NAMENOTFOUND_EXCEPTION = "NameNotFoundException";

    /* Success/failure counters */
    public static final String SUCCESS = "Success";
    public static final String FAILURE = "Failure";
    /**
     * These are the values given to MetricEvent.addCounter. Each status update sets one counter of
     * a pair to ONE and its partner to ZERO.
     */
    public static final double ONE = 1;
    public static final double ZERO = 0;

    /* Key Fetch results counters */
    public static final String KEY_CACHE_HIT = "CacheHit";
    public static final String KEY_NOT_FOUND = "KeyNotFound";
    public static final String KEY_EMPTY = "KeyEmpty";
    public static final String KEY_DIFFERENT = "KeyDifferent";

    /* REST client counters */
    public static final String REST_GET_TIME = "RestGetTime";
    public static final String REST_TRANSMUTE = "RestTransmuteTime";
    /**
     * updateStatusCounter joins this prefix directly to SUCCESS or FAILURE, giving "RestSuccess"
     * and "RestFailure".
     */
    public static final String REST_CLIENT_PREFIX = "Rest";
    public static final String REST_PLATFORM_FAILURE = "RestRequestFailed";
    public static final String REST_TIMEOUT = "RestTimeout";
    public static final String REST_IOEXCEPTION = "RestIOException";
    public static final String REST_UNKNOWN = "RestUnknown";
    public static final String REST_400 = "Rest400";
    public static final String REST_403 = "Rest403";
    public static final String REST_404 = "Rest404";
    public static final String REST_500 = "Rest500";

    /* Remote DP MKM Key Service Client counters */
    public static final String REMOTE_KEY_SERVICE_PREFIX = "DpMkm";
    public static final String MKM_PLATFORM_FAILURE = "MkmRequestFailed";
    public static final String MKM_TIMEOUT = "MkmTimeout";
    public static final String MKM_IOEXCEPTION = "MkmIOException";
    public static final String MKM_UNKNOWN = "MkmUnknown";
    public static final String MKM_400 = "Mkm400";
    public static final String MKM_403 = "Mkm403";
    public static final String MKM_404 = "Mkm404";
    public static final String MKM_500 = "Mkm500";

    /**
     * Common method to track rest client status
     *
     * @param me
     *            metric event
     * @param isValid
     */
    public static final void updateRestClientStatus(MetricEvent me, boolean isValid) {
        // Delegates with the "Rest" prefix, so the null-prefix check in updateStatusCounter never
        // fires from here.
        updateStatusCounter(me, REST_CLIENT_PREFIX, isValid);
    }

    /**
     * Common method to track key ingestion service status
     *
     * @param me
     *            metric event.
     * @param isValid
     */
    public static final void updateDPMkmServiceStatus(MetricEvent me, boolean isValid) {
        updateStatusCounter(me, REMOTE_KEY_SERVICE_PREFIX, isValid);
    }

    /**
     * Track overall status of the API
     *
     * @param me
     *            Metric event
     * @param isSuccess
     *            success of the API
     */
    public static final void updateApiStatus(MetricEvent me, boolean isSuccess) {
        // Both counters are written on every call rather than only the outcome's, so every event
        // carries both names.
        if (isSuccess) {
            me.addCounter(SUCCESS, ONE);
            me.addCounter(FAILURE, ZERO);
        } else {
            me.addCounter(SUCCESS, ZERO);
            me.addCounter(FAILURE, ONE);
        }
    }

    public static final void updateStatusCounter(MetricEvent me, String prefix, boolean isValid) {
        // Without this check, string concatenation would quietly produce "nullSuccess" and
        // "nullFailure" instead of failing.
        if (prefix == null) {
            throw new IllegalArgumentException("Prefix can not be null");
        }

        // Names are joined with no separator. For example, prefix "DpMkm" with isValid false
        // records DpMkmSuccess as 0 and DpMkmFailure as 1.
        String successCounter = prefix + SUCCESS;
        String failureCounter = prefix + FAILURE;

        if (isValid) {
            me.addCounter(successCounter, ONE);
            me.addCounter(failureCounter, ZERO);
        } else {
            me.addCounter(successCounter, ZERO);
            me.addCounter(failureCounter, ONE);
        }
    }
}
