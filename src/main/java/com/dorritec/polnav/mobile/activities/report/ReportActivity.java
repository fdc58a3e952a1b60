/*
 * Base screen for sending a map error report: onCreate inflates the subclass layout, binds its
 * views through bindViews and fills them from the launching intent's extras. A submit tap passes
 * getReportType() as the error type into submitReport. That method builds a JSON body from the
 * extras, the device and member ids, the subclass error codes and the description, then posts it
 * through MsgManager. The submitting flag blocks repeat posts until reportCallback reports a
 * result: success closes the screen, and failure shows a toast and allows another try.
 */
package com.dorritec.polnav.mobile.activities.report;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.BasicActivity;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.MsgManager;
import com.dorritec.polnav.mobile.manager.ServerApiManager;
import com.dorritec.polnav.mobile.manager.ToastManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportActivity extends BasicActivity {

	/**
	 * Report types; the value from getReportType is sent as the JSON errorType field.
	 */
	protected static final int TYPE_POI = 0;
	protected static final int TYPE_ROAD = 1;

	/**
	 * Codes placed in the errorCodes array by the subclasses; 999 is the POI fallback when the
	 * second radio is chosen but no checkbox is ticked.
	 */
	protected static final int CODE_101 = 101;
	protected static final int CODE_102 = 102;
	protected static final int CODE_103 = 103;
	protected static final int CODE_104 = 104;
	protected static final int CODE_201 = 201;
	protected static final int CODE_202 = 202;
	protected static final int CODE_203 = 203;
	protected static final int CODE_OTHER = 999;

	protected static final int NO_SELECTION = -1;

	protected Bundle extras;
	protected EditText descriptionEdit;
	protected Button submitButton;

	/**
	 * Set just before posting and cleared only by a failure result. Success finishes the activity,
	 * and any result other than 0 or 1 leaves the flag set, so further taps do nothing.
	 */
	boolean submitting = false;
	int pendingErrorType = NO_SELECTION;

	protected final View.OnClickListener onSubmitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			submitFromClick(ReportActivity.this, getReportType());
		}
	};

	static void submitFromClick(ReportActivity activity, int errorType) {
		activity.submitReport(errorType);
	}

	// Result 0 means the report was accepted, 1 means it failed.
	private final MsgManager.ResultCallback reportCallback = new MsgManager.ResultCallback() {
		@Override
		public void onResult(int result) {
			if (result == 0) {
				ToastManager.getInstance().showResToastWithDuration(ReportActivity.this, R.string.map_report_success, Toast.LENGTH_SHORT);
				ReportActivity.this.finish();
			} else if (result == 1) {
				ToastManager.getInstance().showResToastWithDuration(ReportActivity.this, R.string.map_report_fail, Toast.LENGTH_SHORT);
				ReportActivity.this.submitting = false;
			}
		}
	};

	protected abstract int getTitleResId();

	protected abstract int getLayoutResId();

	protected abstract JSONArray buildErrorCodes();

	protected abstract int getReportType();

	protected abstract void bindViews();

	protected abstract void fillFromExtras();

	/**
	 * Falls back to a fixed text when the map database returns no info for the coordinates.
	 */
	private String getMapCode(int longitude, int latitude) {
		WCharPointer pointer = application.getDbFinder().GetMapInfoAt(longitude, latitude);
		if (pointer != null) {
			return pointer.getString();
		}
		return "Not get info";
	}

	private JSONObject buildReportJson(int errorType) {
		JSONObject json = new JSONObject();
		// If a put throws, the object built so far is returned. An exception on the first put
		// leaves it empty, which submitReport treats as failure.
		try {
			json.put("userId", CloudMemberManager.getInstance().getMemberId());
			String androidId = Settings.Secure.getString(this.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			json.put("deviceId", androidId);
			json.put("objName", extras.getString("RecordName"));
			json.put("mapCode", getMapCode(extras.getInt("RecordLongitude"), extras.getInt("RecordLatitude")));
			json.put("errorType", errorType);
			JSONArray errorCodes = buildErrorCodes();
			json.put("errorCodes", errorCodes);
			json.put("objId", extras.getLong("RecordLocalObjectId"));
			json.put("lng", extras.getInt("RecordLongitude"));
			json.put("lat", extras.getInt("RecordLatitude"));
			json.put("desc", descriptionEdit.getEditableText().toString());
			// Locale.US keeps the 14-digit stamp in ASCII digits whatever the device locale is.
			json.put("time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
			return json;
		} catch (JSONException exception) {
			exception.printStackTrace();
			return json;
		}
	}

	private void submitReport(int errorType) {
		if (submitting) {
			return;
		}
		this.pendingErrorType = errorType;
		// This build is only checked for emptiness. The posted body comes from a second
		// buildReportJson call, so the fields and the time stamp are read again.
		JSONObject json = buildReportJson(pendingErrorType);
		if (json.length() == 0) {
			ToastManager.getInstance().showResToastWithDuration(this, R.string.map_report_fail, Toast.LENGTH_SHORT);
			return;
		}
		submitting = true;
		MsgManager.getInstance().post(ServerApiManager.getInstance().getRequestUrl(3), buildReportJson(pendingErrorType), reportCallback);
	}

	/**
	 * The null checks let this run before bindViews has assigned these views. Disabling also drops
	 * focusability, so the edit text cannot take input.
	 */
	protected void setFormEnabled(boolean enabled) {
		if (submitButton != null) {
			submitButton.setEnabled(enabled);
		}
		if (descriptionEdit != null) {
			descriptionEdit.setEnabled(enabled);
			descriptionEdit.setFocusable(enabled);
			descriptionEdit.setFocusableInTouchMode(enabled);
			if (enabled) {
				descriptionEdit.requestFocus();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs only on a fresh start with the application ready; on recreation from saved
		// state no layout or views are set up. setContentView must come before bindViews so
		// findViewById can find the views, and extras must be read before fillFromExtras.
		if (savedInstanceState == null && application.isReady()) {
			setContentView(getLayoutResId());
			setTitleResource(getTitleResId());
			CloudMemberManager.getInstance().setActivity(this);
			extras = getIntent().getExtras();
			bindViews();
			fillFromExtras();
			// Keeps the keyboard hidden even though setFormEnabled(true) requests focus on the
			// description.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
}
