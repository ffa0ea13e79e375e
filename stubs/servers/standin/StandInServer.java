/*
 * Stand-in: the common part of the small HTTP servers that play the outside servers on this
 * machine (key management, map tiles, geocoder). Each listens on 127.0.0.1 and answers from its
 * own data and the request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

abstract class StandInServer {

    private final HttpServer mServer;
    private final List<String> mRequests = new CopyOnWriteArrayList<String>();

    /**
     * Listens on 127.0.0.1:port (0 picks a free port), over TLS when tls is set: the key store is
     * the one the build makes, named by the system properties stubs.keystore and stubs.storepass.
     */
    StandInServer(final int port, final boolean tls) throws IOException {
        // Robolectric loads this class once per sandbox (each SDK and graphics mode), but a fixed
        // port is the JVM's: its server is kept in the system properties (a value that is not a
        // string, which property listings skip), and a later instance takes over its requests.
        final String shared = "standin.port." + port;
        synchronized (System.getProperties()) {
            final HttpServer running = port == 0 ? null : (HttpServer) System.getProperties().get(shared);
            if (running != null) {
                running.removeContext("/");
                mServer = running;
            } else {
                final InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
                if (tls) {
                    final HttpsServer server = HttpsServer.create(address, 0);
                    server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                    mServer = server;
                } else {
                    mServer = HttpServer.create(address, 0);
                }
                mServer.start();
                if (port != 0) {
                    System.getProperties().put(shared, mServer);
                }
            }
        }
        mServer.createContext("/", exchange -> {
            try {
                mRequests.add(exchange.getRequestURI().toString());
                handle(exchange, exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()));
            } catch (RuntimeException e) {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    private static SSLContext sslContext() throws IOException {
        try {
            final char[] password = System.getProperty("stubs.storepass").toCharArray();
            final KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
                store.load(in, password);
            }
            final KeyManagerFactory keys =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("no key store for the TLS stand-in", e);
        }
    }

    abstract void handle(HttpExchange exchange, String path, Map<String, String> query)
            throws IOException;

    /** The port it listens on. */
    public int port() {
        return mServer.getAddress().getPort();
    }

    /** The requests it got so far whose path starts with prefix, as path?query. */
    public List<String> requests(final String prefix) {
        final List<String> found = new CopyOnWriteArrayList<String>();
        for (String request : mRequests) {
            if (request.startsWith(prefix)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Forgets the requests it got so far. */
    public void forgetRequests() {
        mRequests.clear();
    }

    public void stop() {
        mServer.stop(0);
    }

    static Map<String, String> query(final String rawQuery) {
        final Map<String, String> params = new ConcurrentHashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static void reply(final HttpExchange exchange, final int status, final String type,
            final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
