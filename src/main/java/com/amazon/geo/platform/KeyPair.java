/*
 * An immutable key-ID/value pair that Android can pass in a Parcel; the Parcel constructor reads
 * the fields in the order writeToParcel writes them, and equality compares both strings.
 */
package com.amazon.geo.platform;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One key of a {@link KeySet}: its {@code keyID} and {@code value}.
 */
public final class KeyPair implements Parcelable {

    private final String mKeyID;
    private final String mValue;

    public KeyPair(final String keyID, final String value) {
        this.mKeyID = keyID;
        this.mValue = value;
    }

    /**
     * Must read in the order writeToParcel writes, ID then value; swapping either side silently
     * exchanges the two fields.
     */
    private KeyPair(final Parcel in) {
        this.mKeyID = in.readString();
        this.mValue = in.readString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // With both fields null this gives 31, and the final result is 31 * 31 = 961.
        final int result = prime + ((mKeyID == null) ? 0 : mKeyID.hashCode());
        return prime * result + ((mValue == null) ? 0 : mValue.hashCode());
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass rather than instanceof; since the class is final, the two agree.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final KeyPair other = (KeyPair) obj;
        return (mKeyID == null ? other.mKeyID == null : mKeyID.equals(other.mKeyID))
                && (mValue == null ? other.mValue == null : mValue.equals(other.mValue));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.mKeyID);
        dest.writeString(this.mValue);
    }

    /**
     * Android finds the factory by this exact public static field name when it unparcels a
     * KeyPair.
     */
    public static final Parcelable.Creator<KeyPair> CREATOR = new Parcelable.Creator<KeyPair>() {
        @Override
        public KeyPair createFromParcel(final Parcel in) {
            return new KeyPair(in);
        }

        @Override
        public KeyPair[] newArray(int size) {
            return new KeyPair[size];
        }
    };
}
