package com.brivonia.lugat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.brivonia.lugat.content.LugatContent;
import com.brivonia.lugat.dummy.DummyContent;
import com.brivonia.lugat.lang.Language;
import com.brivonia.lugat.update.LugatUpdateService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A list fragment representing a list of Resources. This fragment also supports
 * tablet devices by allowing list items to be given an 'activated' state upon
 * selection. This helps indicate which item is currently being viewed in a
 * {@link ResourceDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */



public class ResourceListFragment extends ListFragment {
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private static final String AUTHORITY = "com.brivonia.lugat";
    private static final Uri TERMS_URI = Uri.parse("content://" + AUTHORITY + "/terms");
    private static final Uri DEFINITIONS_URI = Uri.parse("content://" + AUTHORITY + "/definitions");
    private static final Uri LANGUAGES_URI = Uri.parse("content://" + AUTHORITY + "/languages");
    private static final Uri RESOURCES_URI = Uri.parse("content://" + AUTHORITY + "/resources");

    private ContentResolver contentResolver;
    /**
     * Set in onActivityCreated; paging and search install their own lists and adapters without
     * updating these fields.
     */
    private ArrayList<String> stringList;
    private static DummyContent dummyContent;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String id);
    }

    private MyAdapter listAdapter;
    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) {
        }
    };


    /**
     * The current activated item position.
     */
    private int mActivatedPosition = AdapterView.INVALID_POSITION;

    /**
     * Found in onCreateView and given listeners in onActivityCreated, which runs after it.
     */
    private Button nextButton;
    private Button prevButton;
    private SideBar indexBar;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ResourceListFragment() {
    }

    View header;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bundled database is copied before LugatContent.getInstance runs. An IOException is
        // only logged, and the view is still built.
        contentResolver = getActivity().getContentResolver();

        try {

            Log.i("Lugat", "call copyDataBase()");
            copyDataBase(contentResolver); //Copy the database from assets if needed
        } catch (IOException e) {
            Log.i("Lugat", "copyDataBase() return some exeption: "  + e.getMessage());
        }

        LugatContent.getInstance(getActivity().getApplicationContext());

        // Inflated without a parent view, so the root layout params of R.layout.main are not
        // resolved against a container.
        View list_root = inflater.inflate(R.layout.main, null);
        indexBar = (SideBar) list_root.findViewById(R.id.sideBar);

        nextButton = (Button) list_root.findViewById(R.id.nextPage);
        prevButton = (Button) list_root.findViewById(R.id.prevPage);

        return list_root;
    }

    public static void updateListView() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each page change builds a new adapter from LugatContent.changePage (true for next, false
        // for previous) and re-binds the side bar.
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("Lugat", "Next page");
                ListFragment resourceList =
                        (ListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.resource_list);
                SideBar indexBar = (SideBar) resourceList.getView().findViewById(R.id.sideBar);
                ArrayList<String> stringList=LugatContent.changePage(true);

                MyAdapter listAdapter = new MyAdapter(getActivity(), stringList);
                resourceList.setListAdapter(listAdapter);
                indexBar.setListView(resourceList.getListView());
                listAdapter.notifyDataSetChanged();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("Lugat", "Previous page");
                ListFragment resourceList =
                        (ListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.resource_list);
                SideBar indexBar = (SideBar) resourceList.getView().findViewById(R.id.sideBar);
                ArrayList<String> stringList=LugatContent.changePage(false);

                MyAdapter listAdapter = new MyAdapter(getActivity(), stringList);
                resourceList.setListAdapter(listAdapter);
                indexBar.setListView(resourceList.getListView());
                listAdapter.notifyDataSetChanged();
            }
        });

        // Runs each time the activity is created. If the service is already running, it only
        // receives another start command.
        getActivity().startService(new Intent(getActivity(), LugatUpdateService.class)); //starting update service

        stringList = LugatContent.getListOnCurrentLanguage();
        // The side bar is bound only after the adapter is set, so its index sees the loaded list.
        listAdapter = new MyAdapter(getActivity(), stringList);
        Log.i("Lugat", "adapter = " + listAdapter.getCount());
        setListAdapter(listAdapter);

        indexBar.setListView(getListView());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
// Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
                                long id) {
        // The activity receives an id looked up from the row's text, not the list position or the
        // row id.
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(LugatContent.getIdByValue(listView.getItemAtPosition(position).toString()));
        Log.i("Lugat", "getItemAtPosition = " + LugatContent.getIdByValue(listView.getItemAtPosition(position).toString()));


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != AdapterView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the row stored before; any other value checks the given row. The
     * value is stored either way so onSaveInstanceState can persist it.
     */
    private void setActivatedPosition(int position) {
        if (position == AdapterView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    private ArrayList<String> initListViewData(){
        ArrayList<String> stringList = new ArrayList<String>();
        Cursor cr = contentResolver.query(TERMS_URI,
                new String[] { "value" }, "language_id=? AND value IS NOT NULL",
                new String[]{ String.valueOf(Language.getInstance().getCurrentLanguage()) }, "value + 0 ASC, value");
        if(cr.moveToFirst()) {
            do{
                stringList.add(cr.getString(cr.getColumnIndex( "value" )));
            }while(cr.moveToNext());
        }
        cr.close();
        return stringList;
    }

    /**
     * Copies assets/db_lugat over the app database when opening it read-only fails, or when the
     * resources table has no rows. Synchronized on this fragment instance, so only calls on the
     * same instance are serialised.
     */
    private synchronized void copyDataBase(ContentResolver cr) throws IOException {

        String DB_NAME = "db_lugat";
        String DB_PATH = getActivity().getDatabasePath(DB_NAME).getParent() + "/";
        SQLiteDatabase checkDB = null;

        try{
            String myPath = DB_PATH + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            Log.i("Lugat", "openDataBase in readonly mode");

            // The emptiness check queries the content provider, not checkDB.
            Cursor cursor = cr.query(RESOURCES_URI,
                    new String[] { "_id" }, null, null, null);
             if (cursor.getCount() == 0) {
                 Log.i("Lugat", "DB is empty so we copy exists DB from assets folder");
                 cursor.close();
                 // Closed before the copy, so no connection of this method is open on the file it
                 // overwrites.
                 checkDB.close();
                 checkDB = null;
                 // Thrown on purpose, so the empty case shares the copy branch with the
                 // missing-file case.
                 throw new SQLiteException();
             }
             else{
                 cursor.close();
             }

        }catch(SQLiteException e){
            //database doesn't exist yet or is empty
            Log.i("Lugat", "Copy the exist DB");
            //Open your local db as the input stream
            InputStream myInput = getActivity().getApplicationContext().getAssets().open(DB_NAME);
            String outFileName = DB_PATH + DB_NAME;
            //Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);
            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream. Only the first length bytes of each
            // 1024-byte chunk are written.
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }
            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        }

        // checkDB is null when opening failed or it was closed before the copy, so only a database
        // still open is closed.
        if(checkDB != null){

            Log.i("Lugat", "close openDataBase");
            checkDB.close();
        }
    }

    /**
     * Only notifies the adapter created in onActivityCreated. Adapters set later by paging or
     * search are other instances and are not refreshed here.
     */
    public void changeListAdapter() {
        listAdapter.notifyDataSetChanged();
    }


}
