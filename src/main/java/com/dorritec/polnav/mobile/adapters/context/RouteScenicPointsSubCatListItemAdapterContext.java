/*
 * Lists POIs of one sub-category found along the route, using the category and search centre from
 * arguments the scenic points menu fills in. refresh asks the shared POI finder for a count, and
 * rows then read id, point and distance from that finder by position, so binding relies on the
 * result set of the last refresh. A click turns the POI into a stored record, fills in details for
 * certain record states, and passes the record's id and the title onward.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.views.ListItemView;

import java.util.Locale;

public class RouteScenicPointsSubCatListItemAdapterContext extends PeripheryResultListItemAdapterContext{
	private static final int SEARCH_START_INDEX = 0;
	/**
	 * Sub-category code taken from the menu's "PeripheryPOICategory".
	 */
	private int poiCategory = 0;
	/**
	 * Stays 0 until refresh runs, so the list is empty before the first query.
	 */
	private int poiCount = 0;
	
	private static final int SEARCH_MIN_DISTANCE = 0;
	private static final int SEARCH_MAX_DISTANCE = 3000000;
	private static final int SEARCH_PAGE_SIZE = 1000;
	
	/**
	 * Passed as the distance range of the along-route count query.
	 */
	private static final int SEARCH_RANGE = 1000;
	
	@Override
	public void onCreateView() {
		final Bundle arguments = this.arguments;
		
		this.poiCategory = arguments.getInt("PeripheryPOICategory");
		// Centre for the bearing arrow in bindItemView, taken from the car position the menu
		// captured.
		this.longitude = getArguments().getInt("PeripheryLongitude");
		this.latitude = getArguments().getInt("PeripheryLatitude");
	}

	@Override
	public void setImageView(ImageView poiLowerBarLayout) {
		
	}

	@Override
	public int getCount2() {
		return this.poiCount;
	}

	@Override
	public void setListLayout(LinearLayout resultLayout) {
		
	}

	@Override
	public void refresh(){
		// Queries up to SEARCH_PAGE_SIZE results from index 0, at distances from 0 to
		// SEARCH_RANGE; the position-based reads below use the finder's current result set.
		this.poiCount = this.appContext.getDbFinder().GetAlongRoutePoiCount(this.poiCategory, 
				SEARCH_PAGE_SIZE, SEARCH_START_INDEX, 
				SEARCH_MIN_DISTANCE, SEARCH_RANGE);

		// An empty result is reported with a short toast, and the list then shows no rows.
		if (this.poiCount == 0){
			final ToastManager manager = ToastManager.getInstance();
			manager.showResToastWithDuration(this.adapter.getActivity(), R.string.category_search_empty, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void setTitleView(TextView titleView) {
		
	}

	@Override
	public int handleItemClick(View itemView, View parentView,
			int position, Bundle config) {
		// Position indexes the finder's result set from the last refresh.
		final Polnav6.sdkPOIId poiId = this.appContext.getDbFinder().GetPoiIdAt(position);
		
		final String poiName = this.appContext.getPoiDisplayName(poiId);
		// poiX/poiY and routeX/routeY are shared scratch pointers, filled here and read right
		// after; each bind overwrites poiX/poiY.
		this.appContext.getDbFinder().GetPoiPt(poiId, this.poiX, this.poiY);
		this.appContext.getDbFinder().GetPoiRoutePt(poiId, this.routeX, this.routeY);
		
		// Looks up or creates a record keyed by the name and the POI point.
		final PoiMarker poiMarker = this.appContext.findOrCreateNamedRecord(poiName, 0, this.poiX.get(), this.poiY.get());
		
		// only marker types 2 and 3 get the POI details and are saved
		if (poiMarker.getStatus() == 2 || 
				poiMarker.getStatus() == 3) {
			poiMarker.setDescription(poiName);
			poiMarker.setLabel(this.appContext.getFullAddress(poiId));
			poiMarker.setPhone(this.appContext.getPoiPhoneNumber(poiId));
			poiMarker.setAlias(this.appContext.getPoiCategoryNameById(poiId));
			poiMarker.setTag(this.appContext.getPoiSubCategoryName(poiId));
			poiMarker.setRating(this.appContext.GetPoiIconCode(poiId));
			poiMarker.setWeight(this.appContext.GetPoiSubCategory(poiId));
			// The route point is stored in level and score.
			poiMarker.setLevel(this.routeX.get());
			poiMarker.setScore(this.routeY.get());
			poiMarker.setOpeningHours(this.appContext.getFullAddress(poiId));
			poiMarker.setGroupId((long) this.appContext.getLocalId(poiId));
			
			this.appContext.saveHistory(poiMarker);
		}
		
		// The record's id and the title passed down by the menu go to the next screen.
		config.putLong("primary_key", poiMarker.getId());
		config.putString("setting_top_action_bar_name", 
				getArguments().getString("map_action_bar_title"));
		
		return 1;
	}

	@Override
	public void setFooter(LinearLayout footer) {
		
	}

	@Override
	public void bindItemView(View view, int position) {
		final ListItemView item = (ListItemView)view;
		
		final Polnav6.sdkPOIId poiId = this.appContext.getDbFinder().GetPoiIdAt(position);
		this.appContext.getDbFinder().GetPoiPt(poiId, this.poiX, this.poiY);
		
		final String name = this.appContext.getPoiDisplayName(poiId);
		final String address = this.appContext.getFullAddress(poiId);
		final String distance = this.appContext.formatDistance(this.appContext.getDbFinder().GetPoiDistance(position));
		
		final int carDirection = this.appContext.getConfigManager().GetCarOrientation();
		// Bearing from the search centre to the POI, offset by the car's orientation.
		final String bearing = this.appContext.getAzimuthWithOffset(carDirection, this.longitude, this.latitude, this.poiX.get(), this.poiY.get());
		
		item.setTextLogoImage(this.appContext.getPoiIconById(poiId));
		item.setTextLabelString(name);
		item.setDetailTextLabelString(address);
		item.setAccessoryDetailTextLabelString(distance);
		// Picks the arrow drawable by name: a bearing of "NE" would select
		// "list_vehicle_ne_selector".
		item.setAccessoryDetailTextLabelImageName("list_vehicle_" + 
				bearing.toLowerCase(Locale.US) + "_selector");
		
		item.setEllipsize(TextUtils.TruncateAt.START);
	}
}
