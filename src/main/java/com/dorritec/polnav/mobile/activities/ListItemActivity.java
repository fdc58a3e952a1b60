/*
 * Hosts a drag-and-drop list whose rows, toolbar, footer and search field are driven by a
 * ListItemAdapterContext picked at run time from the intent extras. onCreate builds the context
 * through createAdapterContext, wraps it in a ContextListAdapter, inflates the list layout, hands
 * the context its toolbar and other views, sets the title and binds the list. Lifecycle, key,
 * back, activity-result and configuration events are forwarded to the context. For itinerary
 * destination editing, the list's drag, drop and remove listeners update the adapter and redraw
 * the rows.
 */
package com.dorritec.polnav.mobile.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.manager.EventManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.DragNDropListView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import dragdrop.DragListener;
import dragdrop.DropListener;
import dragdrop.RemoveListener;

public class ListItemActivity extends BasicActivity {

	protected ContextListAdapter adapter;
	/**
	 * Intent extras read in onCreate; null when started without extras, which leaves the activity
	 * without a context.
	 */
	private Bundle arguments;
	protected ListItemAdapterContext adapterContext = null;
	/**
	 * The same object as adapterContext when it implements ActionBarAndMenuCallbacks, otherwise
	 * null.
	 */
	private ActionBarAndMenuCallbacks actionBarAdapterContext = null;
	/**
	 * Set in setupListView and stays null when there are no arguments; the drop and remove
	 * listeners are attached to it only there.
	 */
	private DragNDropListView dragListView;

	/**
	 * Builds the context named in the extras; a host whose context takes constructor arguments
	 * overrides this.
	 */
	protected ListItemAdapterContext createAdapterContext(String name) throws Exception {
		// The default creation needs a public no-argument constructor; a null or unknown name
		// throws and is caught in initAdapterContext.
		return (ListItemAdapterContext) Class.forName(name).newInstance();
	}

