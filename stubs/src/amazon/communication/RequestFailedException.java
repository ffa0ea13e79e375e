/*
 * Stand-in for the device's request transport library: thrown when a request fails for a
 * reason other than a timeout, missing credentials, an unexpected HTTP status or plain I/O, such
 * as an invalid target URL, an HTTP protocol violation or a 2xx body that is not the expected
 * type.
 */
package amazon.communication;

public class RequestFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public RequestFailedException(final String message) {
        super(message);
    }

    public RequestFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
