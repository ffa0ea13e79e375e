/*
 * Stand-in for the sign-in SDK: the content provider through which other apps ask about the
 * device's account. Any query answers one row with the columns account_id, cor and pfm,
 * taken from the stand-in's account (MAPAccountManager) and its attributes (CustomerAttributeStore);
 * all three are null while no account is registered. The projection, selection and sort order are
 * ignored. The provider is read-only.
 */
package com.amazon.identity.auth.device.api;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class MAPInformationProvider extends ContentProvider {
    public static final String COLUMN_ACCOUNT_ID = "account_id";
    public static final String COLUMN_COR = "cor";
    public static final String COLUMN_PFM = "pfm";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(new String[] { COLUMN_ACCOUNT_ID, COLUMN_COR, COLUMN_PFM });
        final String account = MAPAccountManager.getRegisteredAccount();
        if (account == null) {
            cursor.addRow(new Object[] { null, null, null });
        } else {
            cursor.addRow(new Object[] { account, CustomerAttributeStore.peekAttribute("COR"),
                    CustomerAttributeStore.peekAttribute("PFM") });
        }
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("MAPInformationProvider is read-only");
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("MAPInformationProvider is read-only");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        throw new UnsupportedOperationException("MAPInformationProvider is read-only");
    }
}
