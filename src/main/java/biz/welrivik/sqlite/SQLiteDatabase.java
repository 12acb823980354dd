/*
 * Opens the file once in the constructor and runs each query as raw SQL with no bound arguments,
 * so any values must already sit in the SQL text. Each result comes back wrapped in a
 * SQLiteCursor, and close() closes the Android database.
 */
package biz.welrivik.sqlite;

import android.database.sqlite.SQLiteException;

/**
 * Replacement for the native android_sqlite library's database, which can't be had: it hands on
 * to Android's own SQLite (android.database.sqlite), opening the file read-only.
 */
public class SQLiteDatabase {

	private final android.database.sqlite.SQLiteDatabase db;

	public SQLiteDatabase(String path) throws SQLiteException {
		db = android.database.sqlite.SQLiteDatabase.openDatabase(path, null,
				android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
	}

	public SQLiteCursor query(String sql) throws SQLiteException {
		return new SQLiteCursor(db.rawQuery(sql, null));
	}

	public void close() {
		db.close();
	}
}
