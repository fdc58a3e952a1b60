/*
 * Feeds a search list with phone-number POI matches from the native finder. getCount2 sizes the
 * list. bindItemView shows each match's name, city and phone, its distance from the car and a
 * direction icon. handleItemClick turns the chosen match into a stored PoiMarker and puts its id
 * in the bundle. Row binding and click handling both look the POI up by list position in the
 * finder's phone-input results. The six IntPointer fields are shared out-parameters for native
 * calls, overwritten on every call.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.javacpp.IntPointer;
import com.markupartist.android.widget.ActionBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.SearchActivity;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import net.londatiga.android.QuickAction;

public class PhoneNumberListItemAdapterContext extends SearchListItemAdapterContext implements ActionBarAndMenuCallbacks {

	/**
	 * Receive the POI point from GetPoiPt; reused by both bindItemView and handleItemClick.
	 */
	private final IntPointer poiX = new IntPointer();
	private final IntPointer poiY = new IntPointer();
	/**
	 * Filled by GetCurrentCarPos before distance and azimuth are computed from them.
	 */
	private final IntPointer carX = new IntPointer();
	private final IntPointer carY = new IntPointer();
	/**
	 * POI route point, later copied into the marker's level and score fields.
	 */
	private final IntPointer routeX = new IntPointer();
	private final IntPointer routeY = new IntPointer();

	private ActionBar actionBar;

	@Override
	public void setActionBar(ActionBar actionBar) {
		this.actionBar = actionBar;

	}

	@Override
	public void setSearchEditText(WhereToGoCleanEditText searchText) {
	}

	@Override
	public void setScrollView(HorizontalScrollView sv) {
	}

	@Override
	public void setImageView(ImageView iconView) {
	}

	@Override
	public void setQuickAction(QuickAction quickAction) {
		// Cast requires the adapter's context to be a SearchActivity; any other host throws
		// ClassCastException.
		SearchActivity sa = (SearchActivity) adapter.getContext();
		sa.setupCountryQuickAction(quickAction);
	}


	@Override
	public int getCount2() {
		// While a search is pending the list reports zero rows, as it also does when keyboardInput
		// is null.
		if (keyboardInput != null && !this.searchPending)
			return keyboardInput.getObjectCount();
		else
			return 0;
	}

	@Override
	public void setListLayout(LinearLayout listLayout) {

	}

	@Override
	public void setTitleView(TextView textView) {
	}

	@Override
	public void setBottomBar(LinearLayout bottombar) {

	}

	@Override
	public String getRecordType() {
		return ActivityLauncher.POLNAV_MAP_CLASS_NAME;
	}

	@Override
	public int handleItemClick(View v, View focusedView, int position, Bundle bundle) {
		Polnav6.sdkPOIId poiId = appContext.getDbFinder().Poi_GetPhoneInputObjAt(position);
		String poiName = appContext.getPoiDisplayName(poiId);
		appContext.getDbFinder().GetPoiPt(poiId, poiX, poiY);
		appContext.getDbFinder().GetPoiRoutePt(poiId, routeX, routeY);

		// The record is looked up or created by display name and POI point, so repeated clicks on
		// one POI reuse one marker.
		PoiMarker poiMarker = appContext.findOrCreateNamedRecord(poiName, 0, poiX.get(), poiY.get());
		// statuses 2 and 3 mean the marker still needs the POI details
		if (poiMarker.getStatus() == 2 || poiMarker.getStatus() == 3) {
			poiMarker.setDescription(poiName);
			poiMarker.setLabel(appContext.getPoiHiCityName(poiId));
			poiMarker.setPhone(appContext.getPoiPhoneNumber(poiId));
			poiMarker.setAlias(appContext.getPoiCategoryNameById(poiId));
			poiMarker.setTag(appContext.getPoiSubCategoryName(poiId));
			poiMarker.setRating(appContext.GetPoiIconCode(poiId));
			poiMarker.setWeight(appContext.GetPoiSubCategory(poiId));
			// The route point is stored in level and score, x then y.
			poiMarker.setLevel(routeX.get());
			poiMarker.setScore(routeY.get());
			poiMarker.setOpeningHours(appContext.getFullAddress(poiId));
			poiMarker.setGroupId((long) appContext.getLocalId(poiId));
			// History is saved only when the details were just filled in.
			appContext.saveHistory(poiMarker);
		}

		// The caller receives the marker id and a title in the bundle; the method always returns
		// 1.
		bundle.putLong("primary_key", poiMarker.getId());
		bundle.putString("map_action_bar_title", ResourceHelper.getInstance().getString(R.string.phonenum));
		return 1;
	}

	@Override
	public void setFooter(LinearLayout footer) {
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void bindItemView(View v, int position) {
		ListItemView itemView = (ListItemView) v;
		Polnav6.sdkPOIId poiId = appContext.getDbFinder().Poi_GetPhoneInputObjAt(position);
		appContext.getDbFinder().GetPoiPt(poiId, poiX, poiY);
		String poiName = appContext.getPoiDisplayName(poiId);
		// Gives text like "CityName(0123)", with no space before the parenthesis.
		String details = appContext.getPoiHiCityName(poiId) + "(" + appContext.getPoiPhoneNumber(poiId) + ")";
		// Car position is read on every bind, so each row reflects where the car is now.
		appContext.getNaviEngine().GetCurrentCarPos(carX, carY);
		String distance = appContext.getDistanceText(carX.get(), carY.get(),
				poiX.get(), poiY.get());
		String car = appContext.getAzimuthWithOffset(appContext.getConfigManager()
				.GetCarOrientation(), carX.get(), carY.get(), poiX.get(), poiY.get());
		
		itemView.setTextLogoImage(appContext.getPoiIconById(poiId));
		itemView.setTextLabelString(poiName);
		itemView.setDetailTextLabelString(details);
		itemView.setAccessoryDetailTextLabelString(distance);
		// An azimuth text X becomes the drawable name "list_vehicle_x_selector", lower-cased in
		// the default locale.
		itemView.setAccessoryDetailTextLabelImageName("list_vehicle_" + car.toLowerCase() + "_selector");
		// Truncating at the start keeps the end of long text visible.
		itemView.setEllipsize(TextUtils.TruncateAt.START);
	}

	

}
