/*
 * Hosts a grid whose content and behavior come from a ListItemAdapterContext chosen at run time.
 * onCreate reads the intent extras, instantiates the class named by
 * list_item_adapter_context_name, hands it the extras and navEngine, wraps it in a
 * ContextListAdapter, then inflates the grid layout and binds the adapter. Later lifecycle, key,
 * back and click events are forwarded to the context, which may also take over the action bar and
 * quick actions when it implements ActionBarAndMenuCallbacks.
 */
package com.dorritec.polnav.mobile.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;

public class GridItemActivity extends BasicActivity {
	
	private ContextListAdapter adapter;
	/**
	 * Intent extras, kept for the title and quick-action checks after onCreate; null when the
	 * activity was started without extras.
	 */
	private Bundle b;
	private ListItemAdapterContext adapterContext = null;
	/**
	 * The same object as adapterContext when it implements ActionBarAndMenuCallbacks, otherwise
	 * null.
	 */
	private ActionBarAndMenuCallbacks actionBarAdapterContext = null;
	
	private void initAdapterContext() {
		// Any failure while building the context is printed and swallowed; fields assigned before
		// the failing step keep their values, and later callers check adapterContext for null.
		try {
			if (b == null)
				return;
			
			ListItemAdapterContext adapterContext;
			
			// the adapter context class is named by the caller in the intent extras
			adapterContext = (ListItemAdapterContext) Class
					.forName(b.getString("list_item_adapter_context_name"))
					.newInstance();
			this.adapterContext = adapterContext;
			adapterContext.setArguments(b);
			adapterContext.setAppContext(navEngine);
			// The adapter is built before onCreateView runs.
			adapter = new ContextListAdapter(this, this, adapterContext);
			
			if (adapterContext instanceof ActionBarAndMenuCallbacks) {
				this.actionBarAdapterContext = (ActionBarAndMenuCallbacks) adapterContext;
			}
			
			// Runs last so the context already holds its arguments, engine and adapter; it runs
			// before setContentView, so the grid layout is not inflated yet.
			adapterContext.onCreateView();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void applyActionBarTitle() {
		if (b != null) {
			// A nonzero TopActionBarId resource wins over the top_action_bar_name text; with
			// neither, the title is left as is.
			if (b.getInt("TopActionBarId") != 0) {
				setTitleResource(b.getInt("TopActionBarId"));
			} else if (b.getString("top_action_bar_name") != null) {
				setTitleText(b.getString("top_action_bar_name"));
			}
		}
	}
	
	private void setupGridView() {
		GridView gridView = (GridView) findViewById(R.id.grid_item_activity_gridview);
		// Item clicks go through itemClickListener to the adapter, which also receives the action
		// bar.
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);
	}
	
	@Override
	protected void setActionBar(ActionBar actionbar) {
		// Only contexts implementing ActionBarAndMenuCallbacks get the action bar; otherwise it is
		// left untouched.
		if (actionBarAdapterContext != null) {
			actionBarAdapterContext.setActionBar(actionbar);
		}
	}
	
	@Override
	protected void onSetupQuickActions(net.londatiga.android.QuickAction quickAction) {
		if (actionBarAdapterContext != null && b != null)
		{
			// Quick actions are offered to the context unless the caller set
			// not_display_quick_actionbar.
			if (!b.getBoolean("not_display_quick_actionbar"))
				actionBarAdapterContext.setQuickAction(quickAction);
		}
		
	}

	@Override
	public boolean isHomeButtonEnabled() {
		// While the context can navigate back internally, the home button is reported as disabled.
		if (adapterContext != null && adapterContext.canNavigateBack()) {
			return false;
		}
		return super.isHomeButtonEnabled();
	}

	@Override
	public void onBackPressed() {
		// While the context reports more, the back press is consumed here and the activity stays
		// open.
		if (adapterContext != null && adapterContext.hasMore()) {
			return;
		}

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup runs only on a fresh start with a ready application, in the order extras, context,
		// layout, then the views that need both.
		if (savedInstanceState == null && application.isReady()) {
			b = getIntent().getExtras();
			
			initAdapterContext();
			
			setContentView(R.layout.grid_item_activity);
			
			// In editing mode the toolbar is made visible and handed to the context.
			if (b != null && b.getBoolean("is_editing")) {
				ToolBar tb = (ToolBar) findViewById(R.id.list_item_activity_toolbar);
				tb.setVisibility(View.VISIBLE);
				if (adapterContext != null) {
					adapterContext.setToolBar(tb);
				}
			}
			
			applyActionBarTitle();
			setupGridView();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the context drop whatever it kept once the activity is destroyed.
		if (adapterContext != null)
			adapterContext.clearState();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (adapterContext != null) {
			// 1: consumed, 0: not consumed, anything else: default handling
			int result = adapterContext.onKeyDown(keyCode, event);
			if (result == 1) {
				return true;
			} else if (result == 0) {
				return false;
			}
		}
		// Reached without a context, or when it returned a value other than 1 or 0.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (adapterContext != null) {
			// The context reloads on pause and refreshes on resume.
			adapterContext.reload();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adapterContext != null) {
			adapterContext.refresh();
		}
	}
		
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			// Passes the current action bar with the row view and position to the adapter.
			adapter.onItemClickWithBar(actionBar, view, position);
		}
		
	};
}
