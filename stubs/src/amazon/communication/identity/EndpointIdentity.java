/*
 * Stand-in for the device's request transport library: the identity of a remote
 * endpoint. Here it is just an absolute http or https base URL, made by EndpointIdentityFactory;
 * request paths are appended to it.
 */
package amazon.communication.identity;

public final class EndpointIdentity {

    private final String mUrl;

    EndpointIdentity(final String url) {
        mUrl = url;
    }

    /** The base URL, without a trailing slash. */
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return "EndpointIdentity[" + mUrl + "]";
    }
}
