/*
 * Stand-in for the device's request transport library: an SrrUriRequestProcessor that
 * sends an HTTP GET of the endpoint URL followed by the path and query.
 */
package amazon.communication.srr;

import amazon.communication.identity.EndpointIdentity;
import amazon.communication.serialize.ObjectMapperFactory;

import com.amazon.client.metrics.MetricEvent;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import java.net.URI;

public class SrrGetRequestProcessor extends SrrUriRequestProcessor {

    public SrrGetRequestProcessor(final SrrManager srrManager,
            final ObjectMapperFactory.ContentType contentType, final EndpointIdentity endpoint,
            final String uri, final MetricEvent metricEvent) {
        super(srrManager, contentType, endpoint, uri, metricEvent);
    }

    @Override
    protected HttpUriRequest createRequest(final URI target) {
        return new HttpGet(target);
    }
}
