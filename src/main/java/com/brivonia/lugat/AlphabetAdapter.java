/*
 * Adds nothing to ArrayAdapter: each letter string shows in the given row layout, in array order.
 */
package com.brivonia.lugat;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The alphabet dialog's adapter: one row a letter.
 */
public class AlphabetAdapter extends ArrayAdapter<String> {

    public AlphabetAdapter(Context context, int resource, String[] letters) {
        super(context, resource, letters);
    }
}
