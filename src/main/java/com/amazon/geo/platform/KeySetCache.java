/*
 * Caches key set rows per package, keeping each package's list of KeySetEntry objects in a bounded
 * in-memory map in front of the "keyset" SQLite table. addKeySetEntryList writes one row per entry
 * and then caches the given list under the given package name. getKeySetEntryList checks the map
 * first; on a miss it loads the package's rows ordered by KEYSET_ID, keeps only the valid ones and
 * caches the result. Each database call closes the helper in a finally block. KeySetEntry is
 * immutable and is created, or copied for changes, through KeySetEntryBuilder, which requires a
 * package and a key set ID.
 */
package com.amazon.geo.platform;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache to store and fetch client key sets
 */

public class KeySetCache extends GeoDeviceServiceSQLiteHelper {

    /**
     * Limits how many packages, not entries, are held in memory; an evicted package is reloaded
     * from SQLite on its next lookup.
     */
    public static final int MAX_INMEMORY_CACHE = 100;

    private final Context mContext;
    /**
     * Helper used for every read and write in this class; it is a separate instance from this
     * object's own helper superclass.
     */
    private final GeoDeviceServiceSQLiteHelper mOpenHelper;
    private final InMemoryCache mInMemoryCache;

    public static final String TAG = KeySetCache.class.getSimpleName();

    /**
     * Constructor to initialize fields
     */
    public KeySetCache(final Context context) {
        super(context);

        this.mContext = context;
        this.mOpenHelper = new GeoDeviceServiceSQLiteHelper(this.mContext);
        this.mInMemoryCache = new InMemoryCache(MAX_INMEMORY_CACHE);
    }

