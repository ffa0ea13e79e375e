/*
 * Runs the whole start as one Robolectric test, in a fixed order: host start, the service's
 * start-up log, a bind for each of three actions, the configuration print, a key request,
 * geocoding, the map render and map interaction. The service is stopped only at the end. Native
 * graphics mode is needed because MapRun and InteractStart draw real bitmaps. The key job is
 * shaped by key.* system properties, and only for a package other than this app does it install
 * that package and impersonate its uid.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.geo.platform.KeyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

/**
 * The platform app's start under Robolectric, which creates AmazonPlatformApplication from the
 * manifest. The run then does the host's part (see {@link Host}), binds GeoDeviceService with each
 * action, and runs its jobs on the input given as system properties. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformStart {

    /** The uid of an app the run installs. */
    private static final int APP_UID = 10123;

    /**
     * JUnit only provides the entry point; the method makes no assertions and any exception fails
     * the run.
     */
    @Test
    public void start() throws Exception {
        final Host host = Host.start();
        // Prints what the service logged under its tag while Host.start brought it up.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AmazonMappingPlatform")) {
            System.out.println("service: " + item.msg);
        }
        for (String action : new String[] {"com.amazon.geo.MapControlPlatform",
                "com.amazon.platform.GeocodeProvider", "com.android.location.service.GeocodeProvider"}) {
            // A null binder from onBind would throw NullPointerException here, ending the run.
            System.out.println("bind " + action + " -> " + host.service()
                    .onBind(new android.content.Intent(action)).getInterfaceDescriptor());
        }

        PlatformConfigRun.run(host);
        final KeyData key = keyFor(host);
        // Reads the same key.package default as keyFor, so the printed name is the package that
        // asked.
        System.out.println("key for " + System.getProperty("key.package", host.app.getPackageName()) + ": "
                + (key == null ? "none" : key.getKey() + " token " + key.getToken()
                        + " provider " + key.getProvider() + " expires " + key.getExpiration()));
        GeocodeRun.run(host);
        MapRun.run(host);
        InteractStart.run(host);
        host.stopService();
    }

    /**
     * Job 1 of the keys: the app named by key.package (this app by default) asks for its key. Another
     * package is installed at a uid of its own, signed like this app; key.registered=false leaves it
     * unknown to the key server, and key.standardTTL and key.errorTTL (seconds) set the server's TTLs.
     */
    private static KeyData keyFor(final Host host) throws Exception {
        // The package whose key is requested; when it is this app's own package, nothing is
        // installed and the calling uid is left alone.
        final String pkg = System.getProperty("key.package", host.app.getPackageName());
        // Long.getLong reads the properties as seconds, defaulting to 3600 and 60; a value that
        // does not parse also falls back to the default.
        host.keyServer.setTTLs(Long.getLong("key.standardTTL", 3600), Long.getLong("key.errorTTL", 60));
        if (!pkg.equals(host.app.getPackageName())) {
            final PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            // Copies this app's signatures onto the other package, so both carry the same
            // signature.
            info.signatures = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            shadowOf(host.app.getPackageManager()).installPackage(info);
            shadowOf(host.app.getPackageManager()).setPackagesForUid(APP_UID, pkg);
            // Binder calls now appear to come from APP_UID, which the shadow package manager maps
            // to pkg.
            ShadowBinder.setCallingUid(APP_UID);
            // Registered under the host's signature hash and KEY_SETS unless key.registered is
            // false.
            if (Boolean.parseBoolean(System.getProperty("key.registered", "true"))) {
                host.keyServer.register(pkg, host.signatureHash, Host.KEY_SETS);
            }
        }
        try {
            return host.mapControl().getKeyData(pkg);
        } finally {
            // In a finally, so the faked uid never reaches later jobs even when getKeyData throws.
            ShadowBinder.reset();
        }
    }
}
