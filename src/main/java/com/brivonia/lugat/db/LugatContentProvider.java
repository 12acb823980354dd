/*
 * Routes content URIs to five SQLite tables kept in one writable database, which onCreate opens
 * before any other call. Each operation matches the URI against the shared static UriMatcher and
 * picks a table by match code. For item URIs it also narrows the selection to the row whose _id is
 * the last path segment. After writing, delete, insert and update notify the content resolver on
 * the URI they handled. Query registers its cursor on the requested URI, so open cursors hear of
 * later changes. Table and column names come from LugatDataBase, which also creates the schema.
 */
package com.brivonia.lugat.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Exposes five tables under one authority. Collection URIs serve query and insert, and "/#" item
 * URIs serve update and delete. The terms, definitions, resources and settings collection URIs
 * serve update or delete too, as their callers use them, with the selection applied to the whole
 * table. Any other URI throws SQLException, including an item URI on query or insert.
 */
public class LugatContentProvider extends ContentProvider {

    /**
     * Every pattern the matcher accepts and every item URI that insert returns is built under this
     * one authority.
     */
    private static final String AUTHORITY = "com.brivonia.lugat";

    /**
     * Base collection URIs, used only by insert to build the URI it returns. For example, terms
     * row 12 comes back as TERMS_URI with /12 appended.
     */
    private static final Uri TERMS_URI =
            Uri.parse("content://" + AUTHORITY + "/" + LugatDataBase.TABLE_TERMS);

    private static final Uri DEFINITIONS_URI =
            Uri.parse("content://" + AUTHORITY + "/" + LugatDataBase.TABLE_DEFINITIONS);

    private static final Uri LANGUAGES_URI =
            Uri.parse("content://" + AUTHORITY + "/" + LugatDataBase.TABLE_LANGUAGES);

    private static final Uri RESOURCES_URI =
            Uri.parse("content://" + AUTHORITY + "/" + LugatDataBase.TABLE_RESOURCES);

    private static final Uri SETTINGS_URI =
            Uri.parse("content://" + AUTHORITY + "/" + LugatDataBase.TABLE_SETTINGS);

    /**
     * Each odd code is a table's collection URI, and the next even code is the item URI of the
     * same table. The values only need to be distinct, because each switch compares them one by
     * one.
     */
    static final int URI_TERM = 1;
    static final int URI_TERM_ID = 2;
    static final int URI_DEFINITION  = 3;
    static final int URI_DEFINITION_ID  = 4;
    static final int URI_LANGUAGE = 5;
    static final int URI_LANGUAGE_ID  = 6;
    static final int URI_RESOURCE = 7;
    static final int URI_RESOURCE_ID  = 8;
    static final int URI_SETTING = 9;
    static final int URI_SETTING_ID  = 10;

    /**
     * With NO_MATCH as the root code, match returns -1 for any URI not registered below, and that
     * reaches each method's default branch, which throws.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The "#" pattern only matches a numeric segment, so terms/abc fails to match and never
        // reaches the code that splices the id into SQL text.
        uriMatcher.addURI(AUTHORITY, LugatDataBase.TABLE_TERMS, URI_TERM);
        uriMatcher.addURI(AUTHORITY, LugatDataBase.TABLE_TERMS + "/#", URI_TERM_ID);
        uriMatcher.addURI(AUTHORITY, LugatDataBase.TABLE_DEFINITIONS, URI_DEFINITION);
        uriMatcher.addURI(AUTHORITY, LugatDataBase.TABLE_DEFINITIONS + "/#", URI_DEFINITION_ID);
        uriMatcher.addURI(AUTHORITY, LugatDataBase.TABLE_LANGUAGES, URI_LANGUAGE);
        uriMatcher.addURI(AUTHORITY, LugatDataBase.TABLE_LANGUAGES + "/#", URI_LANGUAGE_ID);
        uriMatcher.addURI(AUTHORITY, LugatDataBase.TABLE_RESOURCES, URI_RESOURCE);
        uriMatcher.addURI(AUTHORITY, LugatDataBase.TABLE_RESOURCES + "/#", URI_RESOURCE_ID);
        uriMatcher.addURI(AUTHORITY, LugatDataBase.TABLE_SETTINGS, URI_SETTING);
        uriMatcher.addURI(AUTHORITY, LugatDataBase.TABLE_SETTINGS + "/#", URI_SETTING_ID);
    }

    /**
     * Set once in onCreate and used by every operation without reopening.
     */
    private SQLiteDatabase db;

