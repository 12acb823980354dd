package com.brivonia.lugat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.brivonia.lugat.content.LugatContent;
import com.brivonia.lugat.lang.Language;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * An activity representing a list of Resources. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link ResourceDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link ResourceListFragment} and the item details (if present) is a
 * {@link ResourceDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link ResourceListFragment.Callbacks} interface to listen for item
 * selections.
 */

public class ResourceListActivity extends ActionBarActivity implements ResourceListFragment.Callbacks,  SearchView.OnQueryTextListener {

    static {
        // Runs once, when the class is first loaded, before any instance of this activity is
        // created.
        System.loadLibrary("android_sqlite");
    }

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_list);


        if (findViewById(R.id.resource_detail_container) != null) {
            // The detail container view is present only in the
            // large-screen layouts. If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((ResourceListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.resource_list)).setActivateOnItemClick(true);

        }
    }

    /**
     * Callback method from {@link ResourceListFragment.Callbacks} indicating
     * that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String id) {
        Log.d("Lugat", "Extra id = " + id);
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.

            Bundle arguments = new Bundle();
            arguments.putString(ResourceDetailFragment.ARG_ITEM_ID, id);
            ResourceDetailFragment fragment = new ResourceDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.resource_detail_container, fragment).commit();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, ResourceDetailActivity.class);
            detailIntent.putExtra(ResourceDetailFragment.ARG_ITEM_ID, id);
            startActivity(detailIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);
        // Typing calls onQueryTextChange on every change, and submitting calls onQueryTextSubmit.
        searchView.setQueryHint("Search");
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("Lugat", "Clicked MenuItem is " + item.getTitle());
        // Each language entry stores a fixed id from 1 to 4 and then rebuilds the list and side
        // bar. The other entries only open dialogs.
        switch (item.getItemId()) {
            case R.id.ru: {
                Language.getInstance().setCurrentLanguage(1);
                updateListAndSideBar();
                break;
            }
            case R.id.uz_cyrl: {
                Language.getInstance().setCurrentLanguage(2);
                updateListAndSideBar();
                break;
            }
            case R.id.uz_latn: {
                Language.getInstance().setCurrentLanguage(3);
                updateListAndSideBar();
                break;
            }
            case R.id.en: {
                Language.getInstance().setCurrentLanguage(4);
                updateListAndSideBar(); //call for update list and sideBar
                break;
            }
            case R.id.action_download:{
                DownloadDialog downloadDialog = new DownloadDialog();
                downloadDialog.show(getSupportFragmentManager(), "dlg2");
                break;
            }
            case R.id.action_about:{
                AboutUsDialog aboutUsDialog = new AboutUsDialog();
                aboutUsDialog.show(getSupportFragmentManager(), "dlg1");
                break;
            }


            case R.id.action_alphabet:{
                AlphabetDialog alphabetDialog = new AlphabetDialog();
                alphabetDialog.show(getSupportFragmentManager(), "alphabet_dialog");

                break;
            }
            default:
                break;
        }
        // Every item, handled here or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String text_new) {
        Log.d("Lugat", "New text is " + text_new);
        // Assumes the list fragment's view already exists; before that getView() returns null.
        ListFragment resourceList = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.resource_list);
        SideBar indexBar = (SideBar) resourceList.getView().findViewById(R.id.sideBar);

        ArrayList<String> stringList = LugatContent.getListOnCurrentLanguage();
        ArrayList<String> filterList = new ArrayList<String>();

        for(String word:stringList){
            // The .* on both sides is needed because matches() must match the whole word.
            if(word.matches("(?iu).*" + Pattern.quote(text_new) +".*")){ // filter code (?iu) means case-insensitive, Cyrillic too
                filterList.add(word);
            }
        }
        MyAdapter listAdapter = new MyAdapter(this, filterList);

        resourceList.setListAdapter(listAdapter);

        indexBar.setListView(resourceList.getListView());
        listAdapter.notifyDataSetChanged();
        // Returning true marks the change as handled.
        return true;
    }
    @Override
    public boolean onQueryTextSubmit(String text) {
        Log.d("Lugat", "Search text is " + text);
        return true;
    }

    private void updateListAndSideBar(){
        LugatContent.unsetSelectConditions(); //need to unset condition for correct work 'update List And SideBar' if they were letter select
        ListFragment resourceList = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.resource_list);
        SideBar indexBar = (SideBar) resourceList.getView().findViewById(R.id.sideBar);

        // The side bar's alphabet is swapped first, and invalidate redraws it with the new letters
        // before the list is rebuilt.
        indexBar.setIndexerAlphabet(Language.getInstance().getCurrentAlphabet());
        indexBar.invalidate();

        ArrayList<String> stringList = LugatContent.getListOnCurrentLanguage();
        MyAdapter listAdapter = new MyAdapter(this, stringList);

        resourceList.setListAdapter(listAdapter);

        // Every new adapter needs the side bar re-bound to the list view, or the index keeps
        // pointing at the old data.
        indexBar.setListView(resourceList.getListView());
        listAdapter.notifyDataSetChanged();
    }



}
