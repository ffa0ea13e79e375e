/*
 * Parses a geocoding reply into nested beans that mirror the JSON, then flattens every Location
 * into an android.location.Address. getAddressList walks Response, each View and each Result in
 * order, skipping any null level, and hands each Location to toAddress with one resolved locale.
 * toAddress fills fields from the address bean, preferring the AdditionalData names to the plain
 * fields where both exist, and calls toAlpha2CountryCode, whose alpha-3 table is built once and
 * shared by all instances behind a lock.
 */
package com.amazon.geo.platform.msp.nokia;

import android.location.Address;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Jackson 1.x bean for the body of a Nokia geocoder "search 6.2" response, used for both
 * geocode.json and reversegeocode.json (see {@link NokiaGeocodeInput} and
 * {@link NokiaReverseGeocodeInput}, which request {@code addressattributes=addressLines}).
 * Property names are case-sensitive; anything not listed is ignored.
 *
 * <pre>
 * {"Response": {"View": [{"Result": [{"Location": {
 *     "Name": "Brandenburger Tor",                         (optional, POI/landmark name)
 *     "DisplayPosition": {"Latitude": 52.5163, "Longitude": 13.3777},
 *     "Address": {
 *       "Label": "Pariser Platz 1, 10117 Berlin, Deutschland",
 *       "AddressLine": [{"value": "Pariser Platz 1"}, {"value": "10117 Berlin"}],
 *       "Country": "DEU", "State": "Berlin", "County": "Berlin", "City": "Berlin",
 *       "District": "Mitte", "Street": "Pariser Platz", "HouseNumber": "1",
 *       "PostalCode": "10117",
 *       "AdditionalData": [{"key": "CountryName", "value": "Deutschland"},
 *                          {"key": "StateName", "value": "Berlin"},
 *                          {"key": "CountyName", "value": "Berlin"}]}}}]}]}}
 * </pre>
 *
 * <p>Every member is optional except the top-level "Response" (its absence is an error in
 * {@link NokiaMappingServiceProvider}). An AddressLine entry may also be a plain JSON string.
 * "Country" is an ISO 3166 alpha-3 code (alpha-2 is also accepted). No results is
 * {@code {"Response": {"View": []}}}. Every Result of every View becomes one {@link Address}, in
 * order; a Result without "Location" is skipped.</p>
 *
 * <p>Mapping to {@link Address} (in the requested locale): latitude/longitude from
 * DisplayPosition; address lines from AddressLine (or Label as the only line when there are no
 * address lines); featureName = Name, else the most specific of HouseNumber, Street, District,
 * City, County, State, country name; thoroughfare = Street; subThoroughfare = HouseNumber;
 * subLocality = District; locality = City; subAdminArea = CountyName or County; adminArea =
 * StateName or State; postalCode = PostalCode; countryCode = alpha-2 of Country; countryName =
 * CountryName, else the display name of the country code in the requested locale.</p>
 */
public class NokiaGeocodeResponse {

    /**
     * Null when the body has no "Response" member; getAddressList then returns an empty list
     * rather than failing.
     */
    @JsonProperty("Response")
    private Response mResponse;

    /** @return the top-level "Response" object, or null if the body had none */
    public Response getResponse() {
        return mResponse;
    }

    /**
     * Converts all results into Android addresses.
     *
     * @param locale locale of the returned addresses (the default locale if null)
     * @return the addresses, empty (never null) when there are no results
     */
    public List<Address> getAddressList(final Locale locale) {
        // Resolved once here, so every address in the list and every derived country name use the
        // same locale.
        final Locale addressLocale = (locale != null) ? locale : Locale.getDefault();
        final List<Address> addresses = new ArrayList<Address>();
        // Reads the raw fields rather than getViews and getResults, so it does its own null checks
        // at every level.
        if (mResponse == null || mResponse.mViews == null) {
            return addresses;
        }
        for (final View view : mResponse.mViews) {
            if (view == null || view.mResults == null) {
                continue;
            }
            for (final Result result : view.mResults) {
                // JSON nulls inside the arrays arrive as null elements, so both the result and its
                // location are checked.
                if (result == null || result.mLocation == null) {
                    continue;
                }
                addresses.add(result.mLocation.toAddress(addressLocale));
            }
        }
        return addresses;
    }

    /** "Response": the list of views. */
    public static final class Response {
        @JsonProperty("View")
        private List<View> mViews;

        public List<View> getViews() {
            // Returns an empty list instead of null, unlike getResponse and getLocation, which
            // pass null through.
            return mViews == null ? Collections.<View>emptyList() : mViews;
        }
    }

