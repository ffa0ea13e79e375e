/*
 * Prepares a fresh environment in a fixed order: prepare stops any earlier key server, starts a
 * new one, resets the settings properties, points the endpoint at the new server and signs in the
 * account. The constructor installs the signing certificate and computes its hash, and start then
 * registers the app's key sets and creates the service. The static server, the system properties
 * and the account state are shared by every Host in the JVM.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.location.IGeocodeProvider;

import com.amazon.geo.platform.GeoDeviceService;
import com.amazon.geo.platform.IGeoDeviceService;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import standin.KeyServer;

/**
 * The host's part of a run under Robolectric, which the device and its system would do: the
 * key-management stand-in on this machine with the realm's Endpoint setting pointing at it, a
 * signed-in account with its COR and PFM, this app installed with one signing certificate and
 * registered with the key server, and GeoDeviceService created and bound for the component that
 * the map library binds.
 */
public final class Host {

    public static final String ACCOUNT = "account-1";
    public static final String COR = "US";
    public static final String PFM = "PFM-US";
    /** The key sets the key server issues to this app. */
    public static final String[] KEY_SETS = {"tiles", "search"};

    /** The settings, given as system properties, that a run of this JVM may change. */
    private static final Pattern SETTINGS =
            Pattern.compile("ir-master\\.domain|[A-Z]{2}Amazon\\..*|(PFM|COR)DisabledList");
    /** The settings given on the command line, which each run starts from. */
    private static final Map<Object, Object> GIVEN = new HashMap<Object, Object>();

    static {
        // Runs once at class load, before any run changes the properties, so GIVEN keeps only the
        // command-line values: ir-master.domain or PFMDisabledList would be kept, and an unrelated
        // property would not.
        for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
            if (SETTINGS.matcher(property.getKey().toString()).matches()) {
                GIVEN.put(property.getKey(), property.getValue());
            }
        }
    }

    /**
     * Shared across Host instances; prepare stops the previous server before replacing it, so only
     * one server runs at a time.
     */
    private static KeyServer sKeyServer;

    public final Application app;
    public final KeyServer keyServer;
    public final String signatureHash;
    /**
     * Null until startService runs, so service, stopService, mapControl and geocoder all need
     * startService first.
     */
    private ServiceController<GeoDeviceService> mService;

    private Host(final KeyServer server) throws Exception {
        app = RuntimeEnvironment.getApplication();
        keyServer = server;
        // Exactly one signature is installed, replacing whatever signatures the package info had.
        final Signature signature = new Signature(certificate());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {signature};
        // The lower-case hex MD5 of the certificate bytes, 32 characters long; start registers the
        // app under this hash.
        signatureHash = DigestUtils.md5Hex(signature.toByteArray());
    }

    /**
     * Starts the stand-ins, signs in and registers this app, then starts the platform service.
     */
    public static Host start() throws Exception {
        final Host host = prepare();
        // Registration runs before the service is created, so the key server already knows the
        // app's package and hash when the service starts.
        host.keyServer.register(host.app.getPackageName(), host.signatureHash, KEY_SETS);
        host.startService();
        return host;
    }

    /**
     * Everything of {@link #start()} but the app's registration and the service, for runs that
     * change the settings or the account before the service starts. The settings that earlier runs
     * in this JVM changed are set back to those given on the command line.
     */
    public static synchronized Host prepare() throws Exception {
        if (sKeyServer != null) {
            sKeyServer.stop();
        }
        sKeyServer = new KeyServer();
        // Removes every matching setting, including ones an earlier run added that were never
        // given, before the given values are restored.
        System.getProperties().keySet().removeIf(key -> SETTINGS.matcher(key.toString()).matches());
        System.getProperties().putAll(GIVEN);
        // Set after the restore so it always points at this run's server, even when the command
        // line gave its own value.
        System.setProperty("USAmazon.Endpoint", sKeyServer.endpoint());
        MAPAccountManager.registerAccount(ACCOUNT);
        CustomerAttributeStore.setAttribute("COR", COR);
        CustomerAttributeStore.setAttribute("PFM", PFM);
        return new Host(sKeyServer);
    }

    /** The one certificate the build makes (the geocoder stand-in's), as this app's signer. */
    private static byte[] certificate() throws Exception {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        // Both stubs.keystore and stubs.storepass must be set; the stream closes even if load
        // fails.
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            store.load(in, System.getProperty("stubs.storepass").toCharArray());
        }
        // Uses the first alias the store lists, so the store must hold the one certificate as its
        // only entry.
        return store.getCertificate(store.aliases().nextElement()).getEncoded();
    }

    /** Creates GeoDeviceService, as the system does on the first bind, and serves its binder. */
    public GeoDeviceService startService() {
        mService = Robolectric.buildService(GeoDeviceService.class).create();
        // After this, a bind to GeoDeviceService's component in this app delivers the map-control
        // binder made here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), GeoDeviceService.class.getName()),
                mService.get().onBind(new Intent("com.amazon.geo.MapControlPlatform")));
        return mService.get();
    }

    /** Destroys the service, as the system does when the last client unbinds. */
    public void stopService() {
        // The controller runs the service's onDestroy; mService still holds it afterwards, so
        // service() returns the destroyed instance.
        mService.destroy();
    }

    public GeoDeviceService service() {
        return mService.get();
    }

    /** The map-control binder, as an app that binds with that action gets it. */
    public IGeoDeviceService mapControl() {
        // Each call binds afresh through onBind rather than reusing a stored binder.
        return IGeoDeviceService.Stub.asInterface(
                service().onBind(new Intent("com.amazon.geo.MapControlPlatform")));
    }

    /** The geocode-provider binder, as the system's location service gets it. */
    public IGeocodeProvider geocoder() {
        // Same as mapControl, but with the geocode-provider action.
        return IGeocodeProvider.Stub.asInterface(
                service().onBind(new Intent("com.android.location.service.GeocodeProvider")));
    }
}
