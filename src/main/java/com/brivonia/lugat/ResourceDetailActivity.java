package com.brivonia.lugat;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

/**
 * An activity representing a single Resource detail screen. This activity is
 * only used on handset devices. On tablet-size devices, item details are
 * presented side-by-side with a list of items in a {@link ResourceListActivity}
 * .
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link ResourceDetailFragment}.
 */
public class ResourceDetailActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_detail);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            Log.i("Lugat", "ARG_ITEM_ID =" + getIntent().getStringExtra(ResourceDetailFragment.ARG_ITEM_ID));
            // The id goes straight from the launching intent into the fragment arguments.
            // getStringExtra gives null if the intent has no such extra.
            arguments.putString(ResourceDetailFragment.ARG_ITEM_ID,
                    getIntent().getStringExtra(ResourceDetailFragment.ARG_ITEM_ID));
            ResourceDetailFragment fragment = new ResourceDetailFragment();
            fragment.setArguments(arguments);
            // Uses add, not replace, because this only runs on a fresh start with an empty
            // container.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.resource_detail_container, fragment).commit();
        }
    }
}
