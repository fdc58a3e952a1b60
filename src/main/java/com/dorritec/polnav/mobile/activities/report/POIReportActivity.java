/*
 * Builds a point-of-interest report form on top of ReportActivity, supplying its layout, title,
 * views and the error codes that go into the posted report. The radio group listener drives the
 * form: the first radio disables and clears the three checkboxes, the second enables them, and
 * clearing the group disables the description and submit button. buildErrorCodes reads the same
 * radio and checkbox state when the base class assembles the report JSON, so the codes match what
 * is on screen at submit time.
 */
package com.dorritec.polnav.mobile.activities.report;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;

import org.json.JSONArray;

public class POIReportActivity extends ReportActivity {

	private TextView nameView;
	private TextView addressView;
	private TextView phoneView;

	private RadioButton radio1;
	private RadioButton radio2;

	private CheckBox checkBox1;
	private CheckBox checkBox3;
	private CheckBox checkBox2;

	private final RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Reads the group's current selection rather than checkedId; -1 means the group was
			// cleared, which disables the description and submit button.
			int selectedId = group.getCheckedRadioButtonId();
			if (selectedId != -1) {
				switch (selectedId) {
					case R.id.poi_report_radio_1:
						POIReportActivity.applyRadioSelection(POIReportActivity.this, false);
						POIReportActivity.this.setFormEnabled(true);
						break;
					case R.id.poi_report_radio_2:
						POIReportActivity.applyRadioSelection(POIReportActivity.this, true);
						POIReportActivity.this.setFormEnabled(true);
						break;
					default:
						break;
				}
			} else {
				POIReportActivity.this.setFormEnabled(false);
			}
		}
	};

	/**
	 * Forwards to setCheckBoxesEnabled: true for the second radio, false for the first.
	 */
	static void applyRadioSelection(POIReportActivity activity, boolean enabled) {
		activity.setCheckBoxesEnabled(enabled);
	}

	private void setCheckBoxesEnabled(boolean enabled) {
		checkBox1.setEnabled(enabled);
		checkBox3.setEnabled(enabled);
		checkBox2.setEnabled(enabled);
		// Disabling also unchecks every box, so codes ticked under the second radio are not sent
		// after switching to the first.
		if (!enabled) {
			checkBox1.setChecked(false);
			checkBox3.setChecked(false);
			checkBox2.setChecked(false);
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.report_type_poi;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.poi_report_activity;
	}

	@Override
	protected JSONArray buildErrorCodes() {
		JSONArray codes = new JSONArray();
		// The first radio yields only 104. Under the second radio, codes follow the checkbox order
		// 1, 3, 2. For example, boxes 3 and 2 checked give [103, 102], and no box checked gives
		// [999]. With neither radio checked the array stays empty.
		if (radio1.isChecked()) {
			codes.put(CODE_104);
		} else if (radio2.isChecked()) {
			if (checkBox1.isChecked()) { codes.put(CODE_101); }
			if (checkBox3.isChecked()) { codes.put(CODE_103); }
			if (checkBox2.isChecked()) { codes.put(CODE_102); }
			if (codes.length() == 0) { codes.put(CODE_OTHER); }
		}
		return codes;
	}

	@Override
	protected int getReportType() {
		return TYPE_POI;
	}

	@Override
	protected void bindViews() {
		nameView = (TextView) findViewById(R.id.poi_report_name);
		addressView = (TextView) findViewById(R.id.poi_report_addr);
		phoneView = (TextView) findViewById(R.id.poi_report_phone);

		RadioGroup group = (RadioGroup) findViewById(R.id.poi_report_radiogroup);
		radio1 = (RadioButton) findViewById(R.id.poi_report_radio_1);
		radio2 = (RadioButton) findViewById(R.id.poi_report_radio_2);
		group.setOnCheckedChangeListener(checkedChangeListener);

		checkBox1 = (CheckBox) findViewById(R.id.poi_report_checkbox_1);
		checkBox2 = (CheckBox) findViewById(R.id.poi_report_checkbox_2);
		checkBox3 = (CheckBox) findViewById(R.id.poi_report_checkbox_3);

		descriptionEdit = (EditText) findViewById(R.id.poi_report_edittext);
		submitButton = (Button) findViewById(R.id.poi_report_btn);
		submitButton.setOnClickListener(onSubmitClickListener);

		// Starts with the description and submit button enabled, but the checkboxes stay off until
		// the second radio is picked.
		setFormEnabled(true);
		setCheckBoxesEnabled(false);
	}

	@Override
	protected void fillFromExtras() {
		// A missing key gives a null string from the Bundle.
		String name = extras.getString("RecordName");
		String addr = extras.getString("RecordAddr");
		String phone = extras.getString("RecordPhone");

		nameView.setText(name);
		addressView.setText(addr);
		phoneView.setText(phone);
	}
}
