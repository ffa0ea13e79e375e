/*
 * Stand-in for the device's request transport library: one request to a path below an
 * endpoint, sent through an SrrManager. A 2xx answer's body is read as the output type with the
 * ObjectMapper of the content type; any other status is thrown as
 * UnexpectedHttpResponseException. Subclasses choose the HTTP method.
 */
package amazon.communication.srr;

import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;
import amazon.communication.UnexpectedHttpResponseException;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.serialize.ObjectMapper;
import amazon.communication.serialize.ObjectMapperFactory;

import com.amazon.client.metrics.MetricEvent;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public abstract class SrrUriRequestProcessor {

    private final SrrManager mSrrManager;
    private final ObjectMapperFactory.ContentType mContentType;
    private final ObjectMapper mMapper;
    private final EndpointIdentity mEndpoint;
    private final String mUri;
    private final MetricEvent mMetricEvent;

    /**
     * @param uri path and query below the endpoint, already encoded, such as
     *            "/geoKey/com.example?appSignature=ab&clientVersion=1"
     * @param metricEvent kept for the caller's metrics; this stand-in records nothing in it
     */
    protected SrrUriRequestProcessor(final SrrManager srrManager,
            final ObjectMapperFactory.ContentType contentType, final EndpointIdentity endpoint,
            final String uri, final MetricEvent metricEvent) {
        if (srrManager == null || contentType == null || endpoint == null || uri == null) {
            throw new IllegalArgumentException("srrManager, contentType, endpoint and uri are required");
        }
        mSrrManager = srrManager;
        mContentType = contentType;
        mMapper = ObjectMapperFactory.newObjectMapper(contentType);
        mEndpoint = endpoint;
        mUri = uri;
        mMetricEvent = metricEvent;
    }

    /** Makes the request for the full target URI. */
    protected abstract HttpUriRequest createRequest(URI target);

    /** The endpoint URL followed by the path and query. */
    public String getTargetUrl() {
        return mEndpoint.getUrl() + (mUri.startsWith("/") ? mUri : "/" + mUri);
    }

    /**
     * Sends the request and reads the answer.
     *
     * @param outputType the type a 2xx body is read as, or null to read nothing
     * @param timeoutInMs connect, read and connection-pool timeout in ms; 0 or less keeps the
     *            client's own timeouts
     * @return the body read as outputType; null when outputType is null, the body is empty or is
     *         the JSON null
     * @throws UnexpectedHttpResponseException for a status outside 2xx, carrying the response
     * @throws MissingCredentialsException if no account is signed in
     * @throws TimeoutException if connecting or reading timed out
     * @throws RequestFailedException if the target URL is invalid, the exchange broke the HTTP
     *             protocol or a 2xx body is not a outputType
     * @throws IOException for other I/O failures, such as a refused connection
     */
    public <T> T execute(final Class<T> outputType, final int timeoutInMs)
            throws UnexpectedHttpResponseException, MissingCredentialsException, TimeoutException,
            RequestFailedException, IOException {
        final URI target;
        try {
            target = URI.create(getTargetUrl());
        } catch (IllegalArgumentException e) {
            throw new RequestFailedException("Invalid request URL " + getTargetUrl(), e);
        }
        final HttpUriRequest request = createRequest(target);
        request.setHeader("Accept", mContentType.getMimeType());

        final HttpResponse response = mSrrManager.execute(request, timeoutInMs);
        final int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status > 299) {
            throw new UnexpectedHttpResponseException(response);
        }

        final HttpEntity entity = response.getEntity();
        if (outputType == null || entity == null) {
            EntityUtils.consume(entity);
            return null;
        }
        final byte[] body = EntityUtils.toByteArray(entity);
        if (body == null || body.length == 0) {
            return null;
        }
        final InputStream in = new java.io.ByteArrayInputStream(body);
        try {
            return mMapper.deserialize(in, outputType);
        } catch (JsonProcessingException e) {
            throw new RequestFailedException("Response of " + target + " is not a "
                    + outputType.getSimpleName(), e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getTargetUrl() + "]";
    }
}
