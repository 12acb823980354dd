/*
 * Lists the term strings in the activated row layout, so a chosen row can stay highlighted. Only
 * getPositionForSection does any work: it scans from row 0, so the first match wins and its cost
 * grows with the list. The other two SectionIndexer methods answer fixed values.
 */
package com.brivonia.lugat;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;

/**
 * The list's adapter. SideBar passes a character's code as the section: the answer is the first
 * row whose term starts with it, ignoring case; "0", "-" and "9" lead to the first term that
 * starts with a digit; -1 where there is none.
 */
public class MyAdapter extends ArrayAdapter<String> implements SectionIndexer {

    public MyAdapter(Context context, ArrayList<String> items) {
        super(context, android.R.layout.simple_list_item_activated_1, items);
    }

    @Override
    public int getPositionForSection(int section) {
        boolean digits = section == '0' || section == '-' || section == '9';
        for (int i = 0; i < getCount(); i++) {
            String term = getItem(i);
            // charAt(0) would throw on an empty term, so such rows are skipped.
            if (term.isEmpty())
                continue;
            char first = term.charAt(0);
            if (digits ? Character.isDigit(first)
                    : Character.toUpperCase(first) == Character.toUpperCase((char) section))
                return i;
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }
}
