/*
 * Stand-in for the device's request transport library: the SrrManager that sends requests
 * with an Apache httpclient 4.x HttpClient after DcpRequestSigner has signed them. The timeout is
 * applied per request, and the response body is read into memory before returning, so the
 * connection goes back to the client's pool.
 */
package amazon.communication.srr;

import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;

import com.amazon.communication.authentication.DcpRequestSigner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class HttpClientSrrManager implements SrrManager {

    private final HttpClient mHttpClient;
    private final DcpRequestSigner mSigner;

    /**
     * @param httpClient the client that sends the requests; the caller keeps owning it
     * @param signer signs each request for the signed-in account
     */
    public HttpClientSrrManager(final HttpClient httpClient, final DcpRequestSigner signer) {
        if (httpClient == null || signer == null) {
            throw new IllegalArgumentException("httpClient and signer are required");
        }
        mHttpClient = httpClient;
        mSigner = signer;
    }

    @Override
    public HttpResponse execute(final HttpUriRequest request, final int timeoutInMs)
            throws MissingCredentialsException, TimeoutException, RequestFailedException, IOException {
        mSigner.signRequest(request);
        if (timeoutInMs > 0) {
            applyTimeout(request, timeoutInMs);
        }
        try {
            final HttpResponse response = mHttpClient.execute(request);
            bufferEntity(response);
            return response;
        } catch (SocketTimeoutException e) {
            request.abort();
            throw new TimeoutException("Timed out reading from " + request.getURI(), e);
        } catch (ConnectTimeoutException e) {
            // Also covers ConnectionPoolTimeoutException, waiting for a pooled connection.
            request.abort();
            throw new TimeoutException("Timed out connecting to " + request.getURI(), e);
        } catch (ClientProtocolException e) {
            request.abort();
            throw new RequestFailedException("HTTP protocol error for " + request.getURI(), e);
        } catch (IOException e) {
            request.abort();
            throw e;
        } catch (IllegalStateException e) {
            // httpclient's answer to a target it cannot handle, such as an unregistered scheme.
            request.abort();
            throw new RequestFailedException("Cannot send request to " + request.getURI(), e);
        }
    }

    @SuppressWarnings("deprecation")
    private static void applyTimeout(final HttpUriRequest request, final int timeoutInMs) {
        // Request parameters override the client's for the classic clients (AndroidHttpClient,
        // DefaultHttpClient); the RequestConfig is what the newer clients read.
        final HttpParams params = request.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeoutInMs);
        HttpConnectionParams.setSoTimeout(params, timeoutInMs);
        ConnManagerParams.setTimeout(params, timeoutInMs);
        if (request instanceof HttpRequestBase) {
            final HttpRequestBase base = (HttpRequestBase) request;
            final RequestConfig current = base.getConfig();
            final RequestConfig.Builder builder =
                    current == null ? RequestConfig.custom() : RequestConfig.copy(current);
            base.setConfig(builder.setConnectTimeout(timeoutInMs).setSocketTimeout(timeoutInMs)
                    .setConnectionRequestTimeout(timeoutInMs).build());
        }
    }

    /** Replaces the streamed body by an in-memory copy, which releases the connection. */
    private static void bufferEntity(final HttpResponse response) throws IOException {
        final HttpEntity entity = response.getEntity();
        if (entity == null) {
            return;
        }
        final ByteArrayEntity copy = new ByteArrayEntity(EntityUtils.toByteArray(entity));
        copy.setContentType(entity.getContentType());
        copy.setContentEncoding(entity.getContentEncoding());
        response.setEntity(copy);
    }
}
