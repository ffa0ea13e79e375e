/*
 * Stand-in for the device's request transport library: makes EndpointIdentity objects.
 * Only URL endpoints are supported.
 */
package amazon.communication.identity;

import java.net.URI;
import java.net.URISyntaxException;

public final class EndpointIdentityFactory {

    private EndpointIdentityFactory() {
    }

    /**
     * Makes the identity of the endpoint at this base URL, such as "https://host" or
     * "http://127.0.0.1:8080/base". Trailing slashes are dropped.
     *
     * @throws IllegalArgumentException if url is null or not an absolute http or https URL with a
     *             host
     */
    public static EndpointIdentity createUrlEndpointIdentity(final String url) {
        if (url == null) {
            throw new IllegalArgumentException("No endpoint URL");
        }
        String base = url.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        final URI uri;
        try {
            uri = new URI(base);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid endpoint URL: " + url, e);
        }
        final String scheme = uri.getScheme();
        if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                || uri.getHost() == null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Not an http(s) endpoint URL: " + url);
        }
        return new EndpointIdentity(base);
    }
}
