/*
 * Opens the SQLite file db_lugat at version 2 for the provider and holds the table and column
 * names both sides use. On a new file it creates the resources, languages, definitions, terms and
 * settings tables, each keyed by an integer _id. When the stored version is lower, it logs both
 * version numbers and runs the same create statements.
 */
package com.brivonia.lugat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LugatDataBase extends SQLiteOpenHelper {
    public static final String LOG_TAG = "Lugat";

    public static final String TABLE_RESOURCES = "resources";
    public static final String TABLE_LANGUAGES = "languages";
    public static final String TABLE_DEFINITIONS = "definitions";
    public static final String TABLE_TERMS = "terms";
    public static final String TABLE_SETTINGS = "settings";
    /**
     * Column the provider uses to address single rows and as its default sort order. Every table
     * declares it as its primary key.
     */
    public static final String UID = "_id";
    public static final String FIELD_LANGUAGE_ID = "language_id";
    public static final String FIELD_RESOURCE_ID = "resource_id";
    public static final String FIELD_VALUE = "value";
    public static final String FIELD_REMEMBER = "remember";
    public static final String FIELD_ADDED_ON = "added_on";
    public static final String FIELD_LAST_UPDATE = "last_update";
    public static final String FIELD_PARAM = "param";
    /**
     * Holds the same column name as FIELD_RESOURCE_ID, so the languages table's locale column is
     * created as resource_id.
     */
    public static final String FIELD_LOCALE = "resource_id";

    /**
     * Raising this makes the next open of an existing database call onUpgrade with the stored and
     * new numbers.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "db_lugat";

    /**
     * added_on is filled with SQLite's current UTC time, as YYYY-MM-DD HH:MM:SS, when an insert
     * omits it. last_update has no default and stays null unless set.
     */
    public static final String SQL_CREATE_RESOURCES = "CREATE TABLE " + TABLE_RESOURCES + " ("
            + UID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + FIELD_ADDED_ON + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
            + FIELD_LAST_UPDATE + " DATETIME);";

    public static final String SQL_CREATE_LANGUAGES = "CREATE TABLE " + TABLE_LANGUAGES + " ("
            + UID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + FIELD_LOCALE + " VARCHAR(255),"
            + FIELD_VALUE + " VARCHAR(255));";

    public static final String SQL_CREATE_DEFINITIONS = "CREATE TABLE " + TABLE_DEFINITIONS + " ("
            + UID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + FIELD_RESOURCE_ID + " VARCHAR(255),"
            + FIELD_LANGUAGE_ID + " VARCHAR(255),"
            + FIELD_VALUE + " VARCHAR(255));";

    /**
     * Unlike the other tables, terms declares _id without AUTOINCREMENT. After its highest row is
     * deleted, SQLite may give that id to the next insert.
     */
    public static final String SQL_CREATE_TERMS = "CREATE TABLE " + TABLE_TERMS + " ("
            + UID + " INTEGER PRIMARY KEY,"
            + FIELD_RESOURCE_ID + " VARCHAR(255),"
            + FIELD_LANGUAGE_ID + " VARCHAR(255),"
            + FIELD_VALUE + " VARCHAR(255));";

    public static final String SQL_CREATE_SETTINGS = "CREATE TABLE " + TABLE_SETTINGS + " ("
            + UID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + FIELD_PARAM + " VARCHAR(255),"
            + FIELD_VALUE + " VARCHAR(255));";

    private static final String SQL_DELETE_RESOURCES =
            "DROP TABLE IF EXISTS " + TABLE_RESOURCES;

    private static final String SQL_DELETE_LANGUAGES =
            "DROP TABLE IF EXISTS " + TABLE_LANGUAGES;

    private static final String SQL_DELETE_DEFINITIONS =
            "DROP TABLE IF EXISTS " + TABLE_DEFINITIONS;

    private static final String SQL_DELETE_TERMS =
            "DROP TABLE IF EXISTS " + TABLE_TERMS;

    public static final String SETTING_PARAM_DOWNLOAD = "download";

    public LugatDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only for a new database file and runs it inside its own
     * transaction. The five statements run in order, so a failure leaves none of them applied.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_RESOURCES);
        db.execSQL(SQL_CREATE_LANGUAGES);
        db.execSQL(SQL_CREATE_DEFINITIONS);
        db.execSQL(SQL_CREATE_TERMS);
        db.execSQL(SQL_CREATE_SETTINGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(LOG_TAG, "Update db from old version " + oldVersion + " to new version " + newVersion);

        // Has no per-version steps: whatever the gap between the two numbers, it hands over to
        // onCreate.
        onCreate(db);
    }
}
