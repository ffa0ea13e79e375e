/*
 * Turns a ReverseGeocodeInput into the query URL for a Nokia reverse geocoding request around a
 * point. Its builder copies the limit, key data, radius, coordinates and locale from the input and
 * checks them in build(). It then passes itself to the private constructor, which appends
 * parameters after the key and token added by NokiaInput. transform() chains these steps for a
 * REST client.
 */
package com.amazon.geo.platform.msp.nokia;

import com.amazon.geo.platform.KeyData;
import com.amazon.geo.platform.msp.ReverseGeocodeInput;
import com.amazon.geo.platform.restclient.ITransformer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * A utility class for reverse geocoding.
 * 
 * @see NokiaInput
 */
public class NokiaReverseGeocodeInput extends NokiaInput {
	static class NokiaReverseGeocodeInputBuilder implements
			ITransformer<ReverseGeocodeInput> {
		public String[] mLanguageTags = null;
		public int mMaxResults = -1;
		public int mRadius = -1;
		/**
		 * Double.MIN_VALUE marks a coordinate as unset, and build() rejects it.
		 */
		public double mLatitude = Double.MIN_VALUE;
		public double mLongitude = Double.MIN_VALUE;
		public KeyData mKeyData;
		public Locale mLocale = null;

		public final NokiaReverseGeocodeInput build(
				final ReverseGeocodeInput input) {
			// Overwrites every field from the input, so a reused builder reflects only the latest
			// input.
			mMaxResults = input.getMaxResults();
			mKeyData = input.getKeyData();
			mRadius = input.getRadius();
			mLatitude = input.getLatitude();
			mLongitude = input.getLongitude();
			mLanguageTags = NokiaInput.convertLocaleToISOformat(input
					.getLocale());
			mLocale = input.getLocale();
			return build();

		}

		public final NokiaReverseGeocodeInput build() {
			// Accepts 1 through MAX_NUM_RESULTS inclusive, so 0, the default -1 and 101 all throw.
			if ((mMaxResults <= 0) || (mMaxResults > MAX_NUM_RESULTS)) {
				throw new IllegalArgumentException("MaxResults should be between 0 and "
						+ MAX_NUM_RESULTS
						+ " - maxResults: "
						+ mMaxResults);
			}

			if (mKeyData == null) {
				throw new IllegalArgumentException("Keydata Expected");
			}
			// Double.compare matches the unset marker exactly. A coordinate equal to that value is
			// treated as missing.
			if (Double.compare(mLongitude, Double.MIN_VALUE) == 0
					|| Double.compare(mLatitude, Double.MIN_VALUE) == 0) {
				throw new IllegalArgumentException("Lat/Long are Expected");
			}
			if (mLanguageTags == null) {
				throw new IllegalArgumentException("LanguageTags expected");
			}
			if (mLocale == null) {
				throw new IllegalArgumentException("Locale Expected");
			}
			return new NokiaReverseGeocodeInput(this);
		}

		@Override
		public URL transform(final ReverseGeocodeInput param)
				throws MalformedURLException {
			return build(param).getURL();
		}
	}

	private static enum Mode {
		retrieveAddresses, retrieveAreas
	};

	public static NokiaReverseGeocodeInputBuilder builder() {
		return new NokiaReverseGeocodeInputBuilder();
	}

	private static final int MAX_NUM_RESULTS = 100;

	private NokiaReverseGeocodeInput(final NokiaReverseGeocodeInputBuilder builder) {
		super(NokiaApi.ReverseGeocode, builder.mKeyData);
		addParameter("maxresults", Integer.toString(builder.mMaxResults));
		// A latitude of 47.6 and a longitude of -122.3 give prox=47.6,-122.3.
		addParameter("prox", builder.mLatitude + "," + builder.mLongitude);
		// The enum constant's name becomes the value, so this sends mode=retrieveAddresses.
		addParameter("mode", Mode.retrieveAddresses.toString());
		addParameters("languages", builder.mLanguageTags);
		addAddressAttributes(GEOCODE_ADDRESS_ATTRIBUTES_ADDRESS_LINES);
		// Always pass the ISO3 country code to the nokia coder.
		addParameter("countryfocus", builder.mLocale.getISO3Country());
	}

}
