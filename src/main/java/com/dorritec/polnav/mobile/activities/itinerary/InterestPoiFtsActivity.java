package com.dorritec.polnav.mobile.activities.itinerary;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.ListItemActivity;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.InterestPoiFtsResultListItemAdapterContext;

import listeners.SearchViewCallback;

/**
 * Keyword (full-text) POI search, opened from WhereToGo with the keyword in "search_bar_input":
 * the list screen around InterestPoiFtsResultListItemAdapterContext, which reports a running search
 * and new results through SearchViewCallback.
 */
public class InterestPoiFtsActivity extends ListItemActivity implements SearchViewCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("list_item_adapter_context_name", InterestPoiFtsResultListItemAdapterContext.class.getName());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ListItemAdapterContext createAdapterContext(String name) {
        return new InterestPoiFtsResultListItemAdapterContext(this);
    }

    @Override
    public void setProgressVisibility(int visibility) {
        View progress = findViewById(R.id.fts_progress_bar);
        if (progress != null) {
            progress.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResultsUpdated() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
