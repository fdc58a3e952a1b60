/*
 * Shows a fixed menu of scenic POI sub-categories, each row with an icon and a label looked up in
 * the POI database. The car position is captured once when the view is created. A click packs that
 * position, the sub-category and the label into the bundle for the next list, which searches POIs
 * of that sub-category. Rows are built eagerly in onCreateView, so every database and icon lookup
 * happens before the list is shown.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.TextTextItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.util.ArrayList;
import java.util.Locale;

public class RouteScenicPointsListItemAdapterContext extends
		BaseListItemAdapterContext {
	
	/**
	 * Keeps only the sub-category code; the parent category is used just during construction.
	 */
	private class RouteScenicPoint {
		private String label = "";
		private Bitmap icon = null;
		private int category;
		
		public RouteScenicPoint(final int poiCategory, final int subCategory) {
			super();
			
			this.category = subCategory;
			
			// The parent category is selected on the shared finder first, and the sub-category
			// name is then read from it, so these two calls must stay in this order.
			RouteScenicPointsListItemAdapterContext.this.appContext.getDbFinder().SelectPoiCat(poiCategory);
			
			final int localSubCategory = RouteScenicPointsListItemAdapterContext.this.appContext.getLastHexDigit(this.category);
			final String name2 = RouteScenicPointsListItemAdapterContext.this.appContext.getDbFinder()
					.GetPoiSubCatAt(localSubCategory).getString().toLowerCase(Locale.US);
			// Turns the name into a resource-style key, so "Hot Spring/Spa" becomes
			// "hot_spring_spa"; the key is later used as a string resource name and as the next
			// screen's title.
			this.label = name2.replaceAll("[ /-]", "_");
			
			// Loaded once per row here rather than on each bind.
			this.icon = RouteScenicPointsListItemAdapterContext.this.appContext.getPoiIcon(0, this.category);
		}
	
		public Bitmap getIcon() {
			return this.icon;
		}
		
		public String getLabel() {
			return this.label;
		}
		
		public int getCategory() {
			return this.category;
		}
	}
	
	/**
	 * Filled by GetCurrentCarPos in onCreateView and read on each click; the values are not
	 * refreshed while the screen stays open.
	 */
	private final IntPointer carLongitude = new IntPointer();
	private final IntPointer carLatitude = new IntPointer();
	
	private final ArrayList<RouteScenicPoint> scenicPoints = new ArrayList<RouteScenicPoint>();
	
	@Override
	public void onCreateView() {
		super.onCreateView();
		
		this.appContext.getNaviEngine().GetCurrentCarPos(this.carLongitude, this.carLatitude);
		
		// The order here is the row order; each pair is a parent category and one of its
		// sub-categories.
		this.scenicPoints.add(new RouteScenicPoint(1, 23));
		this.scenicPoints.add(new RouteScenicPoint(1, 25));
		this.scenicPoints.add(new RouteScenicPoint(1, 28));
		this.scenicPoints.add(new RouteScenicPoint(1, 29));
		
		this.scenicPoints.add(new RouteScenicPoint(2, 34));
		this.scenicPoints.add(new RouteScenicPoint(2, 35));
		
		this.scenicPoints.add(new RouteScenicPoint(5, 81));
		this.scenicPoints.add(new RouteScenicPoint(5, 82));
		this.scenicPoints.add(new RouteScenicPoint(5, 83));
		this.scenicPoints.add(new RouteScenicPoint(5, 87));
		
		this.scenicPoints.add(new RouteScenicPoint(6, 97));
		this.scenicPoints.add(new RouteScenicPoint(6, 98));
		
		this.scenicPoints.add(new RouteScenicPoint(9, 145));
		this.scenicPoints.add(new RouteScenicPoint(9, 146));
		
		this.scenicPoints.add(new RouteScenicPoint(10, 161));
		this.scenicPoints.add(new RouteScenicPoint(10, 163));
		this.scenicPoints.add(new RouteScenicPoint(10, 164));
	}

	@Override
	public void setSearchEditText(WhereToGoCleanEditText searchEditText) {
		
	}

	@Override
	public void setActionButton(Button actionButton) {
		
	}

	@Override
	public void setBottomBar(LinearLayout bottonBar) {
		
	}

	@Override
	public void setListLayout(LinearLayout resultLayout) {
		
	}

	@Override
	public void setFooter(LinearLayout footer) {
		
	}

	@Override
	public int getCount2() {
		return this.scenicPoints.size();
	}

	@Override
	public int getItemViewType(int position) {
		return 2;
	}

	@Override
	public void setImageView(ImageView poiLowerBarLayout) {
		
	}

	@Override
	public void setScrollView(HorizontalScrollView scrollView) {
		
	}

	@Override
	public void setTitleView(TextView titleView) {
		
	}

	@Override
	public void selectItem(int position) {
		
	}

	@Override
	public void bindItemView(View view, int position) {
		final TextTextItemView item = (TextTextItemView)view;
		
		final RouteScenicPoint scenicPoint = this.scenicPoints.get(position);
		final Bitmap icon = scenicPoint.getIcon();
		final String label = scenicPoint.getLabel();
		
		item.setTextLabelImage(icon);
		item.setTextLabel(label);
		
		// Truncates from the start, so the end of a long label stays visible.
		item.setEllipsize(TextUtils.TruncateAt.START);
	}

	@Override
	public int handleItemClick(View itemView, View parentView,
			int position, Bundle config) {
		final RouteScenicPoint scenicPoint = this.scenicPoints.get(position);
		final int category = scenicPoint.getCategory();
		final String label = scenicPoint.getLabel();
		
		// The title id is resolved from the label key, so each label needs a matching string
		// resource.
		config.putInt("TopActionBarId", ResourceHelper.getInstance().getStringId(label));
		// Names the context for the next list and hands it the search centre and the sub-category.
		config.putString("list_item_adapter_context_name", ListItemAdapterContext.routeScenicPointsSubCatContextName);

		config.putInt("PeripheryLongitude", this.carLongitude.get());
		config.putInt("PeripheryLatitude", this.carLatitude.get());
		config.putInt("PeripheryPOICategory", category);

		config.putString("map_action_bar_title", label);
		
		// Returns 1 with config filled in for the next screen.
		return 1;
	}

}
