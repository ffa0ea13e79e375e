/*
 * Checked exception whose message names the package, the map control client version and the step
 * that failed.
 */
package com.amazon.geo.platform;

public class KeyDataException extends Exception {

    private static final long serialVersionUID = 14434L;

    public KeyDataException(String while_doing, String pkg, String clientVersion) {
        super("No Key data found for package: "+pkg+" mapControlVersion: " +
                clientVersion + " while " + while_doing);
    }
}
