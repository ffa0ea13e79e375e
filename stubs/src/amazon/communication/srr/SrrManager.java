/*
 * Stand-in for the device's request transport library: sends single request/response
 * (SRR) exchanges, signing each request for the device. HttpClientSrrManager is the HTTP
 * implementation; tests may supply their own.
 */
package amazon.communication.srr;

import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;

public interface SrrManager {

    /**
     * Signs and sends the request and returns the server's response, whatever its status, with
     * its body (if any) already read into memory.
     *
     * @param timeoutInMs connect, read and connection-pool timeout in ms; 0 or less keeps the
     *            client's own timeouts
     * @throws MissingCredentialsException if no account is signed in, so it cannot be signed
     * @throws TimeoutException if connecting, waiting for a connection or reading timed out
     * @throws RequestFailedException if the request could not be sent for another reason than
     *             I/O, such as an HTTP protocol violation or an unsupported target
     * @throws IOException for other I/O failures, such as a refused connection
     */
    HttpResponse execute(HttpUriRequest request, int timeoutInMs) throws MissingCredentialsException,
            TimeoutException, RequestFailedException, IOException;
}
