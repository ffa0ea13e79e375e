/*
 * Groups a list of KeyPair objects under a key set ID and an expiration value and sends them
 * between processes as an Android Parcelable. Instances come from KeySetBuilder, the
 * package-private constructor or the Parcel constructor, and each of these fills a new ArrayList
 * of its own. writeToParcel and the Parcel constructor must handle the ID, the expiration and the
 * list in the same order. equals and hashCode both compare all three fields.
 */
package com.amazon.geo.platform;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a construct for a KeySet which contains
 * list of {@code KeyPair}s along with a {@code KeySetID} and {@code Expiration}
 */
public final class KeySet implements Parcelable {

    private final String mKeySetID;
    private final long mExpiration;
    private final List<KeyPair> mKeyPairList;

    public static final String BACK_OFF_KEYSET = "back_off_keySet";

    /**
     * Copying the argument means later changes to the caller's list do not reach this KeySet; a
     * null list throws NullPointerException.
     */
    KeySet(final String keySetID, final long expiration, final List<KeyPair> keyPairList) {
        this.mKeySetID = keySetID;
        this.mExpiration = expiration;
        this.mKeyPairList = new ArrayList<KeyPair>(keyPairList);
    }

    /**
     * Reads fields in the exact order writeToParcel writes them (string, long, typed list);
     * reading in another order would misinterpret the bytes.
     */
    public KeySet(final Parcel in) {
        this.mKeySetID = in.readString();
        this.mExpiration = in.readLong();
        this.mKeyPairList = new ArrayList<KeyPair>();
        in.readTypedList(mKeyPairList, KeyPair.CREATOR);
    }

    /**
     * mExpiration is a Long, so unboxing it throws NullPointerException if setExpiration was never
     * called. An unset list fails the same way in the ArrayList copy, so the builder needs all
     * three values before build.
     */
    public KeySet(final KeySetBuilder keySetBuilder) {
        this.mKeySetID = keySetBuilder.mKeySetID;
        this.mExpiration = keySetBuilder.mExpiration;
        this.mKeyPairList = new ArrayList<KeyPair>(keySetBuilder.mKeyPairList);
    }

    /**
     * @return the keySetID
     */
    public String getKeySetID() {
        return this.mKeySetID;
    }

    /**
     * @return the expiration
     */
    public long getExpiration() {
        return this.mExpiration;
    }

    /**
     * @return the keyPairList
     */
    public List<KeyPair> getKeyPairList() {
        // Returns the stored list itself, not a copy, so changes made by the caller alter this
        // KeySet and its hashCode.
        return this.mKeyPairList;
    }

    /**
     * Builder function that creates a builder class for a KeySet
     *
     * @return builder object
     */
    public static KeySetBuilder builder() {
        return new KeySetBuilder();
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (mExpiration ^ (mExpiration >>> 32));
        result = prime * result +
                ((mKeyPairList == null) ? 0 : mKeyPairList.hashCode());
        return prime * result +
                ((mKeySetID != null) ? mKeySetID.hashCode() : 0);
    }


    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        KeySet other = (KeySet) obj;
        if (this.mExpiration != other.mExpiration) {
            return false;
        }
        if (this.mKeyPairList == null) {
            if (other.mKeyPairList != null) {
                return false;
            }
        }
        else if (!this.mKeyPairList.equals(other.mKeyPairList)) {
            return false;
        }
        if (this.mKeySetID == null) {
            if (other.mKeySetID != null) {
                return false;
            }
        }
        else if (!this.mKeySetID.equals(other.mKeySetID)) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.mKeySetID);
        dest.writeLong(this.mExpiration);
        dest.writeTypedList(this.mKeyPairList);
    }

    /**
     * Parcelable requires CREATOR to rebuild KeySet objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<KeySet> CREATOR = new Parcelable.Creator<KeySet>() {
        @Override
        public KeySet createFromParcel(final Parcel in) {
            return new KeySet(in);
        }

        @Override
        public KeySet[] newArray(int size) {
            return new KeySet[size];
        }
    };


    public static class KeySetBuilder {
        private String mKeySetID;
        private Long mExpiration;
        private List<KeyPair> mKeyPairList;

        public void setKeySetID(final String keySetID) {
            this.mKeySetID = keySetID;
        }

        public void setExpiration(final Long expiration) {
            this.mExpiration = expiration;
        }

        /**
         * Copies the list, so the caller may reuse or change its list after this call.
         */
        public void setKeyPairList(final List<KeyPair> keyPairList) {
            this.mKeyPairList = new ArrayList<KeyPair>(keyPairList);
        }

        public KeySet build() {
            // Only the ID is checked here; the KeySet constructor still needs expiration and the
            // list.
            if (mKeySetID == null) {
                throw new IllegalArgumentException("KeySetID not set");
            }
            return new KeySet(this);
        }
    }
}