    /**
     * Adds a list of KeySetEntries for a package to the cache.
     */
    public void addKeySetEntryList(final List<KeySetEntry> keySetEntryList, final String pkg) {
        // One writable database serves all rows, and each row is a separate insert with no
        // enclosing transaction. A null list throws NullPointerException when the loop starts.
        try {
            final SQLiteDatabase database = this.mOpenHelper.getWritableDatabase();
            for (final KeySetEntry keySetEntry : keySetEntryList) {
                final ContentValues keySet_values = new ContentValues();
                keySet_values.put("PACKAGE", keySetEntry.getPackage());
                // The boolean is stored as 1 or 0, and getKeySetEntryList reads it back with > 0.
                keySet_values.put("IS_VALID", keySetEntry.isValid());
                keySet_values.put("KEYSET_ID", keySetEntry.getKeySetID());
                keySet_values.put("KEY_ID", keySetEntry.getKeyID());
                keySet_values.put("KEY_VALUE", keySetEntry.getValue());
                keySet_values.put("STANDARD_TTL", keySetEntry.getStandardTTL());
                keySet_values.put("ERROR_TTL", keySetEntry.getErrorTTL());
                keySet_values.put("QUERYTIME", keySetEntry.getQueryTime());
                keySet_values.put("CLIENT_VERSION", keySetEntry.getClientVersion());
                // CONFLICT_REPLACE replaces any existing row that would break a uniqueness
                // constraint of the table, so re-adding the same entry does not fail.
                database.insertWithOnConflict(
                        "keyset", null,
                        keySet_values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } finally {
            this.mOpenHelper.close();
        }
        // The map key is the pkg argument, not each entry's own package. The list is cached
        // exactly as passed, invalid entries included, so later lookups for pkg return this same
        // list object without the validity filter used when loading from the database.
        this.mInMemoryCache.put(pkg, keySetEntryList);
    }

    /**
     * Method to get the valid KeySet entries of a package, ordered by KeySetID
     * @param pkg
     * @return list of KeySetEntry or null
     */
    public List<KeySetEntry> getKeySetEntryList(final String pkg) {
        Cursor cursor = null;
        List<KeySetEntry> keySetEntryList = null;
        // Null pkg returns null; every other path returns a non-null, possibly empty list.
        if (pkg == null) {
            return null;
        }
        // A map hit returns the cached list without querying, even if rows changed in the table
        // afterwards.
        keySetEntryList = this.mInMemoryCache.get(pkg);
        if (keySetEntryList == null) {
            keySetEntryList  = new ArrayList<KeySetEntry>();
            final String[] selectionArgs = { pkg };
            try {
                final SQLiteDatabase database = this.mOpenHelper.getReadableDatabase();
                // Sorting by KEYSET_ID keeps the entries of one key set next to each other in the
                // returned list.
                cursor = database.query(
                        "keyset", null,
                        "PACKAGE = ?", selectionArgs, null,
                        null, "KEYSET_ID");
                if (cursor != null) {
                    // With no matching rows the list stays empty and is still cached. Later calls
                    // then return it without querying until addKeySetEntryList replaces it.
                    if (cursor.moveToFirst()) {
                        do {
                            final KeySetEntryBuilder entryBuilder = KeySetEntry.builder();
                            entryBuilder.setPkg(
                                    cursor.getString(cursor.getColumnIndex(
                                            "PACKAGE")));
                            entryBuilder.setValid(
                                    cursor.getInt(cursor.getColumnIndex(
                                            "IS_VALID")) > 0);
                            entryBuilder.setKeySetID(
                                    cursor.getString(cursor.getColumnIndex(
                                            "KEYSET_ID")));
                            entryBuilder.setKeyID(
                                    cursor.getString(cursor.getColumnIndex(
                                            "KEY_ID")));
                            entryBuilder.setValue(
                                    cursor.getString(cursor.getColumnIndex(
                                            "KEY_VALUE")));
                            entryBuilder.setStandardTTL(
                                    cursor.getLong(cursor.getColumnIndex(
                                            "STANDARD_TTL")));
                            entryBuilder.setErrorTTL(
                                    cursor.getLong(cursor.getColumnIndex(
                                            "ERROR_TTL")));
                            entryBuilder.setQueryTime(
                                    cursor.getLong(cursor.getColumnIndex(
                                            "QUERYTIME")));
                            entryBuilder.setClientVersion(
                                    cursor.getString(cursor.getColumnIndex(
                                            "CLIENT_VERSION")));
                            // build throws IllegalArgumentException if a row's KEYSET_ID is null;
                            // the exception leaves the loop and nothing is cached.
                            final KeySetEntry latestKeySetEntry = entryBuilder.build();
                            // Rows stored with IS_VALID 0 are skipped; for example, rows A (valid)
                            // and B (invalid) give the list [A].
                            if (latestKeySetEntry.isValid()) {
                                keySetEntryList.add(latestKeySetEntry);
                            }
                        } while (cursor.moveToNext());
                    }
                    // Caching happens only when a cursor was returned; with a null cursor the
                    // empty list is returned but not cached.
                    this.mInMemoryCache.put(pkg, keySetEntryList);
                }
            } finally {
                        // Runs even when reading a row or building an entry throws, releasing the
                        // cursor and the helper before the exception propagates.
                        if (cursor != null)
                            cursor.close();
                this.mOpenHelper.close();
            }
        }
        return keySetEntryList;
    }

    /**
     * Works like KeyDataCache.InMemoryCache: insertion order with the earliest key evicted once
     * more than mSize packages are present. The serialVersionUID is there because LinkedHashMap is
     * Serializable.
     */
    public static class InMemoryCache extends LinkedHashMap<String, List<KeySetEntry>> {
        private final int mSize;
        private static final long serialVersionUID = -8920319224870504974L;

        public InMemoryCache(final int size) {
            super(size + 1, 1f);
            this.mSize = size;
        }

        @Override
        protected boolean removeEldestEntry(final Map.Entry eldest) {
            return size() > this.mSize;
        }
    }

    /**
     * Entry in the KeySet Cache.
     * Maintains package name, KeySetID, key id and value along with TTL data
     */
    public static class KeySetEntry {

        private final String mPackage;
        private final boolean mIsValid;
        private final String mKeySetID;
        private final String mKeyID;
        private final String mValue;
        private final long mStandardTTL;
        private final long mErrorTTL;
        private final long mQueryTime;
        private final String mClientVersion;

        /**
         * Entries come only from KeySetEntryBuilder.build, which has already checked the package
         * and key set ID.
         */
        private KeySetEntry(final KeySetEntryBuilder builder) {
            mPackage = builder.mPackage;
            mIsValid = builder.mIsValid;
            mKeySetID = builder.mKeySetID;
            mKeyID = builder.mKeyID;
            mValue = builder.mValue;
            mStandardTTL = builder.mStandardTTL;
            mErrorTTL = builder.mErrorTTL;
            mQueryTime = builder.mQueryTime;
            mClientVersion = builder.mClientVersion;
        }

        /**
         * @return the name of the package.
         */
        public final String getPackage() {
            return mPackage;
        }

        /**
         * @return true if this entry is valid.
         */
        public boolean isValid() {
            return mIsValid;
        }

        /**
         * @return String representing the KeySetID
         */
        public final String getKeySetID() {
            return mKeySetID;
        }

        /**
         * @return standard TTL
         */
        public long getStandardTTL() {
            return mStandardTTL;
        }

        /**
         * @return error TTL
         */
        public long getErrorTTL() {
            return mErrorTTL;
        }

        /**
         * @return last queried time
         */
        public final long getQueryTime() {
            return mQueryTime;
        }

        /**
         * @return KeyID for the KeySetEntry
         */
        public final String getKeyID() {
            return mKeyID;
        }

        /**
         * @return Value of the Key
         */
        public final String getValue() {
            return mValue;
        }

        /**
         * @return MapControl client version.
         */
        public String getClientVersion() {
            return mClientVersion;
        }

        /**
         * Creates a builder pre-filled with the values of this Cache Entry.
         *
         * @return
         *            the pre-filled builder.
         */
        public KeySetEntryBuilder getCloneBuilder() {
            // The copy is the only way to derive a changed entry, since KeySetEntry has no
            // setters.
            KeySetEntryBuilder entryBuilder = builder();
            entryBuilder.setPkg(mPackage);
            entryBuilder.setValid(mIsValid);
            entryBuilder.setKeySetID(mKeySetID);
            entryBuilder.setKeyID(mKeyID);
            entryBuilder.setValue(mValue);
            entryBuilder.setStandardTTL(mStandardTTL);
            entryBuilder.setErrorTTL(mErrorTTL);
            entryBuilder.setQueryTime(mQueryTime);
            entryBuilder.setClientVersion(mClientVersion);
            return entryBuilder;
        }

        /**
         * Builder function that creates a builder class
         * for a KeySetEntry
         *
         * @return builder object
         */
        public static KeySetEntryBuilder builder() {
            return new KeySetEntryBuilder();
        }

        /**
         * Hashes every field that equals compares, using multiplier 31 and 0 for null strings. The
         * boolean adds 1231 for true and 1237 for false, the same values Boolean.hashCode uses,
         * and each long is folded by XORing its two halves.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mClientVersion == null) ? 0 : mClientVersion.hashCode());
            result = prime * result + (int) (mErrorTTL ^ (mErrorTTL >>> 32));
            result = prime * result + (mIsValid ? 1231 : 1237);
            result = prime * result + ((mKeyID == null) ? 0 : mKeyID.hashCode());
            result = prime * result + ((mKeySetID == null) ? 0 : mKeySetID.hashCode());
            result = prime * result + ((mPackage == null) ? 0 : mPackage.hashCode());
            result = prime * result + (int) (mQueryTime ^ (mQueryTime >>> 32));
            result = prime * result + (int) (mStandardTTL ^ (mStandardTTL >>> 32));
            return prime * result + ((mValue != null) ? mValue.hashCode() : 0);
        }

        /**
         * Compares every field, handling null strings, and requires the exact same class.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            KeySetEntry other = (KeySetEntry) obj;
            if (mClientVersion == null) {
                if (other.mClientVersion != null) {
                    return false;
                }
            } else if (!mClientVersion.equals(other.mClientVersion)) {
                return false;
            }
            if (mErrorTTL != other.mErrorTTL) {
                return false;
            }
            if (mIsValid != other.mIsValid) {
                return false;
            }
            if (mKeyID == null) {
                if (other.mKeyID != null) {
                    return false;
                }
            } else if (!mKeyID.equals(other.mKeyID)) {
                return false;
            }
            if (mKeySetID == null) {
                if (other.mKeySetID != null) {
                    return false;
                }
            } else if (!mKeySetID.equals(other.mKeySetID)) {
                return false;
            }
            if (mPackage == null) {
                if (other.mPackage != null) {
                    return false;
                }
            } else if (!mPackage.equals(other.mPackage)) {
                return false;
            }
            if (mQueryTime != other.mQueryTime) {
                return false;
            }
            if (mStandardTTL != other.mStandardTTL) {
                return false;
            }
            if (mValue == null) {
                if (other.mValue != null) {
                    return false;
                }
            } else if (!mValue.equals(other.mValue)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Setters return void, so calls cannot be chained; fields that are never set stay null, 0 or
     * false in the built entry.
     */
    public static class KeySetEntryBuilder {
        private String mPackage;
        private boolean mIsValid;
        private String mKeySetID;
        private String mKeyID;
        private String mValue;
        private long mStandardTTL;
        private long mErrorTTL;
        private long mQueryTime;
        private String mClientVersion;

        public final void setPkg(final String pkg) {
            this.mPackage = pkg;
        }

        public void setValid(final boolean isValid) {
            this.mIsValid = isValid;
        }

        public final void setKeySetID(final String keySetID) {
            this.mKeySetID = keySetID;
        }

        public final void setKeyID(final String keyID) {
            this.mKeyID = keyID;
        }
        public final void setValue(final String value) {
            this.mValue = value;
        }

        public void setStandardTTL(final long standardTTL) {
            this.mStandardTTL = standardTTL;
        }

        public void setErrorTTL(final long errorTTL) {
            this.mErrorTTL = errorTTL;
        }

        public final void setQueryTime(final long queryTime) {
            this.mQueryTime = queryTime;
        }

        public final void setClientVersion(final String clientVersion) {
            this.mClientVersion = clientVersion;
        }

        public KeySetEntry build() {
            // Both fields are required because the package keys the cache and the query, and
            // KEYSET_ID orders the loaded rows.
            if (mPackage == null || mKeySetID == null) {
                throw new IllegalArgumentException("Package or KeySetID not set");
            }
            return new KeySetEntry(this);
        }
    }
}
