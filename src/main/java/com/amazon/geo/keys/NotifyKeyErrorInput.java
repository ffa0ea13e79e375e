/*
 * A mutable bean of six independent string fields with no validation, filled through setters in
 * any order; the key, token and provider describe the rejected key, while the first three identify
 * the application the same way as the other request beans in this package.
 */
package com.amazon.geo.keys;

/**
 * API request object for the notifyKeyError call, reporting a key that a provider rejected: the
 * application's package (the last path segment), and as query parameters its signature hash, its
 * client version, and the rejected key, its token and its provider. Unset fields read as null.
 */
public class NotifyKeyErrorInput {

    private String appPackage;

    private String appSignature;

    private String clientVersion;

    /**
     * Key, token and provider are set separately, and nothing checks that they came together from
     * one GetGeoKeyOutput.
     */
    private String key;

    private String token;

    private String provider;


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


    public String getKey() {
        return this.key;
    }


    public void setKey(String key) {
        this.key = key;
    }


    public String getToken() {
        return this.token;
    }


    public void setToken(String token) {
        this.token = token;
    }


    public String getProvider() {
        return this.provider;
    }


    public void setProvider(String provider) {
        this.provider = provider;
    }
}
