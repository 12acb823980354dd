package com.brivonia.lugat;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivonia.lugat.content.LugatContent;
import com.brivonia.lugat.dummy.DummyContent;
import com.brivonia.lugat.lang.Language;

/**
 * A fragment representing a single Resource detail screen. This fragment is
 * either contained in a {@link ResourceListActivity} in two-pane mode (on
 * tablets) or a {@link ResourceDetailActivity} on handsets.
 */
public class ResourceDetailFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    private static final String AUTHORITY = "com.brivonia.lugat";
    private static final Uri TERMS_URI = Uri.parse("content://" + AUTHORITY + "/terms");
    private static final Uri DEFINITIONS_URI = Uri.parse("content://" + AUTHORITY + "/definitions");
    /**
     * The dummy content this fragment is presenting.
     */
    private DummyContent.DummyItem mItem;
    private LugatContent.ContentItem cItem;
    private ContentResolver contentResolver;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ResourceDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null. Both the detail activity and the two-pane list activity
        // set arguments before attaching the fragment.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            Log.i("Lugat", "Fragment ARG_ITEM_ID =" + getArguments().getString(ARG_ITEM_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        contentResolver = getActivity().getContentResolver();
        View rootView = inflater.inflate(R.layout.fragment_resource_detail,
                container, false);

        ((TextView) rootView.findViewById(R.id.resource_header))
                .setText(getTerm(getArguments().getString(ARG_ITEM_ID), contentResolver));
        Log.i("Lugat", "Test detail resource id: " + ARG_ITEM_ID);

        ((WebView) rootView.findViewById(R.id.resource_detail)).loadData(
                "<!Doctype html><html><head><meta charset='utf-8'></head><body bgcolor='#F5FAFF'>"+
                        getDefinition(getArguments().getString(ARG_ITEM_ID), contentResolver) + "</body></html>", "text/html", "UTF-8");

        return rootView;
    }

    /**
     * Builds one block per definition row: the language label in bold, then the text. A stored
     * literal string "null" is shown as "No translate".
     */
    private String getDefinition(String resource_id, ContentResolver contentResolver){
        String output = "";
        Cursor cr = contentResolver.query(DEFINITIONS_URI, new String[] { "value", "language_id" },
                "resource_id=?", new String[]{ resource_id }, null);
        while (cr.moveToNext()){
            // The closing tags go through the encoder as well; they are ASCII, so they come out
            // unchanged.
            output +=  "<strong>" + utf_eight_to_web(Language.getLanguageLabel(cr.getInt(1)) + "</strong><br/>");

            output += "<p>" + ( utf_eight_to_web(cr.getString(0).equals("null") ? "No translate" : cr.getString(0)) + "</p><br/>" );
        }
        cr.close();
        return output;
    }

    // Replaces every non-ASCII character with an HTML numeric character reference
    private String utf_eight_to_web(String text){
        String ans = "";
         for (int i = 0; i < text.length(); i++)
        {
           char c = text.charAt(i);
            // Works per char, that is per UTF-16 code unit. Example: 'é' is 233, so it becomes
            // &#233;.
            if ( c <= 127){
                ans += text.charAt(i);
            }else{
                ans += String.format("&#%d;", (int) c);
            }
        }
        return ans;
    }

    /**
     * If several rows match, the last one wins. The result is first letter upper, rest lower:
     * "aLMA" becomes "Alma". With no matching row the output stays empty.
     */
    private String getTerm(String resource_id, ContentResolver contentResolver){
        String output = "";
        Cursor cr = contentResolver.query(TERMS_URI,
                new String[] { "value" }, "resource_id=? AND language_id=?", new String[]{ resource_id, String.valueOf(Language.getInstance().getCurrentLanguage()) }, null);
        while (cr.moveToNext()){
            if (cr.getString(0).equals("null")){
                output  = "No translate";
            }else{
                output  = cr.getString(0);
            }
        }
        cr.close();
        if (output.isEmpty())
            return output;
        return output.substring(0,1).toUpperCase() + output.substring(1).toLowerCase();
    }

}
