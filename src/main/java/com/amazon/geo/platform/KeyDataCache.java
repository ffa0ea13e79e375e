/*
 * Caches one key record per package name, keeping recent records in a bounded in-memory map in
 * front of the "keydata" SQLite table. getEntry checks the map first and only on a miss queries
 * the table, turning a single matching row into an immutable Entry through EntryBuilder and
 * putting it in the map. addEntry writes the row first and then puts the same Entry in the map, so
 * both stores hold it. Each database call closes the helper in a finally block, so no connection
 * is held between calls. To change an Entry, copy it with getCloneBuilder, edit the builder and
 * build a new Entry.
 */
package com.amazon.geo.platform;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyDataCache extends GeoDeviceServiceSQLiteHelper {

    private Context mContext;
    private InMemoryCache mInMemoryCache;
    /**
     * Helper used for every read and write in this class; it is a separate instance from this
     * object's own helper superclass.
     */
    private GeoDeviceServiceSQLiteHelper mOpenHelper;

    /**
     * Counts packages, not bytes. When a package is evicted from memory its row stays in SQLite,
     * and the next getEntry for it reloads it.
     */
    public static final int MAX_INMEMORY_CACHE = 100;
    public static final String TAG = "KeyDataCache";

    public KeyDataCache(final Context context) {
        super(context);

        this.mContext = context;
        this.mOpenHelper = new GeoDeviceServiceSQLiteHelper(this.mContext);
        this.mInMemoryCache = new InMemoryCache(MAX_INMEMORY_CACHE);
    }

    /**
     * The two-argument LinkedHashMap constructor keeps insertion order, not access order. A get
     * therefore never refreshes a key's position, and putting an existing key again does not move
     * it. With size 100, putting a 101st distinct package evicts the first package inserted.
     */
    public static class InMemoryCache extends LinkedHashMap<String, Entry> {
        private final int mSize;

        public InMemoryCache(final int size) {
            // A put briefly leaves size + 1 entries before removeEldestEntry trims them. A
            // capacity of size + 1 with load factor 1.0 lets those entries fit without rehashing.
            super(size + 1, 1.0F);
            this.mSize = size;
        }

        @Override
        protected boolean removeEldestEntry(final Map.Entry eldest) {
            // LinkedHashMap calls this after each insertion; returning true makes it drop the
            // eldest entry, so the map never keeps more than mSize entries.
            return size() > this.mSize;
        }
    }

    /**
     * Entry in this KeyData Cache Maintains key data information for clients
     * requiring a key. See the getters for individual item descriptions of item
     * attributes and semantics.
     */
    public static class Entry {
        private final String pkg;
        private final boolean isValid;
        private final String key;
        private final String token;
        private final long standardTTL;
        private final long errorTTL;
        private final String provider;
        private final long queryTime;

        /**
         * Entries are created only through EntryBuilder.build, which requires pkg. The field
         * values are copied out, so later builder changes do not affect this entry.
         */
        private Entry(final EntryBuilder builder) {
            this.pkg = builder.pkg;
            this.isValid = builder.isValid;
            this.key = builder.key;
            this.token = builder.token;
            this.standardTTL = builder.standardTTL;
            this.errorTTL = builder.errorTTL;
            this.provider = builder.provider;
            this.queryTime = builder.queryTime;
        }

        /**
         * @return the package name for which this key is valid.
         */
        public final String getPkg() {
            return this.pkg;
        }

        /**
         * @return true if the key is valid.
         */
        public boolean isValid() {
            return this.isValid;
        }

        /**
         * @return the key data
         */
        public final String getKey() {
            return this.key;
        }

        /**
         * @return the token stored for this key.
         */
        public final String getToken() {
            return this.token;
        }

        /**
         * @return time-to-live of this key data
         */
        public long getStandardTTL() {
            return this.standardTTL;
        }

        /**
         * @return error time-to-live of this key data
         */
        public long getErrorTTL() {
            return this.errorTTL;
        }

        /**
         * @return name of the key provider.
         */
        public final String getProvider() {
            return this.provider;
        }

        /**
         * @return most recent time of query
         */
        public final long getQueryTime() {
            return this.queryTime;
        }

        /**
         * Combines key, pkg, provider, queryTime, token, standardTTL and errorTTL with multiplier
         * 31, and a null string adds 0. isValid is left out, which still agrees with equals
         * because equal entries share every hashed field. Each long is folded by XORing its high
         * and low halves; >>> binds tighter than ^, so a queryTime of 1 contributes 1 ^ 0 = 1.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + (this.key == null ? 0 : this.key.hashCode());
            result = prime * result
                    + (this.pkg == null ? 0 : this.pkg.hashCode());
            result = prime * result
                    + (this.provider == null ? 0 : this.provider.hashCode());
            result = prime * result
                    + (int) (this.queryTime ^ this.queryTime >>> 32);
            result = prime * result
                    + (this.token == null ? 0 : this.token.hashCode());
            result = prime * result
                    + (int) (this.standardTTL ^ this.standardTTL >>> 32);
            return prime * result
                    + (int) (this.errorTTL ^ this.errorTTL >>> 32);
        }

        /**
         * Compares every field, isValid included, handling null strings. It requires the exact
         * same class, so an instance of a subclass never equals an Entry.
         */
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
            final Entry other = (Entry) obj;
            if (this.key == null) {
                if (other.key != null) {
                    return false;
                }
            } else if (!this.key.equals(other.key)) {
                return false;
            }
            if (this.isValid != other.isValid) {
                return false;
            }
            if (this.pkg == null) {
                if (other.pkg != null) {
                    return false;
                }
            } else if (!this.pkg.equals(other.pkg)) {
                return false;
            }
            if (this.provider == null) {
                if (other.provider != null) {
                    return false;
                }
            } else if (!this.provider.equals(other.provider)) {
                return false;
            }
            if (this.queryTime != other.queryTime) {
                return false;
            }
            if (this.token == null) {
                if (other.token != null) {
                    return false;
                }
            } else if (!this.token.equals(other.token)) {
                return false;
            }
            if (this.errorTTL != other.errorTTL) {
                return false;
            }
            if (this.standardTTL != other.standardTTL) {
                return false;
            }
            return true;
        }

        /**
         * Creates a builder pre-filled with the values of this Cache Entry.
         *
         * @return
         *            the pre-filled builder.
         */
        public EntryBuilder getCloneBuilder() {
            // Because Entry has no setters, copying into a builder is the only way to derive a
            // modified entry, for example one with a new queryTime.
            final EntryBuilder builder = builder();
            builder.setPkg(this.pkg);
            builder.setValid(this.isValid);
            builder.setKey(this.key);
            builder.setToken(this.token);
            builder.setStandardTTL(this.standardTTL);
            builder.setErrorTTL(this.errorTTL);
            builder.setProvider(this.provider);
            builder.setQueryTime(this.queryTime);
            return builder;
        }

        /**
         * Builder function that creates a builder class for a cache entry
         *
         * @return builder object
         */
        public static EntryBuilder builder() {
            return new EntryBuilder();
        }
    }

    /**
     * Setters return void, so each call is a separate statement. Fields that are never set stay
     * null, 0 or false in the built Entry.
     */
    public static class EntryBuilder {
        private long errorTTL;
        private String key;
        private String pkg;
        private String provider;
        private long queryTime;
        private long standardTTL;
        private String token;
        private boolean isValid;

        public final void setPkg(final String pkg) {
            this.pkg = pkg;
        }

        public void setValid(final boolean isValid) {
            this.isValid = isValid;
        }

        public final void setKey(final String key) {
            this.key = key;
        }

        public final void setToken(final String token) {
            this.token = token;
        }

        public void setStandardTTL(final long standardTTL) {
            this.standardTTL = standardTTL;
        }

        public void setErrorTTL(final long errorTTL) {
            this.errorTTL = errorTTL;
        }

        public final void setProvider(final String provider) {
            this.provider = provider;
        }

        public final void setQueryTime(final long queryTime) {
            this.queryTime = queryTime;
        }

        public Entry build() {
            // pkg is the only required field because it is the key in both the in-memory map and
            // the PACKAGE column.
            if (this.pkg == null) {
                throw new IllegalArgumentException("pkg not set");
            }
            return new Entry(this);
        }
    }

    /**
     * Gets the cached entry corresponding to pkg
     *
     * @param pkg
     *            package name of the caller
     * @return Entry if the cache contained exactly one entry for pkg. null otherwise.
     */
    public Entry getEntry(final String pkg) {
        Entry entry = null;
        Cursor cursor = null;
        // A null pkg skips both lookups and returns null.
        if (pkg != null) {
            // A map hit returns without touching the database, so a row changed by other code
            // after caching is not seen here.
            entry = this.mInMemoryCache.get(pkg);
            if (entry == null) {
                final String[] selectionArgs = { pkg };
                try {
                    final SQLiteDatabase database = this.mOpenHelper
                            .getReadableDatabase();
                    cursor = database.query(
                            "keydata",
                            null,
                            "PACKAGE = ?", selectionArgs, null,
                            null, null);
                    // moveToFirst is false for no rows and isLast is false when more rows follow.
                    // Zero rows or two or more rows therefore both return null, and nothing is
                    // cached.
                    if (cursor.moveToFirst() && cursor.isLast()) {
                        EntryBuilder entryBuilder = Entry.builder();
                        entryBuilder.setPkg(
                                cursor.getString(cursor.getColumnIndex(
                                        "PACKAGE")));
                        // Any positive IS_VALID counts as true; addEntry stores the boolean as 1
                        // or 0.
                        entryBuilder.setValid(
                                cursor.getInt(cursor.getColumnIndex(
                                        "IS_VALID")) > 0);
                        entryBuilder.setKey(
                                cursor.getString(cursor.getColumnIndex(
                                        "KEY")));
                        entryBuilder.setToken(
                                cursor.getString(cursor.getColumnIndex(
                                        "TOKEN")));
                        entryBuilder.setStandardTTL(
                                cursor.getLong(cursor.getColumnIndex(
                                        "STANDARD_TTL")));
                        entryBuilder.setErrorTTL(
                                cursor.getLong(cursor.getColumnIndex(
                                        "ERROR_TTL")));
                        entryBuilder.setProvider(
                                cursor.getString(cursor.getColumnIndex(
                                        "PROVIDER")));
                        entryBuilder.setQueryTime(
                                cursor.getLong(cursor.getColumnIndex(
                                        "QUERYTIME")));
                        entry = entryBuilder.build();
                        // The key equals pkg, because the row matched PACKAGE = ?.
                        this.mInMemoryCache.put(entry.getPkg(), entry);
                    }
                } finally {
                    // This runs even when a column read or build throws, and the exception still
                    // propagates to the caller.
                    if (cursor != null)
                        cursor.close();
                    this.mOpenHelper.close();
                }
            }
        }
        return entry;
    }

    /*
     * Adds an entry to the cache.
     */
    public void addEntry(final Entry entry) {
        // A null entry throws NullPointerException here, before any database work.
        final ContentValues values = new ContentValues();
        values.put("PACKAGE", entry.pkg);
        values.put("IS_VALID", entry.isValid);
        values.put("KEY", entry.key);
        values.put("TOKEN", entry.token);
        values.put("STANDARD_TTL", entry.standardTTL);
        values.put("ERROR_TTL", entry.errorTTL);
        values.put("PROVIDER", entry.provider);
        values.put("QUERYTIME", entry.queryTime);
        try {
            final SQLiteDatabase database = this.mOpenHelper.getWritableDatabase();
            // CONFLICT_REPLACE deletes any existing row that would break a uniqueness constraint
            // of the table and then inserts this one, so re-adding a package does not fail on a
            // constraint.
            database.insertWithOnConflict(
                    "keydata", null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            this.mOpenHelper.close();
        }
        // This runs only after the database step returns; if opening the database throws, the map
        // is left unchanged.
        this.mInMemoryCache.put(entry.getPkg(), entry);
    }
}
