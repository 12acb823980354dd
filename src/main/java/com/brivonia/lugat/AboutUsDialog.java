/*
 * Builds a plain AlertDialog from string resources whenever the fragment needs its dialog. The
 * positive button has no listener, so clicking it dismisses the dialog and nothing else runs.
 */
package com.brivonia.lugat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the app's name and a line about it; its button closes it.
 */
public class AboutUsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_text)
                .setPositiveButton(R.string.about_close, null)
                .create();
    }
}
