/*
 * Stand-in for the key-management server that GeoDeviceService asks for map keys. It answers the
 * four paths that DPMapsKeyManagementService builds (/geoKey, /getKeys, /notifyKeyError and
 * /notifyKeysError, each followed by /<package>) from the apps registered with it, in the JSON
 * of the com.amazon.geo.keys types. A reported key or key set is retired and replaced. The tile
 * and geocoder stand-ins ask it whether an app_id/token pair is current.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class KeyServer extends StandInServer {

    /** The value of each key's provider field. */
    public static final String PROVIDER = "nokia";

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A registered app, with its current key, token and key sets. */
    private static final class App {
        final String mSignature;
        String mKey;
        String mToken;
        final Map<String, Map<String, String>> mKeySets = new LinkedHashMap<String, Map<String, String>>();

        App(final String signature) {
            mSignature = signature;
        }
    }

    private final Map<String, App> mApps = new LinkedHashMap<String, App>();
    private volatile long mStandardTTLSeconds = 3600;
    private volatile long mErrorTTLSeconds = 60;

    /** Starts it on a free port of 127.0.0.1. */
    public KeyServer() throws IOException {
        super(0, false);
    }

    /** The endpoint to set as the realm's Endpoint setting. */
    public String endpoint() {
        return "http://127.0.0.1:" + port();
    }

    /** The TTLs it hands out from now on. */
    public void setTTLs(final long standardTTLSeconds, final long errorTTLSeconds) {
        mStandardTTLSeconds = standardTTLSeconds;
        mErrorTTLSeconds = errorTTLSeconds;
    }

    /**
     * Registers an app by its package and the hex MD5 of its signing certificate, with a key,
     * a token and the named key sets, each holding the keys app_id and token.
     */
    public synchronized void register(final String pkg, final String signature,
            final String... keySetNames) {
        final App app = new App(signature);
        issueKey(app);
        for (String name : keySetNames) {
            app.mKeySets.put(name, newKeySet());
        }
        mApps.put(pkg, app);
    }

    /** True while app_id and token are the current key and token of a registered app. */
    public synchronized boolean isCurrent(final String appId, final String token) {
        for (App app : mApps.values()) {
            if (app.mKey.equals(appId) && app.mToken.equals(token)) {
                return true;
            }
        }
        return false;
    }

    /** The current key of a registered app. */
    public synchronized String currentKey(final String pkg) {
        return mApps.get(pkg).mKey;
    }

    /** The current keys (name to value) of a key set of a registered app. */
    public synchronized Map<String, String> keySet(final String pkg, final String name) {
        return new LinkedHashMap<String, String>(mApps.get(pkg).mKeySets.get(name));
    }

    private static String fresh() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    private static void issueKey(final App app) {
        app.mKey = fresh();
        app.mToken = fresh();
    }

    private static Map<String, String> newKeySet() {
        final Map<String, String> keys = new LinkedHashMap<String, String>();
        keys.put("app_id", fresh());
        keys.put("token", fresh());
        return keys;
    }

    @Override
    synchronized void handle(final HttpExchange exchange, final String path,
            final Map<String, String> query) throws IOException {
        final String[] parts = path.split("/");
        if (parts.length != 3 || !query.containsKey("appSignature")
                || !query.containsKey("clientVersion")) {
            reply(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        final App app = mApps.get(parts[2]);
        if (app == null || !app.mSignature.equals(query.get("appSignature"))) {
            error(exchange, 404, "Application not registered: " + parts[2]);
            return;
        }
        final Map<String, Object> out = new LinkedHashMap<String, Object>();
        switch (parts[1]) {
        case "geoKey":
            out.put("key", app.mKey);
            out.put("token", app.mToken);
            out.put("provider", PROVIDER);
            out.put("standardTTLSeconds", mStandardTTLSeconds);
            out.put("errorTTLSeconds", mErrorTTLSeconds);
            break;
        case "getKeys":
            final List<Object> keySets = new ArrayList<Object>();
            for (Map.Entry<String, Map<String, String>> keySet : app.mKeySets.entrySet()) {
                final List<Object> keys = new ArrayList<Object>();
                for (Map.Entry<String, String> key : keySet.getValue().entrySet()) {
                    final Map<String, Object> k = new LinkedHashMap<String, Object>();
                    k.put("name", key.getKey());
                    k.put("value", key.getValue());
                    keys.add(k);
                }
                final Map<String, Object> set = new LinkedHashMap<String, Object>();
                set.put("name", keySet.getKey());
                set.put("keys", keys);
                set.put("standardTTLSeconds", mStandardTTLSeconds);
                set.put("errorTTLSeconds", mErrorTTLSeconds);
                keySets.add(set);
            }
            out.put("keySets", keySets);
            break;
        case "notifyKeyError":
            if (!query.containsKey("key") || !query.containsKey("token")
                    || !query.containsKey("provider")) {
                reply(exchange, 400, "text/plain", new byte[0]);
                return;
            }
            // Only the current pair is retired; a report of an older one changes nothing.
            if (app.mKey.equals(query.get("key")) && app.mToken.equals(query.get("token"))) {
                issueKey(app);
            }
            reply(exchange, 200, "application/json", new byte[0]);
            return;
        case "notifyKeysError":
            final String name = query.get("keySetName");
            if (name == null) {
                reply(exchange, 400, "text/plain", new byte[0]);
                return;
            }
            if (!app.mKeySets.containsKey(name)) {
                error(exchange, 404, "No key set " + name);
                return;
            }
            app.mKeySets.put(name, newKeySet());
            reply(exchange, 200, "application/json", new byte[0]);
            return;
        default:
            reply(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        reply(exchange, 200, "application/json", JSON.writeValueAsBytes(out));
    }

    private void error(final HttpExchange exchange, final int status, final String message)
            throws IOException {
        final Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("message", message);
        out.put("errorTTLSeconds", mErrorTTLSeconds);
        reply(exchange, status, "application/json", JSON.writeValueAsBytes(out));
    }
}
