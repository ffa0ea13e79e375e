/*
 * Stand-in for the device's request transport library: makes the ObjectMapper for a
 * content type. JSON, the only type, is read with Jackson 1.x (org.codehaus.jackson) into beans
 * through their public setters (or public String constructor); properties the type does not have
 * are ignored.
 */
package amazon.communication.serialize;

import org.codehaus.jackson.map.DeserializationConfig;

import java.io.IOException;
import java.io.InputStream;

public final class ObjectMapperFactory {

    /** The body formats, with the media type sent in the Accept header. */
    public enum ContentType {
        JSON("application/json");

        private final String mMimeType;

        ContentType(final String mimeType) {
            mMimeType = mimeType;
        }

        public String getMimeType() {
            return mMimeType;
        }
    }

    private ObjectMapperFactory() {
    }

    /** A new mapper for the content type; it is thread safe once made. */
    public static ObjectMapper newObjectMapper(final ContentType contentType) {
        if (contentType != ContentType.JSON) {
            throw new IllegalArgumentException("Unsupported content type " + contentType);
        }
        return new JsonObjectMapper();
    }

    private static final class JsonObjectMapper implements ObjectMapper {
        private final org.codehaus.jackson.map.ObjectMapper mJackson =
                new org.codehaus.jackson.map.ObjectMapper();

        JsonObjectMapper() {
            mJackson.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Public members only: on Java 17 making Throwable's own members accessible fails, and
            // the error bodies are read as exceptions.
            mJackson.configure(DeserializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
        }

        @Override
        public <T> T deserialize(final InputStream in, final Class<T> type) throws IOException {
            return mJackson.readValue(in, type);
        }
    }
}
