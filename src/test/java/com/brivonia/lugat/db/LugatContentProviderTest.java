/*
 * Exercises the app's content provider through the application's ContentResolver in Robolectric,
 * starting from the empty database the provider creates itself. The tests insert rows and read
 * them back with column, check the counts that update and delete return, and check which pairs of
 * table and operation the provider refuses. column is public and static so other tests can read
 * tables the same way.
 */
package com.brivonia.lugat.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LugatContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static Uri uri(String path) {
        return Uri.parse("content://com.brivonia.lugat/" + path);
    }

    /**
     * Takes alternating keys and values and stores them all as strings; an odd count makes pairs[i
     * + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(String... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            cv.put(pairs[i], pairs[i + 1]);
        return cv;
    }

    // The column's values of the rows that the selection picks, each followed by ';'
    public static String column(String table, String column, String selection) {
        // Only the named column is asked for, so getString(0) reads it; every value ends with ';',
        // so an empty table gives "".
        Cursor cr = RuntimeEnvironment.getApplication().getContentResolver().query(uri(table),
                new String[] { column }, selection, null, null);
        StringBuilder all = new StringBuilder();
        while (cr.moveToNext())
            all.append(cr.getString(0)).append(';');
        cr.close();
        return all.toString();
    }

    private static String values(String table) {
        return column(table, "value", null);
    }

    @Test
    public void collectionUrisServeQueryInsertUpdateAndDelete() {
        // A database that the provider creates itself has every table
        assertEquals(uri("resources/7"), resolver.insert(uri("resources"), values("_id", "7", "added_on", "2014-01-01")));
        resolver.insert(uri("languages"), values("value", "English"));
        resolver.insert(uri("definitions"), values("resource_id", "7", "language_id", "4", "value", "A word."));
        resolver.insert(uri("settings"), values("param", "download", "value", "0"));
        resolver.insert(uri("terms"), values("resource_id", "7", "language_id", "1", "value", "Слово"));
        resolver.insert(uri("terms"), values("resource_id", "7", "language_id", "4", "value", "Word"));
        assertEquals("English;", values("languages"));
        assertEquals("A word.;", values("definitions"));

        assertEquals(1, resolver.update(uri("terms"), values("value", "Term"), "resource_id = ? AND language_id = ?", new String[] { "7", "4" }));
        assertEquals("Слово;Term;", values("terms"));
        assertEquals(1, resolver.update(uri("settings"), values("value", "1"), "param=?", new String[] { "download" }));
        assertEquals("1;", values("settings"));

        assertEquals(1, resolver.delete(uri("resources"), "_id = ?", new String[] { "7" }));
        // Deleting the resource left its two terms in place, so this URI does not remove them
        // along with it.
        assertEquals(2, resolver.delete(uri("terms"), "resource_id = ?", new String[] { "7" }));
        assertEquals("", values("terms"));
        assertEquals(0, resolver.query(uri("resources"), null, null, null, null).getCount());
    }

    @Test
    public void itemUriLimitsACallerSelectionWithOrToItsRow() {
        resolver.insert(uri("terms"), values("_id", "1", "resource_id", "7", "language_id", "1", "value", "Слово"));
        resolver.insert(uri("terms"), values("_id", "2", "resource_id", "7", "language_id", "4", "value", "Word"));
        String either = "value = ? OR value = ?";
        // The selection alone matches both rows, yet only row 2 changes, so the item URI's id
        // narrows the caller's OR instead of being widened by it.
        assertEquals(1, resolver.update(uri("terms/2"), values("value", "Term"), either, new String[] { "Слово", "Word" }));
        assertEquals("Слово;Term;", values("terms"));
        assertEquals(1, resolver.delete(uri("terms/1"), either, new String[] { "Слово", "Term" }));
        assertEquals("Term;", values("terms"));
    }

    @Test
    public void unknownUriThrowsSqlException() {
        // Each operation accepts its own set of URIs: an item URI can't be queried, words is no
        // table, languages can't be updated and settings can't be deleted from.
        assertThrows(SQLException.class, () -> resolver.query(uri("terms/1"), null, null, null, null));
        assertThrows(SQLException.class, () -> resolver.insert(uri("words"), values("value", "x")));
        assertThrows(SQLException.class, () -> resolver.update(uri("languages"), values("value", "x"), null, null));
        assertThrows(SQLException.class, () -> resolver.delete(uri("settings"), null, null));
    }
}
