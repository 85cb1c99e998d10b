package com.fenvito.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the system contacts provider (authority com.android.contacts), which Robolectric
 * lacks: an in-memory SQLite table of Data rows that tests insert through Data.CONTENT_URI. It
 * answers Data queries with the caller's projection, selection and sort order, and gives a
 * contact's _id through content://com.android.contacts/contacts/ID.
 */
public class ContactsProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1, data2, data3)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("contacts".equals(uri.getPathSegments().get(0))) {
            return db.query("(SELECT DISTINCT contact_id AS _id FROM data)", projection, "_id = ?",
                    new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
        }
        return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("data", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the contacts stand-in only inserts and queries");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the contacts stand-in only inserts and queries");
    }
}
