/*
 * A list screen that adds a search action to the action bar and a scrolling strip of brand icons.
 * Both use the adapter context only when it is a RouteIconAdapter. The search action reuses this
 * screen's intent extras to open the search screen with the free keyboard. The icon strip keeps
 * one selected icon in selectedIconView and passes each click to the adapter. It shows left and
 * right edge markers while icons lie outside the visible range.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.markupartist.android.widget.ActionBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.ListItemActivity;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.keyboards.InputMethod;
import com.dorritec.polnav.mobile.keyboards.freeinputs.FreeInput;
import com.dorritec.polnav.mobile.views.PolnavHorizontalScrollView;
import listeners.RouteIconAdapter;

import java.util.ArrayList;

public class PeripheryResultActivity extends ListItemActivity {
	/**
	 * The icon shown as selected, shared by setupBrandIcons and the click listener, which clears
	 * it before selecting a new one.
	 */
	private View selectedIconView = null;

	/*
	 * Handles the clicking of this screen's search bar item.
	 */
	private class SearchAction implements ActionBar.Action {
		@Override
		public void performAction(View view) {
			ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
			Bundle bundle = PeripheryResultActivity.this.getIntent().getExtras();
			// With no extras there is nothing to copy into the search request, so no search is
			// started.
			if (bundle == null) return;

			// use the free keyboard as an input mechanism
			bundle.putString("input_method_type", InputMethod.FREE_INPUT_METHOD_CLASS);
			bundle.putString("free_search_type", FreeInput.taiwanClassName);

			bundle.putBoolean("free_keyboard", true);
			bundle.putInt("search_bar_hint", R.string.input_keyword);

			// setup our adapter context for the search of this activity
			bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.peripheryResultSearchContextName);

			// pass along the selected POI icon code
			if (adapterContext instanceof RouteIconAdapter) {
				// The icon code is sent only for a RouteIconAdapter context, so the search screen
				// can't rely on the key being present.
				bundle.putInt("PeripheryPOIIconCode", ((RouteIconAdapter) adapterContext).getPoiIconCode());
			}

			// launch the activity
			activityLauncher.startActivityForTask(PeripheryResultActivity.this, bundle, ActivityLauncher.SEARCH_CLASS_NAME);
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			return R.drawable.actionbar_search_selector;
		}
	}

	@Override
	public void setActionBar(ActionBar actionBar) {
		super.setActionBar(actionBar);
		// The search action is added after the base class has set up the bar, so it comes after
		// any actions the base adds.
		actionBar.addAction(new PeripheryResultActivity.SearchAction());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs after super.onCreate because it needs the layout views and adapterContext; if
		// either is missing, it returns without showing the strip.
		setupBrandIcons();
	}

	private void setupBrandIcons() {
		LinearLayout brandParentView = (LinearLayout)findViewById(R.id.brand_list_view_layout);
		PolnavHorizontalScrollView scrollView = (PolnavHorizontalScrollView)findViewById(R.id.horizontal_scroll_view);
		if (brandParentView == null || scrollView == null) {
			// An early return leaves the strip layout at its layout-defined visibility and
			// selectedIconView null.
			return;
		}
		if (!(adapterContext instanceof RouteIconAdapter)) {
			return;
		}

		// get the list of icon images
		RouteIconAdapter iconAdapter = (RouteIconAdapter) adapterContext;
		ArrayList<View> icons = iconAdapter.getIconViews();
		if (icons == null) {
			return;
		}
		final int total = icons.size();

		// get the now-selected icon & highlight it
		selectedIconView = icons.get(iconAdapter.getSelectedPosition());
		selectedIconView.setSelected(true);

		final ImageView leftBound = (ImageView)findViewById(R.id.horizontal_scroll_left_bound_view);
		final ImageView rightBound = (ImageView)findViewById(R.id.horizontal_scroll_right_bound_view);

		scrollView.setListener(new PolnavHorizontalScrollView.ScrollListener() {
			@Override
			public void onItemClick(View view, int position) {
				// recover the previous select icon and change its selected status to false
				if (selectedIconView != null) {
					selectedIconView.setSelected(false);
				}
				// set current icon to selected
				view.setSelected(true);
				selectedIconView = view;
				iconAdapter.onIconClick(view, position);
			}

			@Override
			public void onRangeChanged(int first, int last) {
				if (leftBound != null) {
					// The left marker shows once the first visible position is past 0, so at first
					// 0 it is hidden and at first 3 it is shown.
					if (first > 0) leftBound.setVisibility(View.VISIBLE);
					else leftBound.setVisibility(View.INVISIBLE);
				}
				if (rightBound != null) {
					// With total 10, last 7 shows the right marker and last 10 hides it.
					if (last < total) rightBound.setVisibility(View.VISIBLE);
					else rightBound.setVisibility(View.INVISIBLE);
				}
			}
		});

		// The icon sizes come from dimension resources in pixels, and the strip is made visible
		// only after its items are added.
		scrollView.addItems(icons,
				getResources().getDimensionPixelSize(R.dimen.brand_icon_width),
				getResources().getDimensionPixelSize(R.dimen.brand_icon_height));
		brandParentView.setVisibility(View.VISIBLE);
	}
}
