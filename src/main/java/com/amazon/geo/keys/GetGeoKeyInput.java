/*
 * A plain mutable bean with a no-argument constructor and no validation, equals or hashCode:
 * callers fill it through the setters in any order, the last call to a setter wins, and any field
 * may still be null when read.
 */
package com.amazon.geo.keys;

/**
 * API request object for the geoKey call: the application's package (the last path segment),
 * its signature hash and its client version (both query parameters). Unset fields read as null.
 */
public class GetGeoKeyInput {

    private String appPackage;

    private String appSignature;

    private String clientVersion;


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
}
