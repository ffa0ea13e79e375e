/*
 * Stand-in for the device's request transport library: thrown when a request timed out,
 * either while connecting, waiting for a pooled connection or waiting for data from the server.
 */
package amazon.communication;

public class TimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public TimeoutException(final String message) {
        super(message);
    }

    public TimeoutException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
