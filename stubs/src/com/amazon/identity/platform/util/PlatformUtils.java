/*
 * Stand-in for the sign-in SDK's platform utilities: isClassAvailable tells, with Class.forName,
 * whether a class can be loaded (the settings code uses it to pick the device settings service).
 */
package com.amazon.identity.platform.util;

public final class PlatformUtils {
    private PlatformUtils() {
    }

    public static boolean isClassAvailable(final String className) {
        try {
            Class.forName(className);
            return true;
        } catch (final ClassNotFoundException e) {
            return false;
        } catch (final LinkageError e) {
            return false;
        }
    }
}
