/*
 * Checks how settings, set here as system properties, and the account's COR and PFM decide the
 * realm, endpoint, timeout and error TTL that key requests use. Changes are pushed through a
 * SettingsCache update or a COR/PFM change broadcast. Each test then reads the outcome from the
 * key sets returned, the key server's request log and the metric counters.
 */
package com.amazon.geo.platform;

import static com.amazon.geo.platform.MapKeysTest.awaitLocalizer;
import static com.amazon.geo.platform.MapKeysTest.metrics;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.amazon.dcp.settings.SettingsCache;
import com.amazon.geo.platform.configuration.ConfigurationConstants;
import com.amazon.geo.platform.configuration.ConfigurationKeys;
import com.amazon.geo.platform.configuration.ConfigurationManager;
import com.amazon.geo.platform.configuration.IConfiguration;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import start.Host;

/** The platform configuration from the settings and sign-in stand-ins, as key requests use it. */
@RunWith(RobolectricTestRunner.class)
public class PlatformConfigurationTest {

    /** Key sets for a client version of its own, which skips the back-off of another one. */
    private static int keySets(final Host host, final String clientVersion) throws Exception {
        // A failed fetch backs off, so each probe asks with a fresh client version; the count is 0
        // when the sets were refused or the fetch failed.
        final List<KeySet> sets = new ArrayList<KeySet>();
        host.mapControl().getKeySets(host.app.getPackageName(), sets, clientVersion);
        return sets.size();
    }

    private static void signInBroadcast(final Host host, final String cor, final String pfm)
            throws Exception {
        // The attributes are set before the broadcast so the receiver finds the new values when it
        // reads again.
        CustomerAttributeStore.setAttribute("COR", cor);
        CustomerAttributeStore.setAttribute("PFM", pfm);
        host.app.sendBroadcast(new Intent(ConfigurationConstants.COR_PFM_CHANGE_ACTION));
        // Robolectric runs the broadcast only when the main looper is idled, and the localizer's
        // read is then awaited.
        shadowOf(Looper.getMainLooper()).idle();
        awaitLocalizer(host, cor, pfm);
    }

    @Test
    public void pfmPicksTheRealmAfterSettingsUpdatesAndSignInBroadcasts() throws Exception {
        final Host host = Host.prepare();
        host.keyServer.register(host.app.getPackageName(), host.signatureHash, Host.KEY_SETS);
        // Only the EU realm points at the key server, so a non-zero count shows the EU realm was
        // picked.
        System.setProperty("USAmazon.Endpoint", "http://127.0.0.1:1");
        System.setProperty("EUAmazon.Endpoint", host.keyServer.endpoint());
        host.startService();
        awaitLocalizer(host, Host.COR, Host.PFM);

        assertEquals(0, keySets(host, "1"));
        System.setProperty("EUAmazon.PFMList", "PFM-DE, " + Host.PFM);
        // Setting the property alone changes nothing until the settings cache reports an update.
        // After that the PFM is in the EU list, with the space after the comma tolerated.
        assertEquals(0, keySets(host, "2"));
        SettingsCache.getInstance().notifyCacheUpdated();
        assertEquals(2, keySets(host, "3"));
        // PFM-FR is in no list given here, so the US realm is used again. PFM-DE brings back the
        // EU realm.
        signInBroadcast(host, Host.COR, "PFM-FR");
        assertEquals(0, keySets(host, "4"));
        signInBroadcast(host, Host.COR, "PFM-DE");
        assertEquals(2, keySets(host, "5"));
        assertEquals(2, host.keyServer.requests("/getKeys").size());
    }