    /** One entry of "View": the list of results. */
    public static final class View {
        @JsonProperty("Result")
        private List<Result> mResults;

        public List<Result> getResults() {
            return mResults == null ? Collections.<Result>emptyList() : mResults;
        }
    }

    /** One entry of "Result". */
    public static final class Result {
        @JsonProperty("Location")
        private Location mLocation;

        public Location getLocation() {
            return mLocation;
        }
    }

    /** "Location": position, address and optional place name of one result. */
    public static final class Location {
        @JsonProperty("Name")
        private String mName;
        @JsonProperty("DisplayPosition")
        private GeoCoordinate mDisplayPosition;
        @JsonProperty("Address")
        private NokiaAddress mAddress;

        public String getName() {
            return mName;
        }

        public GeoCoordinate getDisplayPosition() {
            return mDisplayPosition;
        }

        public NokiaAddress getAddress() {
            return mAddress;
        }

        Address toAddress(final Locale locale) {
            final Address address = new Address(locale);
            // Coordinates are set only when present, so an Address from a reply without them keeps
            // hasLatitude and hasLongitude false instead of reporting 0.
            if (mDisplayPosition != null) {
                if (mDisplayPosition.mLatitude != null) {
                    address.setLatitude(mDisplayPosition.mLatitude);
                }
                if (mDisplayPosition.mLongitude != null) {
                    address.setLongitude(mDisplayPosition.mLongitude);
                }
            }
            // An empty bean replaces a missing Address, so every field read below is simply null
            // and needs no separate check.
            final NokiaAddress nokiaAddress = (mAddress != null) ? mAddress : new NokiaAddress();

            // Address lines, falling back to the label.
            int index = 0;
            if (nokiaAddress.mAddressLines != null) {
                for (final AddressLine line : nokiaAddress.mAddressLines) {
                    // index grows only for non-empty values, so the lines stay contiguous from 0:
                    // for [{"value":""},{"value":"A"}] the line "A" is stored at index 0.
                    if (line != null && !isEmpty(line.mValue)) {
                        address.setAddressLine(index++, line.mValue);
                    }
                }
            }
            // The label is used only when no line was stored, never in addition to the lines.
            if (index == 0 && !isEmpty(nokiaAddress.mLabel)) {
                address.setAddressLine(0, nokiaAddress.mLabel);
            }

            // Null when Country is missing or unknown, which also leaves the display-name fallback
            // below unused.
            final String countryCode = toAlpha2CountryCode(nokiaAddress.mCountry);
            String countryName = nokiaAddress.getAdditionalData("CountryName");
            if (isEmpty(countryName) && countryCode != null) {
                // Used only when AdditionalData has no CountryName: DE with Locale.US gives the
                // JDK display name Germany. The derived name also feeds the feature-name chain
                // below.
                countryName = new Locale("", countryCode).getDisplayCountry(locale);
            }

            address.setThoroughfare(emptyToNull(nokiaAddress.mStreet));
            address.setSubThoroughfare(emptyToNull(nokiaAddress.mHouseNumber));
            address.setSubLocality(emptyToNull(nokiaAddress.mDistrict));
            address.setLocality(emptyToNull(nokiaAddress.mCity));
            // The AdditionalData name wins over the plain field; an empty value counts as absent,
            // so an empty CountyName falls back to County.
            address.setSubAdminArea(firstNonEmpty(nokiaAddress.getAdditionalData("CountyName"),
                    nokiaAddress.mCounty));
            address.setAdminArea(firstNonEmpty(nokiaAddress.getAdditionalData("StateName"),
                    nokiaAddress.mState));
            address.setPostalCode(emptyToNull(nokiaAddress.mPostalCode));
            address.setCountryCode(countryCode);
            address.setCountryName(emptyToNull(countryName));
            // The first non-empty value in this order wins: with no Name and no HouseNumber, a
            // result with Street set gets the street, and one with only City and State gets the
            // city. This chain uses the plain County and State, not their AdditionalData names.
            address.setFeatureName(firstNonEmpty(mName, nokiaAddress.mHouseNumber,
                    nokiaAddress.mStreet, nokiaAddress.mDistrict, nokiaAddress.mCity,
                    nokiaAddress.mCounty, nokiaAddress.mState, countryName));
            return address;
        }
    }

    /** "DisplayPosition": WGS84 coordinates in degrees. */
    public static final class GeoCoordinate {
        @JsonProperty("Latitude")
        private Double mLatitude;
        @JsonProperty("Longitude")
        private Double mLongitude;

