/*
 * Wraps the Android Cursor that SQLiteDatabase.query returns. A new cursor stands before its first
 * row, so callers loop on next() until it returns false, read values in between, then call
 * dispose().
 */
package biz.welrivik.sqlite;

import android.database.Cursor;

/**
 * Replacement for the native android_sqlite library's cursor, which can't be had: it hands on to
 * an Android Cursor. The value getters read the current row, and throw SQLiteNoRowException where
 * the cursor stands on none.
 */
public class SQLiteCursor {

	private final Cursor cursor;

	SQLiteCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	public boolean next() {
		return cursor.moveToNext();
	}

	public int intValue(String column) throws SQLiteNoRowException {
		checkRow();
		return cursor.getInt(cursor.getColumnIndexOrThrow(column));
	}

	public String stringValue(String column) throws SQLiteNoRowException {
		checkRow();
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	public int count() {
		return cursor.getCount();
	}

	public void dispose() {
		cursor.close();
	}

	private void checkRow() throws SQLiteNoRowException {
		// Before-first covers a cursor that was never moved or an empty result; after-last covers
		// next() having returned false.
		if (cursor.isBeforeFirst() || cursor.isAfterLast())
			throw new SQLiteNoRowException();
	}
}
