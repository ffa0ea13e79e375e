/*
 * A mutable bean of four independent strings with no validation; the first three identify the
 * application as in the other request beans, and the fourth names one key set, so one report
 * covers one set.
 */
package com.amazon.geo.keys;

/**
 * API request object for the notifyKeysError call, reporting a key set that a provider rejected:
 * the application's package (the last path segment), and as query parameters its signature hash,
 * its client version and the name of the rejected key set. Unset fields read as null.
 */
public class NotifyKeysErrorInput {

    private String appPackage;

    private String appSignature;

    private String clientVersion;

    /**
     * This is a set's name, not a key's value, and nothing checks it against the sets that were
     * issued.
     */
    private String keySetName;


    public String getAppPackage() {
        return this.appPackage;
    }


    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }


    public String getAppSignature() {
        return this.appSignature;
    }


    public void setAppSignature(String appSignature) {
        this.appSignature = appSignature;
    }


    public String getClientVersion() {
        return this.clientVersion;
    }


    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }


    public String getKeySetName() {
        return this.keySetName;
    }


    public void setKeySetName(String keySetName) {
        this.keySetName = keySetName;
    }
}
