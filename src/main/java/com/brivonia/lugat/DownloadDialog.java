/*
 * Asks whether to download and, on Yes, records the choice through the app's content provider as a
 * settings row with param "download" and value "1". Both buttons report to this class's onClick,
 * which uses the ContentResolver stored in onCreateDialog. No changes nothing and only logs the
 * button label. Pausing dismisses the dialog.
 */
package com.brivonia.lugat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

public class DownloadDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String AUTHORITY = "com.brivonia.lugat";
    private static final Uri SETTINGS_URI = Uri.parse("content://" + AUTHORITY + "/settings");
    private ContentResolver contentResolver;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stored for onClick, which can only run after the dialog built here is shown.
        contentResolver = getActivity().getContentResolver();
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setTitle("Download settings")
                .setPositiveButton(R.string.download_yes, this)
                .setNegativeButton(R.string.download_no, this)
                .setMessage(R.string.download_message_text);
        return adb.create();
    }

    public void onClick(DialogInterface dialog, int which) {
        // Holds the string resource id of the pressed button's label, or stays 0 so that nothing
        // is logged for other button codes.
        int answer = 0;
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                    answer = R.string.download_yes;
                    Cursor cr = contentResolver.query(SETTINGS_URI, null,
                            "param=?", new String[] { "download" }, null);
                    // Updates the existing download row if the query found one and otherwise
                    // inserts it, so repeated Yes answers do not add more rows.
                    if ( cr.getCount() > 0 ) {
                        ContentValues cv = new ContentValues();
                        cv.put("param", "download");
                        cv.put("value", "1");
                        contentResolver.update(SETTINGS_URI, cv, "param=?", new String[] { "download" });
                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put("param", "download");
                        cv.put("value", "1");
                        contentResolver.insert(SETTINGS_URI, cv);
                    }
                    cr.close();
                    break;
            case DialogInterface.BUTTON_NEGATIVE:
                answer = R.string.download_no;
                break;
            default:
                break;
        }
        if (answer > 0)
            Log.d("Lugat", "Dialog 2: " + getResources().getString(answer));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d("Lugat", "Dialog 2: onDismiss");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d("Lugat", "Dialog 2: onCancel");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses on every pause, so the dialog closes whenever the activity leaves the
        // foreground.
        dismiss();
    }
}
