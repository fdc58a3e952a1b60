/*
 * Opens the shared parking popup for a tapped icon, whose Integer tag is its position in the
 * layer's parkingPois. The selected marker is reset to id 0 and filled from that lot, a new
 * PoiPopupActions binds marker and lot, and a popup that is already showing only has its content
 * swapped.
 */
package com.dorritec.polnav.mobile.map.layer;

import android.view.Gravity;
import android.view.View;

import com.dorritec.polnav.mobile.dao.PoiMarker;

import app.parking.ParkingPoiInfo;

class PoiClickListener implements View.OnClickListener {
	final NearbyParkingViewLayer layer;
	PoiClickListener(NearbyParkingViewLayer layer) {
		this.layer = layer;
	}
	@Override
	public void onClick(View view) {
		Object tag = view.getTag();
		if( tag instanceof Integer ) {
			int index = ((Integer)tag).intValue();
			ParkingPoiInfo poi = layer.parkingPois.get(index);
			PoiMarker marker = layer.activity.getMapView().getSelectedRecord();
			marker.setId(0L);
			layer.mainController.fillFullRecord(marker, poi.getPoiId());
			if( layer.parkingPopup == null ) {
				layer.parkingPopup = new NearbyParkingViewLayer.ParkingPopup(layer.activity);
			}
			layer.parkingPopup.setListener(new PoiPopupActions(this, marker, poi));
			layer.parkingPopup.setPoi(poi);
			if( !layer.parkingPopup.isShowing() ) {
				layer.parkingPopup.showAtLocation(layer, Gravity.CENTER, 0, 0);
			}
		}
	}
}
