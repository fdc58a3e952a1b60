package com.dorritec.polnav.mobile.activities;

import android.os.Bundle;

public class DeviceStorgeDCIMActivity extends GridItemActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// GridItemActivity.onCreate does the whole setup from the extras (adapter context, grid_item_activity
		// layout, top bar title, edit toolbar for "is_editing", grid adapter and item clicks), and only on a
		// fresh start with the app ready.
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
