package com.amazon.geo.platform.restclient;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.geo.platform.AmazonPlatformMetricConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Simple RestClient for making RESTful calls
 */
public class RestClient {
    private static final String TAG = RestClient.class.getSimpleName();
    /** Debug flag */
    private static final boolean DEBUG = false;

    /** The factory to used to create the HTTP URL connection. */
    private final HttpURLConnectionFactory mHttpURLConnectionFactory;

    /**
     * DOTALL lets .* match across line breaks. Because matches() needs the whole body to fit, the
     * four words must appear in this order.
     */
    private static final Pattern pattern = Pattern.compile(
            ".*Details.*type.*PermissionError.*subtype.*", Pattern.DOTALL);

    /**
     * Constructor
     *
     * @param httpURLConnectionFactory {@link HttpURLConnectionFactory} to construct {@link HttpURLConnection}.
     */
    public RestClient(final HttpURLConnectionFactory httpURLConnectionFactory) {
        mHttpURLConnectionFactory = httpURLConnectionFactory;

    }

    /**
     * GET an InputStream using the UrlTransform
     *
     * @param input input
     * @param inputToUriTransformer inputToUriTransformer
     * @return input stream
     */
    public <T> InputStream get(final T input,
            final ITransformer<T> inputToUriTransformer, final MetricEvent metricEvent) {
        // Set only once the status check passes. The finally block reports it, so any exception is
        // recorded as a failure.
        boolean resultsValid = false;
        metricEvent.startTimer("RestGetTime");
        InputStream httpResponseStream = null;
        try {
            // transform the input to Rest URI
            final URL url = inputToUriTransformer.transform(input);

            // get an HttpConnection
            final HttpURLConnection httpConnection = mHttpURLConnectionFactory
                    .getHttpURLConnection(url);
            // verify status code
            final int statusCode = httpConnection.getResponseCode();
            final String statusMessage = httpConnection.getResponseMessage();
            httpResponseStream = statusCode >= HttpURLConnection.HTTP_BAD_REQUEST
                    ? httpConnection.getErrorStream() : httpConnection.getInputStream();
            if (httpResponseStream == null) {
                throw new RestClientException("Null HTTP Response received");
            }
            // Runs before the return, so any status other than 200 or 202 throws instead of
            // handing back the stream.
            handleIfHttpErrors(statusCode, statusMessage, httpResponseStream, metricEvent);
            resultsValid = true;
            // The stream is not closed here; the caller owns it and must close it.
            return httpResponseStream;
        } catch (final SocketTimeoutException se) {
            metricEvent.addCounter("RestTimeout", 1);
            throw new RestClientException("RestClient TimeoutException ", se);
        } catch (final IOException ie) {
            metricEvent.addCounter("RestIOException", 1);
            throw new RestClientException("RestClient IOException ", ie);
        } finally {
            // Runs on success and on every exception, so the timer started above is stopped on
            // every path.
            metricEvent.stopTimer("RestGetTime");
            AmazonPlatformMetricConstants.updateRestClientStatus(metricEvent, resultsValid);
            // A stream that is not handed back is closed here, which releases the connection.
            if (!resultsValid && httpResponseStream != null) {
                try {
                    httpResponseStream.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    /**
     * Checks if the status codes are for errors
     *
     * @param httpCode status code
     * @param statusMessage status message
     * @param httpErrorStream error stream
     * @param metricEvent to increase generic counter for 403
     * @throws IOException on failure to parse
     */
    public static void handleIfHttpErrors(final int httpCode, final String statusMessage,
            final InputStream httpErrorStream, final MetricEvent metricEvent) throws IOException {
        // Only 200 and 202 pass; every other code throws.
        switch (httpCode) {
        case HttpURLConnection.HTTP_ACCEPTED:
        case HttpURLConnection.HTTP_OK:
            break;
        // Reading the body consumes the stream. A 403 whose body does not match the pattern falls
        // through to the generic exception.
        case HttpURLConnection.HTTP_FORBIDDEN:
            // check the content of the httpErrorStream
            if (isItAuthorizationError(httpErrorStream)) {
                metricEvent.addCounter("Rest403", 1);
                throw new RestClientForbiddenException(
                        "Request denied by Nokia with 403 status code response");
            }
        default:
            throw new RestClientException("Http Error code: " + httpCode + " reason: "
                    + statusMessage);
        }
    }

    /**
     * checks if the error is from authorization by matching it to a generic regEx
     *
     * @param httpErrorStream input error stream
     * @return true if authorization error
     * @throws IOException on parsing failure
     */
    public static boolean isItAuthorizationError(final InputStream httpErrorStream)
            throws IOException {
        // A null stream gives "", which never matches, so the result is false.
        final String strResponse = convertStreamToString(httpErrorStream);
        return pattern.matcher(strResponse).matches();
    }

    /**
     * Returns "" for null. readLine strips line breaks, so the lines are joined with no separator.
     * Bytes are decoded with the platform default charset.
     */
    public static String convertStreamToString(final InputStream is) throws IOException {
        if (is != null) {
            final BufferedReader br = new BufferedReader(new InputStreamReader(is));
            final StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } else {
            return "";
        }
    }
}
