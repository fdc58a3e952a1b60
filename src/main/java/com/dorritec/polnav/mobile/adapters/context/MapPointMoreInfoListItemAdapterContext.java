/*
 * Lists the points of interest currently selected on the map view panel and returns the user's
 * choice to the calling activity. The car position is read once in onCreateView into two native
 * int buffers, and every row measures its distance and bearing from that snapshot. A row tap
 * finishes the activity with RESULT_OK and the chosen index; hasMore finishes it with
 * RESULT_CANCELED.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

public class MapPointMoreInfoListItemAdapterContext extends
		BaseListItemAdapterContext {
	private final IntPointer carX = new IntPointer();
	private final IntPointer carY = new IntPointer();

	/**
	 * With null extras only the result code is set; otherwise the bundle travels in a new Intent.
	 * The activity finishes in both cases.
	 */
	private void finishWithResult(int resultCode, Bundle extras) {
		Activity activity = adapter.getActivity();
		if (extras != null) {
			Intent intent = new Intent();
			intent.putExtras(extras);
			activity.setResult(resultCode, intent);
		} else {
			activity.setResult(resultCode);
		}
		activity.finish();
	}

	@Override
	public void onCreateView() {
		super.onCreateView();
		// The car position is taken once here, so rows bound later still measure from this point
		// even if the car has moved.
		appContext.getNaviEngine().GetCurrentCarPos(carX, carY);
	}

	@Override
	public void setActionButton(Button actionButton) {

	}

	@Override
	public void setSearchEditText(WhereToGoCleanEditText searchEditText) {

	}

	@Override
	public void setScrollView(HorizontalScrollView scrollView) {

	}

	@Override
	public void setImageView(ImageView imageView) {

	}

	@Override
	public int getCount2() {
		return appContext.getMapViewPanel().GetSelectedPOICount();
	}

	@Override
	public boolean hasMore() {
		finishWithResult(Activity.RESULT_CANCELED, null);
		return false;
	}

	@Override
	public void setListLayout(LinearLayout listLayout) {

	}

	@Override
	public void setTitleView(TextView textView) {

	}

	@Override
	public void setBottomBar(LinearLayout bottomBar) {

	}

	@Override
	public String getRecordType() {
		return ActivityLauncher.POLNAV_MAP_CLASS_NAME;
	}

	@Override
	public void selectItem(int position) {

	}

	@Override
	public int handleItemClick(View parent, View view, int position,
			Bundle menuItem) {
		// Adds to the bundle passed in, so menuItem must be non-null; the caller reads
		// from_select_poi_list and select_poi_index from the result.
		menuItem.putBoolean("from_select_poi_list", true);
		menuItem.putInt("select_poi_index", position);
		finishWithResult(Activity.RESULT_OK, menuItem);
		return 0;
	}

	@Override
	public void setFooter(LinearLayout footer) {

	}

	@Override
	public void bindItemView(View parent, int position) {
		ListItemView itemView = (ListItemView) parent;
		Polnav6.sdkPOIId poiId = appContext.getMapViewPanel().GetSelectedPOI(position);
		itemView.setTextLogoImage(appContext.getPoiIconById(poiId));
		itemView.setTextLabelString(appContext.getPoiDisplayName(poiId));
		itemView.setDetailTextLabelString(appContext.getPoiHiCityName(poiId));
		Point lanDest = appContext.getPoiRoutePoint(poiId);
		// Distance runs from the stored car position to the POI's route point, not to its display
		// position.
		float distance = appContext.getNaviEngine().CalcDistance(carX.get(), carY.get(), lanDest.x, lanDest.y);
		itemView.setAccessoryDetailTextLabelString(appContext.formatDistance(distance));
		// The icon name embeds the azimuth computed from car orientation and the two points; for
		// example, an azimuth of 3 gives "list_vehicle_3_selector".
		itemView.setAccessoryDetailTextLabelImageName("list_vehicle_" +
				appContext.getAzimuthWithOffset(appContext.getConfigManager().GetCarOrientation(),
						carX.get(), carY.get(), lanDest.x, lanDest.y) + "_selector");
	}

}