        public Double getLatitude() {
            return mLatitude;
        }

        public Double getLongitude() {
            return mLongitude;
        }
    }

    /** "Address" of a location. */
    public static final class NokiaAddress {
        @JsonProperty("Label")
        private String mLabel;
        @JsonProperty("AddressLine")
        private List<AddressLine> mAddressLines;
        @JsonProperty("Country")
        private String mCountry;
        @JsonProperty("State")
        private String mState;
        @JsonProperty("County")
        private String mCounty;
        @JsonProperty("City")
        private String mCity;
        @JsonProperty("District")
        private String mDistrict;
        @JsonProperty("Street")
        private String mStreet;
        @JsonProperty("HouseNumber")
        private String mHouseNumber;
        @JsonProperty("PostalCode")
        private String mPostalCode;
        @JsonProperty("AdditionalData")
        private List<KeyValuePair> mAdditionalData;

        public String getLabel() {
            return mLabel;
        }

        public String getCountry() {
            return mCountry;
        }

        public String getCity() {
            return mCity;
        }

        public String getPostalCode() {
            return mPostalCode;
        }

        /** @return the value of the first AdditionalData entry with the given key, or null */
        public String getAdditionalData(final String key) {
            // A linear scan where the first match wins; key must be non-null because equals is
            // called on it, and the value returned may itself be null or empty.
            if (mAdditionalData != null) {
                for (final KeyValuePair pair : mAdditionalData) {
                    if (pair != null && key.equals(pair.mKey)) {
                        return pair.mValue;
                    }
                }
            }
            return null;
        }
    }

    /** One "AddressLine" entry: {"value": "..."} or a plain string. */
    public static final class AddressLine {
        @JsonProperty("value")
        private String mValue;

        /**
         * Used when the entry is a JSON object, whose "value" member Jackson then sets through the
         * annotated field.
         */
        public AddressLine() {
        }

        /**
         * Marked as the creator so Jackson can build an entry straight from a plain JSON string.
         */
        @JsonCreator
        public AddressLine(final String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /** One "AdditionalData" entry: {"key": "...", "value": "..."}. */
    public static final class KeyValuePair {
        @JsonProperty("key")
        private String mKey;
        @JsonProperty("value")
        private String mValue;

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Filled lazily by getAlpha3ToAlpha2 and reached only through it, so every access goes through
     * that method's lock.
     */
    private static Map<String, String> sAlpha3ToAlpha2;

    /** Converts an ISO 3166 alpha-3 (or alpha-2) country code to upper-case alpha-2, or null. */
    static String toAlpha2CountryCode(final String country) {
        if (isEmpty(country)) {
            return null;
        }
        // Upper-casing with Locale.US keeps letters such as i from changing under other default
        // locales; " deu " becomes DEU, then DE.
        final String code = country.trim().toUpperCase(Locale.US);
        if (code.length() == 2) {
            return code;
        }
        // Any other length, such as a full country name, yields null.
        if (code.length() != 3) {
            return null;
        }
        return getAlpha3ToAlpha2().get(code);
    }

    private static synchronized Map<String, String> getAlpha3ToAlpha2() {
        // Built on first use and reused after that; synchronized so two first callers cannot both
        // build it or see it half filled.
        if (sAlpha3ToAlpha2 == null) {
            final Map<String, String> map = new HashMap<String, String>();
            for (final String alpha2 : Locale.getISOCountries()) {
                try {
                    // Keyed by alpha-3, so each lookup of a reply's code is a single get;
                    // getISO3Country throws MissingResourceException for a code without a
                    // three-letter form.
                    map.put(new Locale("", alpha2).getISO3Country(), alpha2);
                } catch (final MissingResourceException e) {
                    // No alpha-3 code for this country; skip it.
                }
            }
            sAlpha3ToAlpha2 = map;
        }
        return sAlpha3ToAlpha2;
    }

    private static boolean isEmpty(final String s) {
        // Only null and "" count as empty; a string of spaces does not.
        return s == null || s.isEmpty();
    }

    private static String emptyToNull(final String s) {
        // Keeps empty strings out of the Address, so its getters give null for absent parts.
        return isEmpty(s) ? null : s;
    }

    /**
     * The order of the arguments is the priority; returns null when every value is null or empty,
     * or when none are given.
     */
    private static String firstNonEmpty(final String... values) {
        for (final String value : values) {
            if (!isEmpty(value)) {
                return value;
            }
        }
        return null;
    }
}