	private void initAdapterContext() {
		// Exceptions from creation or setup are printed and swallowed; whatever was assigned
		// before the failing step keeps its value, and later code checks adapterContext for null.
		try {
			if (arguments == null)
				return;
			ListItemAdapterContext adapterContext;
			// the adapter context class is named by the caller in the intent extras
			adapterContext = createAdapterContext(arguments.getString("list_item_adapter_context_name"));
			this.adapterContext = adapterContext;

			adapterContext.setArguments(arguments);
			adapterContext.setAppContext(navEngine);
			// The adapter is built before onCreateView runs.
			adapter = new ContextListAdapter(this, this, adapterContext);

			if (adapterContext instanceof ActionBarAndMenuCallbacks) {
				this.actionBarAdapterContext = (ActionBarAndMenuCallbacks) adapterContext;
			}

			// Called last so the context already holds its arguments, engine and adapter; it runs
			// before setContentView, so the list layout is not inflated yet.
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

	private void setupToolBar() {
		// Runs after setContentView so each lookup can find its view; each view is passed as
		// found, null included, and the context decides what to do with it.
		if (adapterContext != null) {
			ToolBar tb = (ToolBar) findViewById(R.id.list_item_activity_toolbar);
			adapterContext.setToolBar(tb);

			Button button = (Button) findViewById(R.id.sort_button);
			LinearLayout layout = (LinearLayout) findViewById(R.id.favorite_category_linearlayout);
			LinearLayout layout1 = (LinearLayout) findViewById(R.id.favorite_categpory_group);
			ImageView img = (ImageView) findViewById(R.id.fav_category_arrow);
			TextView txtView = (TextView) findViewById(R.id.favorite_category_text_view);

			adapterContext.setActionButton(button);
			adapterContext.setFooter(layout);
			adapterContext.setTitleView(txtView);
			adapterContext.setBottomBar(layout1);
			adapterContext.setImageView(img);

			final LinearLayout ftslayout = (LinearLayout) findViewById(R.id.fts_layout);
			final WhereToGoCleanEditText whereToGoEditText = (WhereToGoCleanEditText) findViewById(R.id.wheretogo_searchbar);

			adapterContext.setListLayout(ftslayout);
			adapterContext.setSearchEditText(whereToGoEditText);

			HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.periphery_horizontal_scroll_view_layout);
			adapterContext.setScrollView(scrollView);
		}
	}

	private void applyActionBarTitle() {
		if (arguments != null) {
			// Title sources in order of precedence: a nonzero TopActionBarId resource, the literal
			// top_action_bar_name text, then setting_top_action_bar_name resolved to a string
			// resource id by ResourceHelper.
			if (arguments.getInt("TopActionBarId") != 0) {
				setTitleResource(arguments.getInt("TopActionBarId"));
			} else if (arguments.getString("top_action_bar_name") != null) {
				setTitleText(arguments.getString("top_action_bar_name"));
			} else if (arguments.getString("setting_top_action_bar_name") != null) {
				ResourceHelper r = ResourceHelper.getInstance();
				setTitleResource(r.getStringId(arguments
						.getString("setting_top_action_bar_name")));
			}
		}
	}

	private void setupListView() {

		if (arguments == null)
			return;
		String adapterContextName = arguments
				.getString("list_item_adapter_context_name");
		
		dragListView = (DragNDropListView) findViewById(R.id.list_item_activity_dragndroplistview);
		// Without the list view or a context name, the list is neither shown nor bound.
		if (adapterContextName != null && dragListView != null) {
			dragListView.setContext(this);
			// dragging is only enabled while editing itinerary destinations
			if(adapterContextName.equals(ListItemAdapterContext.itineraryDestinationEditContextName) || adapterContextName.equals(ListItemAdapterContext.modifyItineraryDestinationEditContextName))
			{
				// The two edit contexts open drag mode and attach the drop, remove and drag
				// listeners; every other context, the itinerary destination one included, keeps
				// drag mode closed.
				dragListView.setIsCloseDragMode(false);
				dragListView.setDropListener(onDrop);
				dragListView.setRemoveListener(onRemove);
				dragListView.setDragListener(dragListener);
			} else if(adapterContextName.equals(ListItemAdapterContext.itineraryDestinationContextName)) { // in itinerary mode
				dragListView.setIsCloseDragMode(true);
			}
			else
			{
				dragListView.setIsCloseDragMode(true);
			}
			dragListView.setVisibility(View.VISIBLE);
			dragListView.setAdapter(adapter);
			dragListView.setOnItemClickListener(itemClickListener);
		}
	}

	@Override
	protected void setActionBar(ActionBar actionbar) {
		if (actionBarAdapterContext != null) {
			actionBarAdapterContext.setActionBar(actionbar);
		}
	}

	@Override
	protected void onSetupQuickActions(net.londatiga.android.QuickAction quickAction) {
		if (actionBarAdapterContext != null && arguments != null) {
			// Quick actions are offered to the context unless the caller set
			// not_display_quick_actionbar.
			if (!arguments.getBoolean("not_display_quick_actionbar"))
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// result code 1019 closes this screen as well
		if (resultCode == 1019) {
			// finish() only marks the activity to close, so the result is still forwarded to the
			// context and to the superclass below.
			this.finish();
		}
		
		if (adapterContext != null) {
			adapterContext.onActivityResult(requestCode, resultCode, data);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (adapterContext == null) {
			return;
		}
		// Only the favorite and direction-with-event contexts, matched by class name, are told the
		// new orientation; other contexts get no call.
		if (ListItemAdapterContext.favoriteContextName.equals(adapterContext.getClass().getName())) {
			adapterContext.selectItem(getResources().getConfiguration().orientation);
		} else if (ListItemAdapterContext.directionWithEventContextName.equals(adapterContext.getClass().getName())) {
			adapterContext.selectItem(getResources().getConfiguration().orientation);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup order matters: extras first, then the context, then the layout, then the views
		// that need both.
		if (savedInstanceState == null && application.isReady()) {
			arguments = getIntent().getExtras();

			initAdapterContext();

			setContentView(R.layout.list_item_activity);

			setupToolBar();
			applyActionBarTitle();
			setupListView();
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

		if ( adapterContext != null ) {
			// The context reloads on pause and refreshes on resume.
			adapterContext.reload();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( adapterContext != null ) {
			adapterContext.refresh();
		}
	
		// The list background turns black only when EventManager reports isAndroidAutoReady and
		// the route planner has a route; otherwise it is left unchanged.
		if ( dragListView != null && EventManager.INSTANCE.isAndroidAutoReady() && PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {
			dragListView.setBackgroundColor(Color.BLACK);			
		}
	}
	
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Passes the current action bar with the row view and position to the adapter.
        adapter.onItemClickWithBar(actionBar, view, position);
        }
    };

	private final DragListener dragListener = new DragListener() {
		
		@Override
		public void onStopDrag(View itemView) {
			// The dragged row is hidden while dragging and shown again when the drag stops.
			itemView.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onDrag(int height, int location, ListView listView) {
			// nothing to do while the item is being dragged
		}
	};

    private final DropListener onDrop =
	        new DropListener()
	        {
	                @Override
	                public void onDrop(int from, int to)
	                {
	                        // The adapter is given the source and target positions, then
	                        // invalidateViews redraws the visible rows so they show its data.
	                        adapter.onItemRangeChanged(from, to);
	                        DragNDropListView listView = dragListView;
	                        listView.invalidateViews();
	                }
	        };


	        private final RemoveListener onRemove =
	                new RemoveListener()
	                {
	                        @Override
	                        public void onRemove(int which)
	                        { 
	                            // The adapter is given the removed position, then the visible rows
	                            // are redrawn the same way as after a drop.
	                            adapter.onItemRemoved(which);
                                DragNDropListView listView = dragListView;
                                listView.invalidateViews();
	                        }
	                };

}
