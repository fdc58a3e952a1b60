/*
 * Fills a screen of text views from a shared GPS state object and the navigation engine, and keeps
 * it current while the screen is in the foreground. onCreate and onConfigurationChanged inflate
 * the layout, take MobileApplication.gpsSetup as gpsState and call updateAll. onResume registers
 * the activity with ListenerManager and onPause removes it, so onFinished2 callbacks refresh every
 * field only between those two calls. Each update method looks up its own views and returns
 * quietly when the state or a view is missing.
 */
package com.dorritec.polnav.mobile.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.GpsSetup;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.FcdManager;
import com.dorritec.polnav.mobile.manager.FinishListener;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class GpsInfoActivity extends BasicActivity implements
		FinishListener {

	/**
	 * Stays null until a layout has been set up; every update method except speed and positioning
	 * mode returns early while it is null.
	 */
	private GpsSetup gpsState = null;
	private final FcdManager gpsManager = FcdManager.getInstance();
	
	/**
	 * Output buffers of 24 wide characters for the engine's formatting calls; updateAltitude and
	 * updateSpeed both write into them and read them back right away, so each call overwrites what
	 * the previous one left.
	 */
	private final WCharPointer altitudeBuffer = new WCharPointer(24);
	private final WCharPointer unitBuffer = new WCharPointer(24);
	/**
	 * Built from a pattern alone, so the AM/PM text follows the device's default locale; it is
	 * used only when the time_format setting selects it.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

	private void updateAltitude() {
		if (gpsState == null) {
			return;
		}

		TextView altitudeTextView = (TextView) findViewById(R.id.gps_info_altitude_value);
		TextView altitudeUnitTextView = (TextView) findViewById(R.id.gps_info_altitude_unit);
		if (altitudeTextView == null || altitudeUnitTextView == null) {
			return;
		}
		// The engine converts the raw altitude into the configured distance units, writing the
		// number into altitudeBuffer and the unit name into unitBuffer.
		navEngine.getConfigManager().GetDistanceFormat(gpsState.altitude, altitudeBuffer, unitBuffer);
		
		// The unit text returned by the engine is used as a key for a localized string before
		// display.
		String unit = ResourceHelper.getInstance().getLocalizedString(unitBuffer.getString());
		altitudeTextView.setText(altitudeBuffer.getString());
		altitudeUnitTextView.setText(unit);
	}

	private void updateSatelliteSignal() {
		if (gpsState == null) {
			return;
		}

		TextView satelliteSignalTextView = (TextView) findViewById(R.id.gps_info_satellite_signal);
		if (satelliteSignalTextView == null) {
			return;
		}

		// A zero or negative count shows "0", which also keeps the division below from running
		// with a zero divisor.
		if (gpsState.satelliteCount <= 0) {
			satelliteSignalTextView.setText("0");
		} else {
			// Shows the mean of the first satelliteCount entries of satelliteAzimuth to two
			// decimals, e.g. 120, 240 and 90 over three satellites sum to 450 and give 150.00.
			float value = 0;
			for (int i = 0; i < gpsState.satelliteCount; ++i) {
				value += gpsState.satelliteAzimuth[i];
			}
			value /= gpsState.satelliteCount;

			satelliteSignalTextView.setText(String.format(Locale.US, "%.2f",
					value));
		}
	}

	private void updateDate() {
		if (gpsState == null) {
			return;
		}

		TextView dateTextView = (TextView) findViewById(R.id.gps_info_date);
		if (dateTextView == null) {
			return;
		}

		// Displays the fix, RMC and GSV sentence counters joined by slashes, e.g. 12/30/45.
		String s = gpsState.fixSentences + "/" + gpsState.rmcSentences + "/"
				+ gpsState.gsvSentences;
		dateTextView.setText(s);
	}

	private void updateCoordinates() {
		if (gpsState == null) {
			return;
		}

		TextView longitudeTextView = (TextView) findViewById(R.id.gps_info_longitude);
		TextView latitudeTextView = (TextView) findViewById(R.id.gps_info_latitude);
		if (longitudeTextView == null || latitudeTextView == null) {
			return;
		}
		// The check takes degrees scaled by 100000 and truncated to int, e.g. 116.397128 becomes
		// 11639712.
		Polnav6.CDbFinder dbFinder = navEngine.getDbFinder();
		if(dbFinder.IsCoordinateShownIllegal(
					(int)(gpsState.longitude * 100000),
					(int)(gpsState.latitude * 100000))) {
			// When the engine flags the position, the alert text takes the longitude view and the
			// latitude view is hidden.
			longitudeTextView.setText(getResources().getString(R.string.china_gps_info_alert));
			latitudeTextView.setVisibility(View.GONE);
		} else {
			// Only strictly positive values get E or N; zero and negatives take the W or S branch
			// and are printed with their own sign, six decimals and a degree sign.
			longitudeTextView
					.setText(gpsState.longitude > 0 ? String.format(Locale.US,
							"E%.6f", gpsState.longitude) + "\u00B0" : String
							.format(Locale.US, "W%.6f", gpsState.longitude)
							+ "\u00B0");
			latitudeTextView
					.setText(gpsState.latitude > 0 ? String.format(Locale.US,
							"N%.6f", gpsState.latitude) + "\u00B0" : String
							.format(Locale.US, "S%.6f", gpsState.latitude)
							+ "\u00B0");
		}
	}

	private void updatePositioningMode() {
		TextView positioningModeTextView = (TextView) findViewById(R.id.gps_info_positioning_mode);
		if (positioningModeTextView == null) {
			return;
		}

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		int fixMode = navEngine.getConfigManager().GetGPSInfoFixMode();
		// If the location service is unavailable the provider check is skipped and the engine's
		// fix mode decides; only an explicitly disabled GPS provider shows none.
		if (locationManager != null
				&& !locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			positioningModeTextView.setText(R.string.none);
		}
		else {
			// Fix mode 1 shows the positioning text, any other value the located text.
			if (fixMode == 1) {
				positioningModeTextView.setText(R.string.positioning);
			} else {
				positioningModeTextView.setText(R.string.located);
			}
		}
	}

	private void updateSatelliteNumber() {
		if (gpsState == null) {
			return;
		}

		TextView satelliteNumberTextView = (TextView) findViewById(R.id.gps_info_satellite_number);
		if (satelliteNumberTextView == null) {
			return;
		}

		satelliteNumberTextView.setText(String.valueOf(gpsState.gnssCount));
	}

	private void updateSpeed() {
		TextView speedTextView = (TextView) findViewById(R.id.gps_info_speed_value);
		TextView speedUnitTextView = (TextView) findViewById(R.id.gps_info_speed_unit);
		if (speedTextView == null || speedUnitTextView == null) {
			return;
		}
		// The current speed is rounded up to a whole number before formatting, e.g. 42.1 becomes
		// 43.0.
		double speed = Math.ceil(navEngine.getNaviEngine().GetCurrentSpeed());
		// Reuses the altitude buffers; unlike altitude, the unit string is shown as returned,
		// without localization.
		navEngine.getConfigManager().GetSpeedFormat(speed, altitudeBuffer, unitBuffer);
        speedTextView.setText(altitudeBuffer.getString());
        speedUnitTextView.setText(unitBuffer.getString());
	}

	private void updateTime() {
		if (gpsState == null) {
			return;
		}

		TextView timeTextView = (TextView) findViewById(R.id.gps_info_time);
		if (timeTextView == null) {
			return;
		}
		
		// The default text is the GSA, VTG and GGA sentence counters joined by colons; it is
		// replaced only when a time_format config exists with the value "1".
		String result = gpsState.gsaSentences + ":" + gpsState.vtgSentences + ":"
				+ gpsState.ggaSentences;
		Config c = ConfigManager.getInstance().findConfig("Configuration", "time_format");
		if (c != null) {
			String timeFormat = c.getValue();
			// "1" selects the 12-hour clock format
			if (String.valueOf(1).equals(timeFormat)) {
				result = this.timeFormat.format(gpsState.timestamp);
			}
		}
		timeTextView.setText(result);
	}

	/**
	 * Each method looks up its own views and consumes the shared buffers right after writing them,
	 * so none depends on another having run first.
	 */
	private void updateAll() {
		updateDate();
		updateTime();
		updateCoordinates();
		updateSpeed();
		updateAltitude();
		updateSatelliteNumber();
		updateSatelliteSignal();
		updatePositioningMode();
	}

	@Override
	public void onFinished2() {
		updateAll();
		View v = findViewById(R.id.gps_info_activity_layout);
		if(v != null) {
			v.invalidate();
		}
		gpsManager.onLocationUpdate(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The layout is inflated again for the new configuration, so every field must be filled
		// again from gpsState.
		super.onConfigurationChanged(newConfig);

		setContentView(R.layout.gps_info_activity);
		setTitleResource(R.string.gps_info);
		gpsState = MobileApplication.gpsSetup;

		updateAll();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup runs only on a fresh start with an initialized application; otherwise no layout is
		// set here and gpsState stays null.
		if (savedInstanceState == null && application.isInitialized()) {
			setContentView(R.layout.gps_info_activity);
			setTitleResource(R.string.gps_info);
			gpsState = MobileApplication.gpsSetup;

			updateAll();
		}
	}

	@Override
	protected void onPause() {
		// Unregistering on pause stops onFinished2 refreshes while the screen is not in the
		// foreground; onResume registers again.
		ListenerManager.getInstance().removeGuidaleListener(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ListenerManager.getInstance().putGuidaleListener(this);
	}
}
