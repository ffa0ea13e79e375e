/*
 * Immutable value holding a key, token, provider and expiration time, passed across Binder as a
 * Parcelable. writeToParcel and the Parcel constructor must read and write the fields in the same
 * order: key, token, expiration, provider.
 */
package com.amazon.geo.platform;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Value POJO that represents key caching data.
 */
public final class KeyData implements Parcelable {

	/**
	 * Required by Parcelable; the unmarshalling side uses it to rebuild instances and arrays.
	 */
	public static final Creator<KeyData> CREATOR = new Creator<KeyData>() {
		@Override
		public KeyData createFromParcel(final Parcel source) {
			return new KeyData(source);
		}

		@Override
		public KeyData[] newArray(final int size) {
			return new KeyData[size];
		}
	};
	private final String key;
	private final String token;
	private final String provider;
	private final long expiration;

	public KeyData(final String key, final String token, final long expiration,
			final String provider) {
		super();
		this.key = key;
		this.token = token;
		this.expiration = expiration;
		this.provider = provider;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing either order alone
	 * shifts every later field.
	 */
	public KeyData(final Parcel source) {
		key = source.readString();
		token = source.readString();
		expiration = source.readLong();
		provider = source.readString();
	}

	public String getKey() {
		return key;
	}

	public String getToken() {
		return token;
	}

	public long getExpiration() {
		return expiration;
	}

	public String getProvider() {
		return provider;
	}

	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(key);
		dest.writeString(token);
		dest.writeLong(expiration);
		dest.writeString(provider);
	}
}