    @Test
    public void domainSettingSelectsTheConfigurationAndRealmSettingsHaveDefaults() throws Exception {
        final Host host = Host.prepare();
        // test and master expect configuration constants. prod, in any case, and no setting at all
        // expect the key server's URL.
        final Object[][] cases = {{"test", ConfigurationConstants.TEST_CONFIGURATION},
                {"master", ConfigurationConstants.PREPROD_CONFIGURATION},
                {"prod", host.keyServer.endpoint()}, {"PROD", host.keyServer.endpoint()},
                {null, host.keyServer.endpoint()}};
        for (Object[] domain : cases) {
            // The last case clears the property, so the default check below runs with no domain
            // set.
            if (domain[0] == null) {
                System.clearProperty("ir-master.domain");
            } else {
                System.setProperty("ir-master.domain", (String) domain[0]);
            }
            final ConfigurationManager manager = ConfigurationManager.createDefaultConfigurationManager(host.app);
            final IConfiguration tuple = manager.getConfigurationTuple();
            manager.close();
            // A String expectation is compared with the service URL, anything else with the whole
            // tuple. The message prints null for the unset case.
            assertEquals(String.valueOf(domain[0]), domain[1],
                    domain[1] instanceof String ? tuple.getServiceUrl() : tuple);
        }

        // The prod URL above came from USAmazon.Endpoint. With it cleared, URL, timeout and error
        // TTL fall back to the default realm's defaults.
        System.clearProperty("USAmazon.Endpoint");
        final ConfigurationManager manager = ConfigurationManager.createDefaultConfigurationManager(host.app);
        final IConfiguration tuple = manager.getConfigurationTuple();
        manager.close();
        final ConfigurationKeys.Realm realm = ConfigurationConstants.DEFAULT_REALM;
        assertEquals(ConfigurationConstants.getDefaultEndpoint(realm), tuple.getServiceUrl());
        assertEquals(ConfigurationConstants.getDefaultTimeoutInMs(realm), tuple.getServiceTimeoutInMs());
        assertEquals(ConfigurationConstants.getDefaultErrorTTLInMs(), tuple.getDefaultErrorTTLInMs());
    }

    @Test
    public void realmTimeoutAndErrorTTLSettingsAreWhatKeyRequestsUse() throws Exception {
        final Host host = Host.prepare();
        final String pkg = host.app.getPackageName();
        // The socket binds an ephemeral loopback port and never accepts. Connections wait in its
        // backlog of 5 and get no reply, so requests end by the 300 ms timeout.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("USAmazon.Endpoint", "http://127.0.0.1:" + silent.getLocalPort());
            System.setProperty("USAmazon.TimeoutInMs", "300");
            System.setProperty("USAmazon.DefaultErrorTTLInMs", "1000");
            host.startService();

            final long start = System.currentTimeMillis();
            assertNull(host.mapControl().getKeyData(pkg));
            // The 10 s bound only shows that the call does not hang.
            assertTrue(System.currentTimeMillis() - start < 10000);
            assertNull(host.mapControl().getKeyData(pkg));
            // The call inside the 1000 ms error TTL did not retry. After 1100 ms the next call
            // does, making two timeouts.
            assertEquals(1, metrics("Serrano-KeyFetch").split("counter MkmTimeout=1.0").length - 1);
            Thread.sleep(1100);
            assertNull(host.mapControl().getKeyData(pkg));
            assertEquals(2, metrics("Serrano-KeyFetch").split("counter MkmTimeout=1.0").length - 1);
        }
    }

    @Test
    public void corReadAgainOnTheSignInBroadcastCanDisableKeyFetch() throws Exception {
        final Host host = Host.start();
        final String pkg = host.app.getPackageName();
        // DE is disabled, but the current COR is not DE, so fetching works until the broadcast.
        System.setProperty("CORDisabledList", "DE");
        awaitLocalizer(host, Host.COR, Host.PFM);
        assertNotNull(host.mapControl().getKeyData(pkg));

        // After the account moves to DE, keys and key sets are both refused. The one request
        // logged is the fetch before the broadcast.
        signInBroadcast(host, "DE", Host.PFM);
        assertNull(host.mapControl().getKeyData(pkg));
        assertEquals(0, keySets(host, "1"));
        assertEquals(1, host.keyServer.requests("/").size());
    }

    @Test
    public void withoutAnAccountKeyRequestsBackOffWithoutAskingTheServer() throws Exception {
        final Host host = Host.prepare();
        host.keyServer.register(host.app.getPackageName(), host.signatureHash, Host.KEY_SETS);
        // Without an account the service fails before any request. The repeat call inside the
        // back-off adds no log line and no count.
        MAPAccountManager.deregisterAccount();
        host.startService();

        assertNull(host.mapControl().getKeyData(host.app.getPackageName()));
        assertNull(host.mapControl().getKeyData(host.app.getPackageName()));
        assertTrue(host.keyServer.requests("/").isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("AMZ-MAPS-ERROR-KEY_202").size());
        assertEquals(1, metrics("Serrano-KeyFetch").split("counter DpMkmFailure=1.0").length - 1);
    }
}
