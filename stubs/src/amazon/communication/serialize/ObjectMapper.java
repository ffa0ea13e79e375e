/*
 * Stand-in for the device's request transport library: turns a serialised body into an
 * object. ObjectMapperFactory makes the implementation for a content type.
 */
package amazon.communication.serialize;

import java.io.IOException;
import java.io.InputStream;

public interface ObjectMapper {

    /**
     * Reads one value of the given type from the stream and closes it. Returns null for an
     * explicit null value.
     *
     * @throws IOException if the stream cannot be read, is empty, or does not hold a value of the
     *             type
     */
    <T> T deserialize(InputStream in, Class<T> type) throws IOException;
}
