/*
 * Reaches by reflection the ConfigurationManager held inside the running service's key manager
 * facade, then its localizer. It waits briefly for the localizer to pick up a PFM, finds which
 * realm's remote configuration is the active tuple, and prints the domain, realm, endpoint and
 * timeouts the service's key requests use. Reflection failures and interruption both surface as
 * IllegalStateException.
 */
package start;

import com.amazon.geo.platform.configuration.ConfigurationKeys;
import com.amazon.geo.platform.configuration.ConfigurationManager;
import com.amazon.geo.platform.configuration.IConfiguration;
import com.amazon.geo.platform.configuration.ILocalize;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The README start's part for the platform configuration: prints the domain, realm and endpoint
 * that the running GeoDeviceService's own ConfigurationManager gives its key requests.
 */
public final class PlatformConfigRun {

    private PlatformConfigRun() {
    }

    public static void run(final Host host) {
        try {
            // Two hops of private fields; each name must be declared on the exact runtime class of
            // its owner.
            final ConfigurationManager config = field(field(host.service(), "mKeyManagerFacade"), "mConfigManager");
            final ILocalize localizer = field(config, "mLocalizer");
            // The localizer reads COR and PFM from the sign-in stand-in on its own thread.
            for (int i = 0; i < 200 && localizer.hasRegisteredAmazonAccount()
                    && localizer.getCurrentPFM() == null; i++) {
                // At most 200 waits of 10 ms, about 2 s; the wait ends at once when no account is
                // registered or a PFM has arrived, and the run continues either way when time runs
                // out.
                Thread.sleep(10);
            }
            final IConfiguration tuple = config.getConfigurationTuple();
            // Kept when no realm maps to the active tuple, naming the tuple's own class instead.
            String realm = "none (fixed " + tuple.getClass().getSimpleName() + ")";
            final Map<ConfigurationKeys.Realm, ?> realms = field(config, "mRealmToRemoteConfigurationMapping");
            for (Map.Entry<ConfigurationKeys.Realm, ?> entry : realms.entrySet()) {
                // An identity comparison against the tuple in use; if several realms map to it,
                // the last one visited wins.
                if (entry.getValue() == tuple) {
                    realm = entry.getKey().name();
                }
            }
            System.out.println("configuration: domain " + localizer.getCurrentDomain() + ", realm " + realm
                    + ", endpoint " + tuple.getServiceUrl() + " (COR " + localizer.getCurrentCOR()
                    + ", PFM " + localizer.getCurrentPFM() + ", timeout " + tuple.getServiceTimeoutInMs()
                    + " ms, error TTL " + tuple.getDefaultErrorTTLInMs() + " ms, key fetch "
                    + (config.isKeyFetchDisabled() ? "disabled" : "enabled") + ")");
        } catch (ReflectiveOperationException | InterruptedException e) {
            // Checked reflection and interruption errors are rethrown unchecked, so run declares
            // nothing.
            throw new IllegalStateException(e);
        }
    }

    /**
     * getDeclaredField searches only the owner's own class, not its superclasses, so a field
     * inherited from a parent throws NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(final Object owner, final String name) throws ReflectiveOperationException {
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // Unchecked cast: a wrong T shows up as a ClassCastException where the caller assigns the
        // result.
        return (T) field.get(owner);
    }
}
