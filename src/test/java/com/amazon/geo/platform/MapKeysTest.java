/*
 * Drives a running GeoDeviceService through its map-control binder and checks three things: what
 * the calls return, the requests the key server logged under each path prefix, and the metric
 * lines under the Metrics log tag. Each test builds its own Host. It is either started at once, or
 * prepared first so that registrations and TTLs can be set before startService. Timed cases sleep
 * just past TTLs of a second or two. Effects that happen in the background are polled for up to
 * five seconds, and the other test classes reuse these helpers.
 */
package com.amazon.geo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.amazon.client.metrics.DataPointEnvelope;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.NullMetricsFactory;
import com.amazon.geo.platform.configuration.ConfigurationManager;
import com.amazon.geo.platform.configuration.ILocalize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import start.Host;

/** The map-key jobs of GeoDeviceService's map-control binder, against the key-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapKeysTest {

    /** The lines the metrics stand-in wrote for one source of the platform. */
    static String metrics(final String source) {
        // Lines must match the source followed by a space, so a longer source with the same start
        // never matches. Every kept line ends in a newline, and no match gives an empty string.
        final StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Metrics")) {
            if (item.msg.startsWith("AmazonPlatform/" + source + " ")) {
                out.append(item.msg).append('\n');
            }
        }
        return out.toString();
    }

    /** Waits (at most 5 s) until the key server got count requests with this prefix. */
    static void awaitRequests(final Host host, final String prefix, final int count)
            throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about 5 s. The final check is exact, so extra
        // requests fail it as well as missing ones.
        for (int i = 0; i < 500 && host.keyServer.requests(prefix).size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, host.keyServer.requests(prefix).size());
    }

    /** The key server's current keys of one of this app's key sets, as KeyPairs. */
    private static List<KeyPair> pairs(final Host host, final String keySet) {
        final List<KeyPair> pairs = new ArrayList<KeyPair>();
        // Pairs keep the iteration order of the key server's map. Tests compare them with
        // List.equals, so they pass only if the service lists pairs in that same order.
        for (Map.Entry<String, String> key : host.keyServer.keySet(host.app.getPackageName(), keySet).entrySet()) {
            pairs.add(new KeyPair(key.getKey(), key.getValue()));
        }
        return pairs;
    }

    @Test
    public void keyFromServerThenFromCacheThenFromSQLiteAfterRecreate() throws Exception {
        final Host host = Host.start();
        final String pkg = host.app.getPackageName();
        final long before = System.currentTimeMillis();
        final KeyData key = host.mapControl().getKeyData(pkg);
        final long after = System.currentTimeMillis();

        assertEquals(host.keyServer.currentKey(pkg), key.getKey());
        assertTrue(host.keyServer.isCurrent(key.getKey(), key.getToken()));
        // The expiration must be the fetch time plus 3600000 ms. For example, before=1000 and
        // after=1050 allow 3601000 to 3601050.
        assertTrue(key.getExpiration() >= before + 3600000L && key.getExpiration() <= after + 3600000L);
        assertEquals("/geoKey/" + pkg + "?appSignature=" + host.signatureHash + "&clientVersion=1.0",
                host.keyServer.requests("/geoKey").get(0));

        // An unchanged expiration shows the second call was a cache hit, not a new fetch.
        assertEquals(key.getExpiration(), host.mapControl().getKeyData(pkg).getExpiration());
        // A restart drops what the service held in memory. The same key, with still one /geoKey
        // request, must therefore come from storage that outlives the service.
        host.stopService();
        host.startService();
        assertEquals(key.getKey(), host.mapControl().getKeyData(pkg).getKey());
        assertEquals(1, host.keyServer.requests("/geoKey").size());
        assertTrue(metrics("Serrano-KeyFetch").contains("counter CacheHit=1.0"));
    }

    @Test
    public void unregisteredAppBacksOffForTheErrorTTL() throws Exception {
        // Host.prepare leaves the app unregistered, so fetches fail. The second setTTLs argument,
        // 1 s here, is the error TTL waited out before asking again.
        final Host host = Host.prepare();
        host.keyServer.setTTLs(3600, 1);
        host.startService();
        final String pkg = host.app.getPackageName();

        assertNull(host.mapControl().getKeyData(pkg));
        assertNull(host.mapControl().getKeyData(pkg));
        assertEquals(1, host.keyServer.requests("/geoKey").size());
        // 1100 ms is just past the 1 s error TTL, so the next call asks the server again.
        Thread.sleep(1100);
        assertNull(host.mapControl().getKeyData(pkg));
        assertEquals(2, host.keyServer.requests("/geoKey").size());
    }

    @Test
    public void packageOfAnotherUidIsRefusedAndCounted() throws Exception {
        final Host host = Host.start();
        // This package is signed like the app and registered at the key server. The only thing
        // wrong with it is that the calling uid does not own it.
        final PackageInfo other = new PackageInfo();
        other.packageName = "com.other";
        other.signatures = shadowOf(host.app.getPackageManager())
                .getInternalMutablePackageInfo(host.app.getPackageName()).signatures;
        shadowOf(host.app.getPackageManager()).installPackage(other);
        host.keyServer.register("com.other", host.signatureHash, "tiles");

        assertNull(host.mapControl().getKeyData("com.other"));
        assertTrue(host.keyServer.requests("/").isEmpty());
        assertTrue(metrics("Serrano-KeyFetch").contains("counter SercurityException=1.0"));
        // Once uid 4321 owns com.other and makes the call, that key is served. The test app's own
        // package, not among that uid's packages, is now the one refused, and one request in all
        // shows only com.other reached the server.
        shadowOf(host.app.getPackageManager()).setPackagesForUid(4321, "com.shared", "com.other");
        ShadowBinder.setCallingUid(4321);
        assertEquals(host.keyServer.currentKey("com.other"), host.mapControl().getKeyData("com.other").getKey());
        assertNull(host.mapControl().getKeyData(host.app.getPackageName()));
        assertEquals(1, host.keyServer.requests("/").size());
    }

    @Test
    public void signerMustBeExactlyOneCertificate() throws Exception {
        final Host host = Host.start();
        final PackageInfo info = shadowOf(host.app.getPackageManager())
                .getInternalMutablePackageInfo(host.app.getPackageName());
        final Signature signer = info.signatures[0];

        // No array, an empty array and the right certificate twice must each be refused.
        for (Signature[] signers : new Signature[][] {null, {}, {signer, signer}}) {
            info.signatures = signers;
            assertNull(host.mapControl().getKeyData(host.app.getPackageName()));
        }
        // Splitting on n occurrences gives n+1 pieces. Each line ends in a newline, so the text
        // never ends on the separator, whose trailing empty piece split would drop; length - 1 is
        // therefore exactly 3.
        assertEquals(3, metrics("Serrano-KeyFetch").split("counter CertificateException=1.0").length - 1);
        assertTrue(host.keyServer.requests("/").isEmpty());
    }

    @Test
    public void keyAndKeySetsAreFetchedAgainOnceTheirStandardTTLEnds() throws Exception {
        final Host host = Host.prepare();
        final String pkg = host.app.getPackageName();
        // setTTLs(1, 60) sets a 1 s standard TTL and a 60 s error TTL before the service starts.
        host.keyServer.register(pkg, host.signatureHash, Host.KEY_SETS);
        host.keyServer.setTTLs(1, 60);
        host.startService();
        final List<KeySet> sets = new ArrayList<KeySet>();

        host.mapControl().getKeyData(pkg);
        host.mapControl().getKeyData(pkg);
        host.mapControl().getKeySets(pkg, sets, "1.0");
        host.mapControl().getKeySets(pkg, sets, "1.0");
        // There is one /geoKey request and one /getKeys request, because each second call was a
        // cache hit.
        assertEquals(2, host.keyServer.requests("/").size());
        Thread.sleep(1100);
        assertNotNull(host.mapControl().getKeyData(pkg));
        host.mapControl().getKeySets(pkg, sets, "1.0");
        // Each call appends two sets to the same list, cached or not, so three calls give 6.
        assertEquals(6, sets.size());
        assertEquals(2, host.keyServer.requests("/geoKey").size());
        assertEquals(2, host.keyServer.requests("/getKeys").size());
    }

    @Test
    public void disabledCorOrPfmFetchesNothing() throws Exception {
        final Host host = Host.start();
        final String pkg = host.app.getPackageName();
        // The disabled lists are checked against the COR and PFM the localizer has read, so that
        // read must finish before they are set.
        awaitLocalizer(host, Host.COR, Host.PFM);

        // Listing the current COR anywhere in the comma-separated list disables fetching.
        System.setProperty("CORDisabledList", "DE," + Host.COR);
        assertNull(host.mapControl().getKeyData(pkg));
        System.setProperty("CORDisabledList", "DE");
        System.setProperty("PFMDisabledList", Host.PFM);
        assertNull(host.mapControl().getKeyData(pkg));
        assertTrue(host.keyServer.requests("/").isEmpty());
        System.clearProperty("PFMDisabledList");
        assertEquals(host.keyServer.currentKey(pkg), host.mapControl().getKeyData(pkg).getKey());
    }

    @Test
    public void keySetsGroupedFromServerThenCacheAndAnewForAnotherClientVersion() throws Exception {
        final Host host = Host.start();
        final String pkg = host.app.getPackageName();
        final List<KeySet> sets = new ArrayList<KeySet>();
        host.mapControl().getKeySets(pkg, sets, "2.0");

        assertEquals(2, sets.size());
        assertEquals("tiles", sets.get(0).getKeySetID());
        assertEquals(pairs(host, "tiles"), sets.get(0).getKeyPairList());
        assertEquals("search", sets.get(1).getKeySetID());
        assertEquals(pairs(host, "search"), sets.get(1).getKeyPairList());
        // The same client version is answered from cache: equal sets and still one request.
        final List<KeySet> again = new ArrayList<KeySet>();
        host.mapControl().getKeySets(pkg, again, "2.0");
        assertEquals(sets, again);
        assertEquals(1, host.keyServer.requests("/getKeys").size());
        // Another client version is cached separately, so 3.0 sends its own request carrying that
        // version.
        host.mapControl().getKeySets(pkg, again, "3.0");
        assertEquals(2, host.keyServer.requests("/getKeys").size());
        assertTrue(host.keyServer.requests("/getKeys").get(1).endsWith("&clientVersion=3.0"));
    }

    @Test
    public void reportedKeyIsInvalidatedAndReplacedAfterItsErrorTTL() throws Exception {
        final Host host = Host.prepare();
        final String pkg = host.app.getPackageName();
        host.keyServer.register(pkg, host.signatureHash, Host.KEY_SETS);
        host.keyServer.setTTLs(3600, 2);
        host.startService();
        final KeyData old = host.mapControl().getKeyData(pkg);
        final long fetched = System.currentTimeMillis();

        // A report naming a key other than the cached one is only counted. The exact count of one
        // request below shows it sent nothing.
        host.mapControl().notifyKeyError(pkg, new KeyData("other", old.getToken(), 0, "nokia"));
        assertTrue(metrics("Serrano-NotifyKeyError").contains("counter KeyDifferent=1.0"));
        host.mapControl().notifyKeyError(pkg, old);
        // The report goes out in the background, so the test polls for it before checking that its
        // query carries the key, token and provider.
        awaitRequests(host, "/notifyKeyError", 1);
        assertEquals("/notifyKeyError/" + pkg + "?appSignature=" + host.signatureHash
                + "&clientVersion=1.0&key=" + old.getKey() + "&token=" + old.getToken()
                + "&provider=nokia", host.keyServer.requests("/notifyKeyError").get(0));
        assertFalse(host.keyServer.isCurrent(old.getKey(), old.getToken()));
        assertNull(host.mapControl().getKeyData(pkg));
        host.mapControl().notifyKeyError(pkg, old);

        // Waits until 2.1 s after the fetch, which the test expects to be past the 2 s error TTL.
        // Math.max keeps the argument from going negative, which Thread.sleep rejects.
        Thread.sleep(Math.max(0, fetched + 2100 - System.currentTimeMillis()));
        assertEquals(1, host.keyServer.requests("/notifyKeyError").size());
        final KeyData fresh = host.mapControl().getKeyData(pkg);
        assertEquals(host.keyServer.currentKey(pkg), fresh.getKey());
        assertNotEquals(old.getKey(), fresh.getKey());
    }

    @Test
    public void reportedKeySetIsInvalidatedAndReplacedAfterItsErrorTTL() throws Exception {
        final Host host = Host.prepare();
        final String pkg = host.app.getPackageName();
        host.keyServer.register(pkg, host.signatureHash, Host.KEY_SETS);
        host.keyServer.setTTLs(3600, 2);
        host.startService();
        final List<KeySet> sets = new ArrayList<KeySet>();
        host.mapControl().getKeySets(pkg, sets, "1.0");
        final long fetched = System.currentTimeMillis();

        host.mapControl().notifyKeysError(pkg, sets.get(1), "1.0");
        awaitRequests(host, "/notifyKeysError", 1);
        assertTrue(host.keyServer.requests("/notifyKeysError").get(0).endsWith("&keySetName=search"));
        final List<KeySet> during = new ArrayList<KeySet>();
        // During the error TTL the whole answer is empty, tiles included, not just the reported
        // set.
        host.mapControl().getKeySets(pkg, during, "1.0");
        assertTrue(during.isEmpty());

        Thread.sleep(Math.max(0, fetched + 2100 - System.currentTimeMillis()));
        // during is still empty from the call above, so indexes 0 and 1 come from this fetch.
        // search now holds new pairs and tiles is unchanged.
        host.mapControl().getKeySets(pkg, during, "1.0");
        assertEquals("search", during.get(1).getKeySetID());
        assertEquals(pairs(host, "search"), during.get(1).getKeyPairList());
        assertFalse(during.get(1).getKeyPairList().contains(sets.get(1).getKeyPairList().get(0)));
        assertEquals(sets.get(0).getKeyPairList(), during.get(0).getKeyPairList());
    }

    @Test
    public void metricsOfAnAppAreRecordedOnlyOnceItHasCachedKeyData() throws Exception {
        final Host host = Host.start();
        final String pkg = host.app.getPackageName();
        final MetricEvent event = new NullMetricsFactory().createMetricEvent("Habanero", "app");
        event.addCounter("zoom-3", 2);
        final List<DataPointEnvelope> points = DataPointEnvelope.convertToEnvelopes(event.getAsDataPoints());

        host.mapControl().recordMetric(pkg, 0, "Habanero", "app", points);
        assertTrue(ShadowLog.getLogsForTag("Metrics").isEmpty());
        // Once the app has cached key data, the same call is logged under its own program and
        // source, with the counter 2 shown as 2.0.
        host.mapControl().getKeyData(pkg);
        host.mapControl().recordMetric(pkg, 0, "Habanero", "app", points);
        assertEquals("Habanero/app [NORMAL] counter zoom-3=2.0 samples=1",
                ShadowLog.getLogsForTag("Metrics").get(ShadowLog.getLogsForTag("Metrics").size() - 1).msg);
    }

    /** Waits (at most 5 s) until the service's localizer has read this COR and PFM. */
    static void awaitLocalizer(final Host host, final String cor, final String pfm) throws Exception {
        final ILocalize localizer = field(configuration(host.service()), "mLocalizer");
        // COR and PFM are compared as one concatenated string and polled every 10 ms, for up to 5
        // s.
        for (int i = 0; i < 500 && !(cor + pfm).equals(localizer.getCurrentCOR() + localizer.getCurrentPFM()); i++) {
            Thread.sleep(10);
        }
        assertEquals(cor + pfm, localizer.getCurrentCOR() + localizer.getCurrentPFM());
    }

    /** The ConfigurationManager the service's key manager made. */
    static ConfigurationManager configuration(final GeoDeviceService service) throws Exception {
        return field(field(service, "mKeyManagerFacade"), "mConfigManager");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(final Object owner, final String name) throws Exception {
        // getDeclaredField searches only the runtime class of owner, so a field from a superclass
        // throws NoSuchFieldException. The unchecked cast means a wrong T fails with
        // ClassCastException where the caller assigns the result.
        final java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
