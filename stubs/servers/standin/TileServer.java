/*
 * Stand-in for the map tile server that the map library reaches at its fixed tile host (mapped to
 * 127.0.0.1 by the run's hosts file), on port 80. It answers
 * /maptile/2.1/maptile/newest/{normal,hybrid,satellite}.day/<z>/<column>/<row>/256/png8 with a
 * 256x256 PNG drawn for the request: a background per scheme and tile, a border, and the
 * z/x/y written on it, where x is the column and y the row (the order of
 * NokiaTileLocator's path and file names). A request whose app_id/token is not the current key of
 * an app registered with the key-management stand-in gets 403 with a permission-error body.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class TileServer extends StandInServer {

    public static final int PORT = 80;

    /** The body of a 403 for a key that is not current. */
    public static final String PERMISSION_ERROR = "{\"Details\":\"app_id and token are not a"
            + " current key\",\"type\":\"PermissionError\",\"subtype\":\"InvalidCredentials\"}";

    private static final Pattern PATH = Pattern.compile(
            "/maptile/2\\.1/maptile/newest/(normal|hybrid|satellite)\\.day/(\\d+)/(\\d+)/(\\d+)/256/png8");

    /** Backgrounds: light ones for roads, dark ones for imagery; neighbouring tiles differ. */
    private static final int[] ROAD = {0xF8F0D8, 0xE0F0C8, 0xD0E0F8, 0xF8D8D0, 0xE8D8F0};
    private static final int[] IMAGERY = {0x305020, 0x484028, 0x204838, 0x584830, 0x283818};

    private static TileServer sServer;

    private volatile KeyServer mKeys;

    private TileServer() throws IOException {
        super(PORT, false);
    }

    /**
     * Starts the JVM's tile server on first use. From now on it checks keys against keys, and
     * its request list starts afresh.
     */
    public static synchronized void use(final KeyServer keys) throws IOException {
        if (sServer == null) {
            sServer = new TileServer();
        }
        sServer.mKeys = keys;
        sServer.forgetRequests();
    }

    /** The tile requests since the last {@link #use}, as path?query. */
    public static List<String> tileRequests() {
        return sServer.requests("/");
    }

    private static int background(final String scheme, final int x, final int y) {
        return (scheme.equals("normal") ? ROAD : IMAGERY)[(x + 3 * y) % 5];
    }

    /** The tile as this server draws it: z is the service's zoom, x the column, y the row. */
    public static BufferedImage draw(final String scheme, final int z, final int x, final int y) {
        // Unlike a real map tile service, which returns rendered map imagery, this stub paints a
        // made-up tile: a background picked from ROAD or IMAGERY at index (x + 3 * y) % 5 (x=2,
        // y=1 gives index 0), two yellow road lines for hybrid, a one-pixel border, and the text
        // z/x/y in 3x5 block digits.
        final BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(new Color(background(scheme, x, y)));
        g.fillRect(0, 0, 256, 256);
        if (scheme.equals("hybrid")) {
            // roads over the imagery
            g.setColor(new Color(0xF8D800));
            g.setStroke(new BasicStroke(6));
            g.drawLine(0, 200, 256, 56);
            g.drawLine(96, 0, 160, 256);
        }
        g.setColor(new Color(scheme.equals("normal") ? 0x807060 : 0xF8F8F8));
        g.setStroke(new BasicStroke(1));
        g.drawRect(0, 0, 255, 255);
        write(g, z + "/" + x + "/" + y, 120);
        g.dispose();
        return image;
    }

    /** Digits and '/' as 3x5 pixel rows, so that no font is needed. */
    private static final String[] GLYPHS = {"111101101101111", "010110010010111",
        "111001111100111", "111001111001111", "101101111001001", "111100111001111",
        "111100111101111", "111001001001001", "111101111101111", "111101111001111",
        "001001010100100"};

    /** Writes the text centred at height top, each glyph pixel 4x4. */
    private static void write(final Graphics2D g, final String text, final int top) {
        int left = 128 - text.length() * 8;
        for (char c : text.toCharArray()) {
            final String glyph = GLYPHS[c == '/' ? 10 : c - '0'];
            for (int i = 0; i < 15; i++) {
                if (glyph.charAt(i) == '1') {
                    g.fillRect(left + i % 3 * 4, top + i / 3 * 4, 4, 4);
                }
            }
            left += 16;
        }
    }

    @Override
    void handle(final HttpExchange exchange, final String path, final Map<String, String> query)
            throws IOException {
        final Matcher m = PATH.matcher(path);
        if (!m.matches()) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        final String appId = query.get("app_id");
        final String token = query.get("token");
        if (appId == null || token == null || !mKeys.isCurrent(appId, token)) {
            reply(exchange, 403, "application/json", PERMISSION_ERROR.getBytes(StandardCharsets.UTF_8));
            return;
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(draw(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4))), "png", png);
        reply(exchange, 200, "image/png", png.toByteArray());
    }
}
