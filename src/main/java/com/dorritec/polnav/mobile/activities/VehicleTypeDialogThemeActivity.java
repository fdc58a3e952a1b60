/*
 * Runs the vehicle type screen in a dialog-sized window, resized at creation and on every
 * configuration change. Portrait uses 90% of the display width and 70% of its height, landscape
 * the reverse, so a 1080 by 1920 portrait display gives a 972 by 1344 window.
 */
package com.dorritec.polnav.mobile.activities;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

public class VehicleTypeDialogThemeActivity extends VehicleTypeActivity {
	private void applyDialogSize(Configuration newConfig) {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		WindowManager.LayoutParams params = getWindow().getAttributes();

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			params.height = (int) (size.y * 0.7);
			params.width = (int) (size.x * 0.9);
		} else {
			params.height = (int) (size.y * 0.9);
			params.width = (int) (size.x * 0.7);
		}

		// The edited attributes only take effect once set back on the window.
		getWindow().setAttributes(params);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyDialogSize(newConfig);

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyDialogSize(getResources().getConfiguration());
	}
}
