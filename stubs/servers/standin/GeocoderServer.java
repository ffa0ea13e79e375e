/*
 * Stand-in for the geocoder that NokiaMappingServiceProvider asks: it serves
 * /search/6.2/geocode.json and /search/6.2/reversegeocode.json over TLS on 127.0.0.1:443 (the run's
 * hosts file maps geo.nlp.nokia.com there), answering from the gazetteer stubs/data/gazetteer.tsv
 * in the JSON that NokiaGeocodeResponse reads. app_id and token must be current at the key
 * stand-in of the run; any other pair gets 403 with a PermissionError body.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

public final class GeocoderServer extends StandInServer {

    /** The paths it serves. */
    public static final String GEOCODE = "/search/6.2/geocode.json";
    public static final String REVERSE_GEOCODE = "/search/6.2/reversegeocode.json";

    private static final ObjectMapper JSON = new ObjectMapper();
    private static GeocoderServer sInstance;

    /** One gazetteer entry. */
    private static final class Place {
        String mName, mHouseNumber, mStreet, mDistrict, mCity, mCounty, mState, mStateName,
                mPostalCode, mCountry;
        double mLatitude, mLongitude;
        final Set<String> mNameWords = new HashSet<String>();
        final Set<String> mWords = new HashSet<String>();
    }

    private final List<Place> mPlaces = new ArrayList<Place>();
    private volatile KeyServer mKeys;

    private GeocoderServer() throws IOException {
        super(443, true);
        for (String line : Files.readAllLines(
                Paths.get(System.getProperty("stubs.dir"), "data", "gazetteer.tsv"),
                StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            final String[] f = line.split("\t", -1);
            final Place p = new Place();
            p.mName = f[0];
            p.mHouseNumber = f[1];
            p.mStreet = f[2];
            p.mDistrict = f[3];
            p.mCity = f[4];
            p.mCounty = f[5];
            p.mState = f[6];
            p.mStateName = f[7];
            p.mPostalCode = f[8];
            p.mCountry = f[9];
            p.mLatitude = Double.parseDouble(f[10]);
            p.mLongitude = Double.parseDouble(f[11]);
            p.mNameWords.addAll(words(p.mName));
            for (int i = 0; i < 10; i++) {
                p.mWords.addAll(words(f[i]));
            }
            p.mWords.addAll(words(new Locale("", alpha2(p.mCountry)).getDisplayCountry(Locale.US)));
            mPlaces.add(p);
        }
    }

    /**
     * Starts the stand-in on the first call in this JVM, and from now on checks keys against the
     * given key stand-in (each run makes its own).
     */
    public static synchronized GeocoderServer serve(final KeyServer keys) throws IOException {
        if (sInstance == null) {
            sInstance = new GeocoderServer();
        }
        sInstance.mKeys = keys;
        return sInstance;
    }

    @Override
    void handle(final HttpExchange exchange, final String path, final Map<String, String> query)
            throws IOException {
        final boolean reverse = REVERSE_GEOCODE.equals(path);
        if (!reverse && !GEOCODE.equals(path)) {
            error(exchange, 404, "ApplicationError", "NotFound", "No such resource: " + path);
            return;
        }
        final KeyServer keys = mKeys;
        if (keys == null || !keys.isCurrent(String.valueOf(query.get("app_id")),
                String.valueOf(query.get("token")))) {
            error(exchange, 403, "PermissionError", "InvalidCredentials",
                    "Invalid app_id " + query.get("app_id") + " or token");
            return;
        }
        final int max;
        final List<Place> found;
        try {
            max = Integer.parseInt(query.get("maxresults"));
            found = reverse ? nearest(query.get("prox")) : search(query.get("searchtext"),
                    query.get("bbox"));
        } catch (RuntimeException e) {
            error(exchange, 400, "ApplicationError", "InvalidInputData", String.valueOf(e));
            return;
        }
        final Locale locale = Locale.forLanguageTag(String.valueOf(query.get("languages")));
        final List<Object> results = new ArrayList<Object>();
        for (Place p : found.subList(0, Math.min(Math.max(max, 0), found.size()))) {
            results.add(result(p, locale));
        }
        final Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("View", results.isEmpty() ? new ArrayList<Object>()
                : Arrays.asList(object("_type", "SearchResultsViewType", "ViewId", 0,
                        "Result", results)));
        reply(exchange, 200, "application/json",
                JSON.writeValueAsBytes(object("Response", response)));
    }

    /** Places with every word of the text, those whose name has them all first; bbox limits. */
    private List<Place> search(final String text, final String bbox) {
        final List<String> wanted = words(text);
        if (wanted.isEmpty()) {
            throw new IllegalArgumentException("searchtext has no words");
        }
        double top = 90, left = -180, bottom = -90, right = 180;
        if (bbox != null) {
            final String[] c = bbox.split("[,;]");
            top = Double.parseDouble(c[0]);
            left = Double.parseDouble(c[1]);
            bottom = Double.parseDouble(c[2]);
            right = Double.parseDouble(c[3]);
        }
        final List<Place> byName = new ArrayList<Place>();
        final List<Place> others = new ArrayList<Place>();
        for (Place p : mPlaces) {
            final boolean inLon = left <= right ? p.mLongitude >= left && p.mLongitude <= right
                    : p.mLongitude >= left || p.mLongitude <= right;
            if (p.mWords.containsAll(wanted) && inLon && p.mLatitude <= top
                    && p.mLatitude >= bottom) {
                (p.mNameWords.containsAll(wanted) ? byName : others).add(p);
            }
        }
        byName.addAll(others);
        return byName;
    }

    /** All places, nearest to prox ("lat,lon" or "lat,lon,radius") first. */
    private List<Place> nearest(final String prox) {
        // This reverse geocoding returns every place, nearest first, and ignores any radius in
        // prox. The public reverse geocoder returns only addresses within the given radius.
        final String[] c = prox.split(",");
        final double lat = Double.parseDouble(c[0]);
        final double lon = Double.parseDouble(c[1]);
        final List<Place> all = new ArrayList<Place>(mPlaces);
        all.sort(Comparator.comparingDouble(p -> distance(lat, lon, p.mLatitude, p.mLongitude)));
        return all;
    }

    /** Great-circle distance in metres. */
    private static double distance(final double lat1, final double lon1, final double lat2,
            final double lon2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLon = Math.toRadians(lon2 - lon1);
        final double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, Object> result(final Place p, final Locale locale) {
        final String countryName = new Locale("", alpha2(p.mCountry)).getDisplayCountry(locale);
        final List<String> lines = new ArrayList<String>();
        final String streetLine = join(" ", p.mHouseNumber, p.mStreet);
        if (!streetLine.isEmpty()) {
            lines.add(streetLine);
        }
        lines.add(Arrays.asList("USA", "CAN", "AUS").contains(p.mCountry)
                ? join(", ", p.mCity, join(" ", p.mState, p.mPostalCode))
                : join(" ", p.mPostalCode, p.mCity));
        lines.add(countryName);
        final List<Object> addressLines = new ArrayList<Object>();
        for (String line : lines) {
            addressLines.add(object("value", line));
        }
        final List<Object> additional = new ArrayList<Object>();
        additional.add(object("key", "CountryName", "value", countryName));
        if (!p.mStateName.isEmpty()) {
            additional.add(object("key", "StateName", "value", p.mStateName));
        }
        if (!p.mCounty.isEmpty()) {
            additional.add(object("key", "CountyName", "value", p.mCounty));
        }
        final Map<String, Object> address = object("Label", String.join(", ", lines),
                "AddressLine", addressLines, "Country", p.mCountry);
        putIfSet(address, "State", p.mState);
        putIfSet(address, "County", p.mCounty);
        putIfSet(address, "City", p.mCity);
        putIfSet(address, "District", p.mDistrict);
        putIfSet(address, "Street", p.mStreet);
        putIfSet(address, "HouseNumber", p.mHouseNumber);
        putIfSet(address, "PostalCode", p.mPostalCode);
        address.put("AdditionalData", additional);
        final Map<String, Object> position = object("Latitude", p.mLatitude,
                "Longitude", p.mLongitude);
        // Relevance is always 1.0 in this stub. The public geocoder scores each result between 0
        // and 1 by how well it matches the query.
        return object("Relevance", 1.0, "Location", object("Name", p.mName,
                "DisplayPosition", position, "Address", address));
    }

    private void error(final HttpExchange exchange, final int status, final String type,
            final String subtype, final String details) throws IOException {
        reply(exchange, status, "application/json", JSON.writeValueAsBytes(
                object("Details", details, "type", type, "subtype", subtype)));
    }

    private static String alpha2(final String alpha3) {
        for (String code : Locale.getISOCountries()) {
            try {
                if (new Locale("", code).getISO3Country().equals(alpha3)) {
                    return code;
                }
            } catch (MissingResourceException e) {
                // no alpha-3 code for this one
            }
        }
        return "";
    }

    /** Lower-case words without accents. */
    private static List<String> words(final String text) {
        final List<String> words = new ArrayList<String>();
        if (text != null) {
            final String plain = Normalizer.normalize(text, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
            for (String word : plain.split("[^\\p{L}\\p{N}]+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        return words;
    }

    private static String join(final String separator, final String... parts) {
        final List<String> set = new ArrayList<String>();
        for (String part : parts) {
            if (!part.isEmpty()) {
                set.add(part);
            }
        }
        return String.join(separator, set);
    }

    private static void putIfSet(final Map<String, Object> map, final String key,
            final String value) {
        if (!value.isEmpty()) {
            map.put(key, value);
        }
    }

    private static Map<String, Object> object(final Object... keysAndValues) {
        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
