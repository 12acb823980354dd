/*
 * Drives the list screen in Robolectric against the bundled sixteen-term database. Each test
 * resets static state, builds the activity, acts through views or menu items, then reads the list
 * adapter, a dialog or the database. Queued main-looper work is run by hand after the start and
 * after menu clicks, so the asserts see its effects.
 */
package com.brivonia.lugat;

import static com.brivonia.lugat.db.LugatContentProviderTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonia.lugat.content.LugatContent;
import com.brivonia.lugat.lang.Language;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourceListActivityTest {

    private ResourceListActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new process: LugatContent's static state as on a first start
        Field instance = LugatContent.class.getDeclaredField("instance");
        // setAccessible lets reflection write the field whatever its access; set takes null as the
        // object because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
        // These are static too, and tests change them (paging sets ITEM_LIMIT to 5, menu entries
        // switch the language), so each one is put back here.
        Language.getInstance().setCurrentLanguage(1);
        LugatContent.unsetSelectConditions();
        LugatContent.ITEM_LIMIT = 500;
    }

    private void start() {
        activity = Robolectric.buildActivity(ResourceListActivity.class).setup().get();
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs the work posted during that.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private String item(int position) {
        return (String) list().getAdapter().getItem(position);
    }

    private void clickMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touchSideBar(int row) {
        View sideBar = activity.findViewById(R.id.sideBar);
        long now = SystemClock.uptimeMillis();
        // Sends a single ACTION_DOWN at x = 5 and y = row * 40 + 20, the middle of the row if rows
        // are 40 px tall; row 4 touches y = 180.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, row * 40 + 20, 0));
    }

    @Test
    public void launcherListsBundledTerms() {
        start();
        assertEquals(16, list().getAdapter().getCount());
        assertEquals("3D-принтер", item(0));
        assertEquals("Алгоритм", item(1));
        assertEquals("Экран", item(15));
    }

    @Test
    public void pagingMovesByItemLimitAndStopsAtEitherEnd() {
        // With pages of 5, the 16 terms make pages that start at rows 0, 5, 10 and 15, and the
        // last page holds only "Экран".
        LugatContent.ITEM_LIMIT = 5;
        start();
        View next = activity.findViewById(R.id.nextPage);
        View prev = activity.findViewById(R.id.prevPage);
        assertEquals(5, list().getAdapter().getCount());
        // Previous on the first page and next on the last page both leave the page as it was.
        prev.performClick();
        assertEquals("3D-принтер", item(0));
        next.performClick();
        assertEquals("Жёсткий диск", item(0));
        next.performClick();
        next.performClick();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Экран", item(0));
        next.performClick();
        assertEquals("Экран", item(0));
        prev.performClick();
        assertEquals("Память", item(0));

        // After a letter from the alphabet dialog, a language entry lists the whole language again
        clickMenu(R.id.action_alphabet);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 12, 12);
        clickMenu(R.id.ru);
        // Item 12 of the alphabet list filters to К. One next that lands on row 5 of all sixteen
        // terms shows the ru entry also sent paging back to the first page.
        next.performClick();
        assertEquals("Жёсткий диск", item(0));
    }

    @Test
    public void sideBarTouchScrollsToTheLetter() {
        start();
        // 470 px show 11 rows: 0 - 9 А Б В, then Ы Ь Э Ю Я
        touchSideBar(4);
        assertEquals(2, list().getSelectedItemPosition());
        touchSideBar(8);
        assertEquals(15, list().getSelectedItemPosition());
        touchSideBar(1);
        assertEquals(0, list().getSelectedItemPosition());
    }

    @Test
    public void adapterIndexIgnoresCaseAndAnswersMinusOneForNoTerm() {
        start();
        MyAdapter indexer = (MyAdapter) list().getAdapter();
        // Lower-case 'г' still finds "Графика" at 3, '9' stands for any digit, and no term starts
        // with Ю.
        assertEquals(3, indexer.getPositionForSection('г'));
        assertEquals(0, indexer.getPositionForSection('9'));
        assertEquals(-1, indexer.getPositionForSection('Ю'));
    }

    @Test
    public void searchFiltersAsYouTypeIgnoringCase() {
        start();
        // This is the text field inside the appcompat SearchView; setting its text alone filters
        // the list, with no submit.
        EditText query = (EditText) activity.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        query.setText("гра");
        // "Графика" has "Гра" at its start and "Программа" has "гра" inside, so the filter matches
        // anywhere in a term and ignores case.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Графика", item(0));
        assertEquals("Программа", item(1));
    }

    @Test
    public void languageEntryRebuildsListAndSideBar() {
        start();
        clickMenu(R.id.en);
        assertEquals("3D printer", item(0));
        assertEquals("Algorithm", item(1));
        // English rows: 0 - 9 A B C, then V W X Y Z
        touchSideBar(5);
        assertEquals(3, list().getSelectedItemPosition());
        assertEquals("Computer", item(3));
    }

    @Test
    public void alphabetDialogListsOnlyTheChosenLetter() {
        start();
        clickMenu(R.id.action_alphabet);
        ListView letters = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        assertEquals(34, letters.getAdapter().getCount());
        assertEquals("К", letters.getAdapter().getItem(12));
        letters.performItemClick(null, 12, 12);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Клавиатура", item(0));
        assertEquals("Компьютер", item(1));

        // Entry 0, the whole-alphabet range, brings back all sixteen terms.
        clickMenu(R.id.action_alphabet);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(16, list().getAdapter().getCount());
    }

    @Test
    public void aboutDialogShows() {
        start();
        clickMenu(R.id.action_about);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lugat", shadowOf(dialog).getTitle());
    }

    @Test
    public void choosingTermOpensDetailWithEveryDefinition() {
        start();
        assertAlgorithmDetailOpens();

        // A resource with no term in the current language opens with an empty header
        ContentValues english = new ContentValues();
        english.put("resource_id", "99");
        english.put("language_id", "4");
        english.put("value", "Cloud");
        activity.getContentResolver().insert(Uri.parse("content://com.brivonia.lugat/terms"), english);
        Intent intent = new Intent(activity, ResourceDetailActivity.class).putExtra(ResourceDetailFragment.ARG_ITEM_ID, "99");
        ResourceDetailActivity detail = Robolectric.buildActivity(ResourceDetailActivity.class, intent).setup().get();
        assertEquals("", ((TextView) detail.findViewById(R.id.resource_header)).getText().toString());
    }

    @Test
    public void firstStartAfterProviderCreatedEmptyDatabaseCopiesTheBundledOne() {
        // Querying before any start gives an empty resources table: the provider made the database
        // itself, but it has no rows.
        assertEquals("", column("resources", "_id", null));
        start();
        // 64 terms, as many as sixteen resources times four language ids.
        assertEquals(16, column("resources", "_id", null).split(";").length);
        assertEquals(64, column("terms", "_id", null).split(";").length);
        assertAlgorithmDetailOpens();
    }

    private void assertAlgorithmDetailOpens() {
        // Row 1 is "Алгоритм"; on a normal screen, clicking it starts ResourceDetailActivity
        // instead of showing the detail in place.
        list().performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResourceDetailActivity.class.getName(), intent.getComponent().getClassName());
        ResourceDetailActivity detail = Robolectric.buildActivity(ResourceDetailActivity.class, intent).setup().get();
        assertEquals("Алгоритм", ((TextView) detail.findViewById(R.id.resource_header)).getText().toString());
        // Splitting on "<strong>" gives one more piece than there are blocks, so 5 pieces means
        // four language blocks.
        String html = shadowOf((WebView) detail.findViewById(R.id.resource_detail)).getLastLoadData().data;
        assertTrue(html.contains("<strong>English</strong><br/><p>A sequence of steps that solves a problem.</p>"));
        assertEquals(5, html.split("<strong>").length);
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsDetailBesideList() {
        start();
        list().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The large qualifier gives the two-pane layout: the detail fills
        // resource_detail_container beside the list, and no activity is started.
        TextView header = (TextView) activity.findViewById(R.id.resource_detail_container)
                .findViewById(R.id.resource_header);
        assertEquals("Алгоритм", header.getText().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadAnswerStoresThenUpdatesTheSetting() {
        start();
        Uri settings = Uri.parse("content://com.brivonia.lugat/settings");
        clickMenu(R.id.action_download);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ContentValues off = new ContentValues();
        off.put("value", "0");
        // An update count of 1 shows the first answer stored a download row; setting it to 0 gives
        // the second answer something to change.
        assertEquals(1, activity.getContentResolver().update(settings, off, "param=?", new String[] { "download" }));

        clickMenu(R.id.action_download);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the second answer there is still a single settings row, now 1, so the answer
        // updates the row instead of adding one.
        assertEquals("download;", column("settings", "param", null));
        assertEquals("1;", column("settings", "value", null));
    }
}
