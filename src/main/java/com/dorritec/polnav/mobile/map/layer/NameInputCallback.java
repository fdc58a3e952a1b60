/*
 * Receives the text from the favorite-name dialog opened by PoiPopupActions and, only when the
 * positive button closed it, saves the clicked lot as a favorite under that text.
 */
package com.dorritec.polnav.mobile.map.layer;

import android.content.DialogInterface;

import com.dorritec.polnav.mobile.comm.DialogHelper;

class NameInputCallback implements DialogHelper.TextInputCallback {
	final PoiPopupActions popupActions;
	NameInputCallback(PoiPopupActions popupActions) {
		this.popupActions = popupActions;
	}
	
	@Override
	public void onResult(DialogInterface dialog, int which, String value) {
		if( which == DialogInterface.BUTTON_POSITIVE ) {
			popupActions.clickListener.layer.saveFavorite(popupActions.marker, popupActions.poi, value);
		}
	}
}
