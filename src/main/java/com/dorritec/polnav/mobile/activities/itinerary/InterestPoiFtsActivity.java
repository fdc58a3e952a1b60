/*
 * Sets up the keyword point-of-interest search screen. The intent is tagged with the adapter
 * context's class name before the base ListItemActivity sets up, and createAdapterContext returns
 * that context bound to this activity. Each edit of the search bar is sent to the context as the
 * new filter. The context answers through setProgressVisibility and onResultsUpdated, which show
 * or hide the progress bar and redraw the list.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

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
        // Put before super.onCreate() so the extra is already in the intent while the base class
        // sets up.
        getIntent().putExtra("list_item_adapter_context_name", InterestPoiFtsResultListItemAdapterContext.class.getName());
        super.onCreate(savedInstanceState);
        // the search bar's text, the keyword handed in and then what is typed, is the full-text query
        EditText keyword = findViewById(R.id.search_bar_edit_text);
        keyword.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each change sends the whole current text with suffix argument 0, so deleting
            // characters also starts a new search.
            @Override public void afterTextChanged(Editable s) {
                ((InterestPoiFtsResultListItemAdapterContext) adapterContext).changeFilterKeyWithSuffix(s.toString(), 0);
            }
        });
        // The watcher is attached first, so setting the handed-in keyword starts the first search;
        // without the extra the bar stays empty and nothing is searched from here.
        String input = getIntent().getStringExtra("search_bar_input");
        if (input != null) keyword.setText(input);
    }

    @Override
    protected ListItemAdapterContext createAdapterContext(String name) {
        return new InterestPoiFtsResultListItemAdapterContext(this);
    }

    @Override
    public void setProgressVisibility(int visibility) {
        View progress = findViewById(R.id.fts_progress_bar);
        if (progress != null) {
            // Any value other than VISIBLE, INVISIBLE included, becomes GONE, so the hidden bar
            // frees its space; a layout without the bar makes this a no-op.
            progress.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResultsUpdated() {
        // Results that arrive while adapter is still null are not drawn here.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
