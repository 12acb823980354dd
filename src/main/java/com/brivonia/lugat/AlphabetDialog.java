/*
 * Shows the current language's alphabet as a pick list and, on a tap, refills the resource list
 * with matching words. onCreateDialog builds the list from Language's alphabet and sets
 * myClickListener as the item handler. The listener reads the same alphabet again, asks
 * LugatContent for the words, then puts in a new MyAdapter and rebinds the SideBar to the list
 * view. The dialog closes whenever the fragment pauses.
 */
package com.brivonia.lugat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.util.Log;

import com.brivonia.lugat.content.LugatContent;
import com.brivonia.lugat.lang.Language;

import java.util.ArrayList;

public class AlphabetDialog extends DialogFragment implements DialogInterface.OnClickListener {


    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            // Read again at click time, so which indexes the same array the adapter showed, as
            // long as the language has not changed since the dialog was built.
            String[] data = Language.getInstance().getCurrentAlphabetStr();
            Log.d("Lugat", "which = " + which);
            ArrayList<String> stringList;
            // Position 0 stands for the whole alphabet and loads the full list with an empty
            // prefix; any other position filters by that letter, e.g. which 2 selects words
            // starting with data[2].
            if  (which > 0){
                Log.i("Lugat", "Select where first letter: " + data[which]);
                stringList = LugatContent.select(data[which]);
            }else {
                Log.i("Lugat", "Select full alphabet");
                stringList = LugatContent.select("");
            }


            ListFragment resourceList =
                    (ListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.resource_list);
            // The side bar is rebound to the list view after the new adapter is set, so its index
            // follows the refilled list.
            SideBar indexBar = (SideBar) resourceList.getView().findViewById(R.id.sideBar);


            MyAdapter listAdapter = new MyAdapter(getActivity(), stringList);
            resourceList.setListAdapter(listAdapter);
            indexBar.setListView(resourceList.getListView());
            listAdapter.notifyDataSetChanged();


        }
    };


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

        String[] data = Language.getInstance().getCurrentAlphabetStr();
        AlphabetAdapter adapter = new AlphabetAdapter(getActivity().getApplicationContext(),
                android.R.layout.select_dialog_item, data);

        adb.setTitle(R.string.choose_letter)
                .setAdapter(adapter, myClickListener);
        return adb.create();

    }

    public void onClick(DialogInterface dialog, int which) {

    }


    public void onDismiss(DialogInterface dialog){
            super.onDismiss(dialog);


        }
    public void onCancel(DialogInterface dialog){
            super.onCancel(dialog);

        }
    public void onPause() {
            super.onPause();
            dismiss();

        }

}