    /**
     * Deletes through a single-row URI, or the terms, definitions or resources collection URI with
     * the caller's selection alone. On a single-row URI the caller's selection is bracketed and ANDed
     * with the id, so it can only narrow the match. For example, terms/7 with "value = ?" becomes
     * "(value = ?) AND _id = 7". selectionArgs pass through unchanged because the id adds no
     * placeholder. Returns the number of rows removed, which is 0 when nothing matched.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int cnt = 0;
        // The languages and settings collection URIs have no case here, so they fall to default
        // and throw like unknown URIs.
        switch (uriMatcher.match(uri)) {
            case URI_TERM:
                // A null selection on a collection URI deletes every row of that table.
                cnt = db.delete(LugatDataBase.TABLE_TERMS, selection, selectionArgs);
                // Notifies on the collection URI itself, which cursors that query registered on
                // this URI will hear.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_DEFINITION:
                cnt = db.delete(LugatDataBase.TABLE_DEFINITIONS, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_RESOURCE:
                cnt = db.delete(LugatDataBase.TABLE_RESOURCES, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_TERM_ID:
                // The "#" match guarantees a numeric id, so it goes straight into the WHERE text.
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = LugatDataBase.UID + " = " + id;
                } else {
                    // The parentheses keep an OR in the caller's selection from escaping the id
                    // test. "a OR b" becomes "(a OR b) AND _id = 7"; without them, SQLite would
                    // read a OR (b AND _id = 7) and could delete rows other than 7.
                    selection = "(" + selection + ") AND " + LugatDataBase.UID + " = " + id;
                }

                cnt = db.delete(LugatDataBase.TABLE_TERMS, selection, selectionArgs);
                // Notifies on the item URI. A cursor registered on the collection URI still hears
                // it, because item URIs are descendants of that URI.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_DEFINITION_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = LugatDataBase.UID + " = " + id;
                } else {
                    selection = "(" + selection + ") AND " + LugatDataBase.UID + " = " + id;
                }

                cnt = db.delete(LugatDataBase.TABLE_DEFINITIONS, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_LANGUAGE_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = LugatDataBase.UID + " = " + id;
                } else {
                    selection = "(" + selection + ") AND " + LugatDataBase.UID + " = " + id;
                }

                cnt = db.delete(LugatDataBase.TABLE_LANGUAGES, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_RESOURCE_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = LugatDataBase.UID + " = " + id;
                } else {
                    selection = "(" + selection + ") AND " + LugatDataBase.UID + " = " + id;
                }

                cnt = db.delete(LugatDataBase.TABLE_RESOURCES, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_SETTING_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = LugatDataBase.UID + " = " + id;
                } else {
                    selection = "(" + selection + ") AND " + LugatDataBase.UID + " = " + id;
                }

                cnt = db.delete(LugatDataBase.TABLE_SETTINGS, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new SQLException("Failed to insert row into " + uri);
        }

        return cnt;
    }

    /**
     * Returns null for every URI, including those the matcher accepts, so callers get no MIME type
     * from this provider.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Accepts only the five collection URIs; an item URI falls to default and throws. Returns the
     * new row's item URI, or null when the row was not written.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowID;
        Uri resultUri = null;
        // The match ignores any query part of the URI, so only the path decides the table.
        switch (uriMatcher.match(uri)) {
            case URI_TERM:
                rowID = db.insert(LugatDataBase.TABLE_TERMS, "", values);
                // SQLiteDatabase.insert returns -1 on failure, so this check leaves resultUri null
                // and skips the notification in that case.
                if (rowID > 0) {
                    // The result is built from the base constant, not the incoming URI, so its
                    // form depends only on the table and the new row id.
                    resultUri = ContentUris.withAppendedId(TERMS_URI, rowID);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                }
                break;
            case URI_DEFINITION:
                rowID = db.insert(LugatDataBase.TABLE_DEFINITIONS, "", values);
                if (rowID > 0) {
                    resultUri = ContentUris.withAppendedId(DEFINITIONS_URI, rowID);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                }
                break;
            case URI_LANGUAGE:
                rowID = db.insert(LugatDataBase.TABLE_LANGUAGES, "", values);
                if (rowID > 0) {
                    resultUri = ContentUris.withAppendedId(LANGUAGES_URI, rowID);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                }
                break;
            case URI_RESOURCE:
                rowID = db.insert(LugatDataBase.TABLE_RESOURCES, "", values);
                if (rowID > 0) {
                    resultUri = ContentUris.withAppendedId(RESOURCES_URI, rowID);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                }
                break;
            case URI_SETTING:
                rowID = db.insert(LugatDataBase.TABLE_SETTINGS, "", values);
                if (rowID > 0) {
                    resultUri = ContentUris.withAppendedId(SETTINGS_URI, rowID);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                }
                break;
            default:
                throw new SQLException("Failed to insert row into " + uri);
        }

        return resultUri;
    }

    /**
     * Android calls this on the main thread when the provider starts, before query, insert, update
     * or delete.
     */
    @Override
    public boolean onCreate() {
        Log.i(LugatDataBase.LOG_TAG, "call getWritableDatabase()");
        // The helper is only a local. getWritableDatabase runs its onCreate on a new file, or its
        // onUpgrade when the stored version is older, before returning the handle kept in db.
        LugatDataBase dbHelper = new LugatDataBase(getContext());
        db = dbHelper.getWritableDatabase();

        // Returning false tells the system the provider failed to start.
        return db != null;
    }

