package start;

import com.amazon.geo.platform.KeyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The platform app's start under Robolectric, which creates AmazonPlatformApplication from the
 * manifest. The run then does the host's part (see {@link Host}), binds GeoDeviceService with each
 * action, and runs its jobs on the input given as system properties. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformStart {

    @Test
    public void start() throws Exception {
        final Host host = Host.start();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AmazonMappingPlatform")) {
            System.out.println("service: " + item.msg);
        }
        for (String action : new String[] {"com.amazon.geo.MapControlPlatform",
                "com.amazon.platform.GeocodeProvider", "com.android.location.service.GeocodeProvider"}) {
            System.out.println("bind " + action + " -> " + host.service()
                    .onBind(new android.content.Intent(action)).getInterfaceDescriptor());
        }

        final KeyData key = host.mapControl().getKeyData(host.app.getPackageName());
        System.out.println("key for " + host.app.getPackageName() + ": "
                + (key == null ? "none" : key.getKey() + " token " + key.getToken()
                        + " provider " + key.getProvider() + " expires " + key.getExpiration()));
        PlatformConfigRun.run(host);
        GeocodeRun.run(host);
        host.stopService();
    }
}
