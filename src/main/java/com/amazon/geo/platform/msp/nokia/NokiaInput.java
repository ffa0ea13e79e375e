/*
 * Holds an Android Uri.Builder that collects the host, path and query of one Nokia geocoding
 * request. The constructor sets the authority, lets the chosen NokiaApi append its path and adds
 * the key and token parameters. Subclass constructors then append their own parameters through the
 * protected add methods, and getURL or getAndroidUri build the result. Parameters are only
 * appended, never replaced, so the query keeps the order of the calls.
 */
package com.amazon.geo.platform.msp.nokia;

import android.net.Uri;

import com.amazon.geo.platform.KeyData;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * This is the base class of all nokia input types. This is usually named as
 * NokiaApiNameInput - eg. NokiaGeocodeInput
 * 
 * This class offers following functionality for all nokia inputs 1 - addParameter
 * methods to set optional parameters 2 - URI support for nokia
 * 
 */
public class NokiaInput {

    /**
     * Each constant supplies the host, the path and the names of the key and token parameters. The
     * two constants differ only in the last path segment, which is toString() plus .json, giving
     * search/6.2/geocode.json or search/6.2/reversegeocode.json.
     */
    protected static enum NokiaApi {
        Geocode {
            @Override
            void getBaseUrl(final Uri.Builder uriBuilder) {
                // toString() calls the overriding method, so the segment follows that string
                // rather than the constant's name.
                uriBuilder.appendPath(GEOCODE_BASE_URL).appendPath(GEOCODE_BASE_VERSION).appendPath(toString() + GEOCODE_OUTPUT_FORMAT);
            }

            @Override
            String getEndPoint() {
                return GEOCODE_ENDPOINT;
            }

            @Override
            String getKeyParameter() {
                return GEOCODE_KEY_PARAMETER;
            }

            @Override
            String getTokenParameter() {
                return GEOCODE_TOKEN_PARAMETER;
            }

            @Override
            public String toString() {
                return "geocode";
            }
        },
        ReverseGeocode {
            @Override
            void getBaseUrl(final Uri.Builder uriBuilder) {
                uriBuilder.appendPath(GEOCODE_BASE_URL).appendPath(GEOCODE_BASE_VERSION).appendPath(toString() + GEOCODE_OUTPUT_FORMAT);
            }

            @Override
            String getEndPoint() {
                return GEOCODE_ENDPOINT;
            }

            @Override
            String getKeyParameter() {
                return GEOCODE_KEY_PARAMETER;
            }

            @Override
            String getTokenParameter() {
                return GEOCODE_TOKEN_PARAMETER;
            }

            @Override
            public String toString() {
                return "reversegeocode";
            }
        };

        /**
         * Appends path segments to the given builder instead of returning a path.
         */
        abstract void getBaseUrl(Uri.Builder uriBuilder);

        abstract String getEndPoint();

        abstract String getKeyParameter();

        abstract String getTokenParameter();
    }

    private final static String GEOCODE_ADDRESS_ATTRIBUTES_PARAMETER = "addressattributes";
    private final static String GEOCODE_BASE_URL = "search";
    private final static String GEOCODE_KEY_PARAMETER = "app_id";
    private final static String GEOCODE_TOKEN_PARAMETER = "token";
    private final static String GEOCODE_BASE_VERSION = "6.2";
    private final static String GEOCODE_ENDPOINT = "geo.nlp.nokia.com";
    private final static String GEOCODE_OUTPUT_FORMAT = ".json";
    protected static final String GEOCODE_ADDRESS_ATTRIBUTES_ADDRESS_LINES = "addressLines";

    /**
     * Joins language and country with a hyphen into a one-element array, so Locale en_US gives
     * {"en-US"}. A locale with no country gives a tag ending in a hyphen, such as "en-", and a
     * null locale throws NullPointerException.
     */
    public static String[] convertLocaleToISOformat(final Locale locale) {
        String[] languageTag = new String[1];
        StringBuilder sb = new StringBuilder().append(locale.getLanguage()).append("-").append(locale.getCountry());
        languageTag[0] = (sb.toString());
        return languageTag;
    }

    /**
     * One builder per request object; every add call appends to it.
     */
    private final Uri.Builder mUriBuilder;

    /**
     * Expectation from the Child Class : append the required parameters.
     * 
     * @param apiName the nokia api to build the request for
     * @param keyData key and token of the request
     */
    NokiaInput(final NokiaApi apiName, final KeyData keyData) {
        mUriBuilder = new Uri.Builder(); // Doing this before getBaseUrl is
                                         // invoked
        mUriBuilder.authority(apiName.getEndPoint());
        apiName.getBaseUrl(mUriBuilder);
        // Key and token become the first query parameters, so every subclass parameter follows
        // them. A null keyData throws here, which the builders rule out beforehand.
        addParameter(apiName.getKeyParameter(), keyData.getKey());
        addParameter(apiName.getTokenParameter(), keyData.getToken());
    }

    protected final void addParameter(final String param, final String value) {
        // Uri.Builder encodes the name and value. Adding a name that is already present adds a
        // second pair instead of replacing the first.
        mUriBuilder.appendQueryParameter(param, value);
    }

    protected final void addParameters(final String param, final String[] value) {
        // Adds one pair per element under the same name, such as languages=en-US. A null array
        // throws NullPointerException.
        for (String val : value) {
            addParameter(param, val);
        }
    }

    protected final void addAddressAttributes(final String addressAttributeToBeEnabled) {
        addParameter(GEOCODE_ADDRESS_ATTRIBUTES_PARAMETER, addressAttributeToBeEnabled);
    }

    final URL getURL() throws MalformedURLException {
        return new URL("https:" + mUriBuilder.build().toString());
    }

    final Uri getAndroidUri() {
        // The returned Uri has no scheme, unlike the URL from getURL.
        return mUriBuilder.build();
    }
}
