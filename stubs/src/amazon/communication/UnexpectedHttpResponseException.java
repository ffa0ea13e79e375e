/*
 * Stand-in for the device's request transport library: thrown when the server answered
 * with a status outside 2xx. It carries the whole response; its body is already read into memory
 * (the connection is released), so it can be read after the request has finished.
 */
package amazon.communication;

import org.apache.http.HttpResponse;

public class UnexpectedHttpResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient HttpResponse mResponse;

    public UnexpectedHttpResponseException(final HttpResponse response) {
        super("Unexpected HTTP response: " + response.getStatusLine());
        mResponse = response;
    }

    /** The response, with status line, headers and a repeatable body (or no body). */
    public HttpResponse getResponse() {
        return mResponse;
    }
}
