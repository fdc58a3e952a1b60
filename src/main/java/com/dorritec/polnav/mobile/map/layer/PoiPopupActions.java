/*
 * Handles the popup's buttons for the lot last clicked, keeping the click listener to reach the
 * layer, plus that lot and its marker. Navigate hands the activity to MultiRouteManager, close
 * dismisses the layer's popup, and favorite either opens a name dialog prefilled with the marker's
 * address, whose NameInputCallback later calls saveFavorite, or saves at once under that address
 * when shouldAskFavoriteName returns false.
 */
package com.dorritec.polnav.mobile.map.layer;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.PolnavMapActivity;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;

import app.parking.ParkingPoiInfo;

class PoiPopupActions implements NearbyParkingViewLayer.PopupListener {
	final PoiClickListener clickListener;
	final PoiMarker marker;
	final ParkingPoiInfo poi;
	PoiPopupActions(PoiClickListener listener, PoiMarker marker, ParkingPoiInfo poi) {
		this.clickListener = listener;
		this.marker = marker;
		this.poi = poi;
	}
   
	@Override
	public void onNavigate() {
		MultiRouteManager.getInstance().handleRouteRequest(clickListener.layer.activity);
	}
	@Override
	public void onDismiss() {
		clickListener.layer.parkingPopup.dismiss();
	}
	@Override
	public void onFavorite() {
		if( clickListener.layer.shouldAskFavoriteName() ) {
			final PolnavMapActivity activity = clickListener.layer.activity;
			DialogHelper.showEditTextDialog(activity, activity.getString(R.string.add_to_favorite), marker.getAddress(), 
					R.string.empty_name, R.string.save, new NameInputCallback(this), false);
		} else {
			clickListener.layer.saveFavorite(marker, poi, marker.getAddress());
		}
	}
}