    /**
     * Handles only the five collection URIs; item URIs throw here, so a single row is fetched with
     * a selection on _id.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String orderBy;
        // With no order from the caller, rows come back by ascending _id. For example, both null
        // and "" become ORDER BY _id.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = LugatDataBase.UID;
        } else {
            orderBy = sortOrder;
        }

        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case URI_TERM:
                cursor = db.query(LugatDataBase.TABLE_TERMS, projection, selection, selectionArgs, null, null, orderBy);
                // The cursor is registered for this URI and its descendants. Inserts, updates and
                // deletes that notify on this table's item URIs therefore also reach it.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case URI_DEFINITION:
                cursor = db.query(LugatDataBase.TABLE_DEFINITIONS, projection, selection, selectionArgs, null, null, orderBy);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case URI_LANGUAGE:
                cursor = db.query(LugatDataBase.TABLE_LANGUAGES, projection, selection, selectionArgs, null, null, orderBy);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case URI_RESOURCE:
                cursor = db.query(LugatDataBase.TABLE_RESOURCES, projection, selection, selectionArgs, null, null, orderBy);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case URI_SETTING:
                cursor = db.query(LugatDataBase.TABLE_SETTINGS, projection, selection, selectionArgs, null, null, orderBy);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            default:
                throw new SQLException("Failed to insert row into " + uri);

        }
        return cursor;
    }

    /**
     * Mirrors delete. On the terms or settings collection URI the values are written to the rows of
     * the caller's selection; on an item URI at most to the row named by the id, further limited by
     * any caller selection. Returns the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int cnt = 0;
        // Only terms and settings take collection-URI updates. The definitions, languages and
        // resources collection URIs fall to default and throw.
        switch (uriMatcher.match(uri)) {
            case URI_TERM:
                // Every row the selection matches gets the given values, and a null selection
                // updates the whole table.
                cnt = db.update(LugatDataBase.TABLE_TERMS, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_SETTING:
                cnt = db.update(LugatDataBase.TABLE_SETTINGS, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_TERM_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = LugatDataBase.UID + " = " + id;
                } else {
                    selection = "(" + selection + ") AND " + LugatDataBase.UID + " = " + id;
                }

                // The ContentValues keys must be column names of the target table, or SQLite
                // throws instead of returning a count.
                cnt = db.update(LugatDataBase.TABLE_TERMS, values, selection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_DEFINITION_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = LugatDataBase.UID + " = " + id;
                } else {
                    selection = "(" + selection + ") AND " + LugatDataBase.UID + " = " + id;
                }

                cnt = db.update(LugatDataBase.TABLE_DEFINITIONS, values, selection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_LANGUAGE_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = LugatDataBase.UID + " = " + id;
                } else {
                    selection = "(" + selection + ") AND " + LugatDataBase.UID + " = " + id;
                }

                cnt = db.update(LugatDataBase.TABLE_LANGUAGES, values, selection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_RESOURCE_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = LugatDataBase.UID + " = " + id;
                } else {
                    selection = "(" + selection + ") AND " + LugatDataBase.UID + " = " + id;
                }

                cnt = db.update(LugatDataBase.TABLE_RESOURCES, values, selection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case URI_SETTING_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = LugatDataBase.UID + " = " + id;
                } else {
                    selection = "(" + selection + ") AND " + LugatDataBase.UID + " = " + id;
                }

                cnt = db.update(LugatDataBase.TABLE_SETTINGS, values, selection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new SQLException("Failed to insert row into " + uri);

        }
        return cnt;
    }
}
