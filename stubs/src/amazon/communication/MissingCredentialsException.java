/*
 * Stand-in for the device's request transport library: thrown when a request cannot be
 * signed because the device has no credentials, that is no account is signed in.
 */
package amazon.communication;

public class MissingCredentialsException extends Exception {

    private static final long serialVersionUID = 1L;

    public MissingCredentialsException(final String message) {
        super(message);
    }

    public MissingCredentialsException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
