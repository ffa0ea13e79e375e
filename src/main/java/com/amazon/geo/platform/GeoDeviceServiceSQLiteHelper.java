/*
 * Defines the SQLite schema of the "geoservice" database, which holds cached key data and key sets
 * per package. SQLiteOpenHelper opens the database lazily and calls onCreate on first use or
 * onUpgrade when the stored version is below DATABASE_VERSION. An upgrade drops both tables and
 * builds them again, so no cached rows survive a version change.
 */
package com.amazon.geo.platform;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GeoDeviceServiceSQLiteHelper extends SQLiteOpenHelper {

	public static final String TAG = "GeoDeviceServiceSQLiteHelper";
	// If the database schema changes, increment the database version.
	public static final int DATABASE_VERSION = 3;

	/**
	 * File name of the database in the app's private storage, passed to SQLiteOpenHelper by the
	 * constructor.
	 */
	public static final String DATABASE_NAME = "geoservice";

	// private cached queries
	private static final String KEYDATA_TABLE_DROP = String
			.format("DROP TABLE IF EXISTS %s", GeoDeviceServiceSQLiteHelper.KEYDATA_TABLE_NAME);
	/**
	 * Both drop statements refer to table names that are declared further down. This compiles and
	 * yields the right text because those names are compile-time constants, so their values are
	 * inlined before any static initializer runs.
	 */
	private static final String KEYSET_TABLE_DROP = String
			.format("DROP TABLE IF EXISTS %s", GeoDeviceServiceSQLiteHelper.KEYSET_TABLE_NAME);

	// SQLite table definition for keyset and Keydata
	/**
	 * Keydata table has one entry per ISV.
	 */
	public static final String KEYDATA_TABLE_NAME = "keydata";

	/**
	 * Shared by both tables: every row in either table is tied to the package it was cached for.
	 */
	public static final String PACKAGE_COL = "PACKAGE";
	/**
	 * SQLite has no boolean type, so validity is kept as an INTEGER.
	 */
	public static final String IS_VALID_COL = "IS_VALID";
	public static final String KEYDATA_KEY_COL = "KEY";
	public static final String KEYDATA_TOKEN_COL = "TOKEN";
	public static final String STANDARD_TTL_COL = "STANDARD_TTL";
	public static final String ERROR_TTL_COL = "ERROR_TTL";
	public static final String KEYDATA_PROVIDER_COL = "PROVIDER";
	public static final String QUERYTIME_COL = "QUERYTIME";

	/**
	 * PACKAGE is the primary key, so a package can have at most one keydata row; writing a second
	 * row for the same package fails unless it replaces the first.
	 */
	private static final String KEYDATA_TABLE_CREATE = "CREATE TABLE " + KEYDATA_TABLE_NAME
			+ " (  "
			+ PACKAGE_COL + " TEXT PRIMARY KEY NOT NULL,                                           "
			+ IS_VALID_COL + " INTEGER,                                                            "
			+ KEYDATA_KEY_COL + " TEXT,                                                            "
			+ KEYDATA_TOKEN_COL + " TEXT,                                                          "
			+ STANDARD_TTL_COL + " INTEGER,                                                        "
			+ ERROR_TTL_COL + " INTEGER,                                                           "
			+ KEYDATA_PROVIDER_COL + " TEXT,                                                       "
			+ QUERYTIME_COL + " INTEGER)";

	/**
	 * Keyset table has one entry per ISV, keyset id and keyset key id, each keyset may have more
	 * than one key id.
	 */
	public static final String KEYSET_TABLE_NAME = "keyset";

	public static final String KEYSET_ID_COL = "KEYSET_ID";
	public static final String KEYSET_KEY_ID_COL = "KEY_ID";
	public static final String KEYSET_KEY_VALUE_COL = "KEY_VALUE";
	public static final String KEYSET_CLIENT_VERSION = "CLIENT_VERSION";

	/**
	 * The composite primary key lets one package hold many key sets, one set hold many key ids,
	 * and the same set be stored once for each client version.
	 */
	private static final String KEYSET_TABLE_CREATE = "CREATE TABLE " + KEYSET_TABLE_NAME + " ("
			+ "    "
			+ PACKAGE_COL + " TEXT NOT NULL,                                                       "
			+ IS_VALID_COL + " INTEGER,                                                            "
			+ KEYSET_ID_COL + " TEXT NOT NULL,                                                     "
			+ KEYSET_KEY_ID_COL + " TEXT,                                                 "
			+ KEYSET_KEY_VALUE_COL + " TEXT,                                                       "
			+ STANDARD_TTL_COL + " INTEGER,                                                        "
			+ ERROR_TTL_COL + " INTEGER,                                                           "
			+ QUERYTIME_COL + " INTEGER,                                                           "
			+ KEYSET_CLIENT_VERSION + " TEXT NOT NULL,                                             "
			+ "                                                                                    "
			+ "                                                                                    "
			+ "                                                                "
			+ "                 PRIMARY KEY (" + PACKAGE_COL + ", " + KEYSET_ID_COL + ", "
			+ KEYSET_KEY_ID_COL + ", "
			+ KEYSET_CLIENT_VERSION + ")" + ")";

	/**
	 * Passes a null cursor factory, so queries return the default cursor type.
	 */
	public GeoDeviceServiceSQLiteHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void
			onCreate(final SQLiteDatabase db) {
		// Runs only when the database file does not exist yet. Both tables are created inside the
		// helper's creation transaction.
		db.execSQL(KEYDATA_TABLE_CREATE);
		db.execSQL(KEYSET_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		/*
		* No real upgrade path here, just wipe the DB and start over.
		*/
		Log.i(TAG, "Upgraded from " + oldVersion + " to " + newVersion + ", dropping DB");

		// IF EXISTS keeps these drops from failing when an older schema lacks one of the tables.
		db.execSQL(KEYDATA_TABLE_DROP);
		db.execSQL(KEYSET_TABLE_DROP);

		// Rebuilds with the current definitions, so after any upgrade the schema matches a fresh
		// install.
		db.execSQL(KEYDATA_TABLE_CREATE);
		db.execSQL(KEYSET_TABLE_CREATE);
	}
}
