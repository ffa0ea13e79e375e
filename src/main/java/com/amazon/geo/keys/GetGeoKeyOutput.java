/*
 * A plain mutable bean that carries one geoKey reply; the three strings start null and the two
 * TTLs start at zero, and nothing here checks that a key, token or provider was actually set.
 */
package com.amazon.geo.keys;

/**
 * API response object of the geoKey call: the application's key and token, the provider they are
 * for, and how long (in seconds) to keep them, normally and after an error. Unset TTLs read as 0.
 */
public class GetGeoKeyOutput {

    private String key;

    private String token;

    private String provider;

    /**
     * A primitive long, so a reply that leaves it unset cannot be told apart from one that sets it
     * to 0; the same holds for errorTTLSeconds.
     */
    private long standardTTLSeconds;

    private long errorTTLSeconds;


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


    public long getStandardTTLSeconds() {
        return this.standardTTLSeconds;
    }


    public void setStandardTTLSeconds(long standardTTLSeconds) {
        this.standardTTLSeconds = standardTTLSeconds;
    }


    public long getErrorTTLSeconds() {
        return this.errorTTLSeconds;
    }


    public void setErrorTTLSeconds(long errorTTLSeconds) {
        this.errorTTLSeconds = errorTTLSeconds;
    }
}
