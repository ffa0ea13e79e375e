/*
 * Turns a GeocodeInput into the query URL for a Nokia forward geocoding request. The nested
 * builder copies the bounding box, search text, result limit, key data and locale from the input
 * and checks them in build(). It then hands itself to the private constructor, which appends query
 * parameters after the key and token that NokiaInput adds first. transform() chains these steps so
 * a REST client can get a URL straight from a GeocodeInput, and a builder keeps the values of the
 * last input it was given.
 */
package com.amazon.geo.platform.msp.nokia;

import com.amazon.geo.platform.KeyData;
import com.amazon.geo.platform.msp.BoundingBox;
import com.amazon.geo.platform.msp.GeocodeInput;
import com.amazon.geo.platform.msp.InverseBoundingBox;
import com.amazon.geo.platform.restclient.ITransformer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * A utility class to help construct search requests for nokia's geocoder api
 * 
 * @see NokiaMappingServiceProvider
 * @see GeocodeInput
 */
public class NokiaGeocodeInput extends NokiaInput {

    /**
     * The fields are public, so a caller can set them directly and call build() with no arguments.
     * City and country only arrive this way, because build(GeocodeInput) never assigns them.
     */
    public static final class NokiaGeocodeInputBuilder implements ITransformer<GeocodeInput> {
        public String[] mLanguageTags = null;
        public String mMapview = null;
        public String mCity = null;
        public String mState = null;
        public String mCountry = null;
        public String mCounty = null;
        public String mDistrict = null;
        public String mStreet = null;
        public String mHouseNumber = null;
        public String mPostalCode = null;
        /**
         * -1 marks the limit as unset, and build() rejects it.
         */
        public int mMaxResults = -1;
        public String mFreeFormSearchText = null;
        public BoundingBox mBbox = null;
        public KeyData mKeyData = null;
        public Locale mLocale = null;

        /**
         * Overwrites the fields from the input and derives the language tags from its locale
         * (en_US gives the single tag en-US), then runs the same checks as build().
         */
        public final NokiaGeocodeInput build(final GeocodeInput input) {
            mBbox = input.getBoundingBox();
            mFreeFormSearchText = input.getLocationName();
            mMaxResults = input.getMaxResults();
            mKeyData = input.getKeyData();
            mLanguageTags = convertLocaleToISOformat(input.getLocale());
            mLocale = input.getLocale();
            return build();
        }

        public final NokiaGeocodeInput build() {
            // Accepts 1 through MAX_NUM_RESULTS inclusive. 0, a negative value such as the default
            // -1, or 101 all throw.
            if ((mMaxResults <= 0) || (mMaxResults > MAX_NUM_RESULTS)) {
                throw new IllegalArgumentException("MaxResults should be between 0 and " + MAX_NUM_RESULTS
                        + " - maxResults: " + mMaxResults);
            }

            if ((mFreeFormSearchText == null) || (mFreeFormSearchText.isEmpty())) {
                throw new IllegalArgumentException("SearchText is needed");
            }
            if (mKeyData == null) {
                throw new IllegalArgumentException("Keydata Expected");
            }
            if (mLanguageTags == null) {
                throw new IllegalArgumentException("LanguageTags Expected");
            }
            if (mLocale == null) {
                throw new IllegalArgumentException("Locale Expected");
            }
            // All checks have passed, so the constructor can dereference mKeyData, mLanguageTags
            // and mLocale without null checks.
            return new NokiaGeocodeInput(this);
        }

        @Override
        public final URL transform(GeocodeInput input) throws MalformedURLException {
            return build(input).getURL();
        }
    }

    private static final int MAX_NUM_RESULTS = 100;

    private NokiaGeocodeInput(final NokiaGeocodeInputBuilder builder) {
        super(NokiaApi.Geocode, builder.mKeyData);

        // Parameters appear in the query in the order they are added, after app_id and token.
        addParameter("maxresults", Integer.toString(builder.mMaxResults));
        addParameter("searchtext", builder.mFreeFormSearchText);
        if (builder.mBbox != null) {
            InverseBoundingBox iBbox = builder.mBbox.getInverseBoundingBox();
            // An upper-left corner of 47.7,-122.4 and a lower-right corner of 47.5,-122.2 give
            // bbox=47.7,-122.4;47.5,-122.2.
            addParameter("bbox", iBbox.getUpperLeftLatitude() + "," + iBbox.getUpperLeftLongitude() + ";"
                    + iBbox.getLowerRightLatitude() + "," + iBbox.getLowerRightLongitude());
        }
        addParameters("languages", builder.mLanguageTags);
        // Asks for address lines in the returned addresses.
        addAddressAttributes(GEOCODE_ADDRESS_ATTRIBUTES_ADDRESS_LINES);
        // Always pass the ISO3 country code to the nokia coder.
        addParameter("countryfocus", builder.mLocale.getISO3Country());
        // The optional parameters are appended last, after every required one.
        setConditionalAttributes(builder);
    }

    // Conditional attributes ( Attributes with conditions on presence)
    private final void setConditionalAttributes(final NokiaGeocodeInputBuilder builder) {
        // A null or empty value is both skipped, so the query never carries an empty city= or
        // country= pair.
        if ((null != builder.mCity) && (!builder.mCity.isEmpty())) {
            addParameter("city", builder.mCity);
        }
        if ((null != builder.mCountry) && (!builder.mCountry.isEmpty())) {
            addParameter("country", builder.mCountry);
        }
    }

    /**
     * The provider calls this for every request, so no builder state is shared between requests.
     */
    public static final NokiaGeocodeInputBuilder builder() {
        return new NokiaGeocodeInputBuilder();
    }

}
