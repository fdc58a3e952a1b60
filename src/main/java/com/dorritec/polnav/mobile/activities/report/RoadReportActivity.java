/*
 * Builds a road report form on ReportActivity with a name, a city and three exclusive radio
 * choices. Picking any radio enables the description and submit button, and clearing the group
 * disables them. buildErrorCodes turns the checked radio into one code when the report is built.
 */
package com.dorritec.polnav.mobile.activities.report;

import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;

import org.json.JSONArray;

public class RoadReportActivity extends ReportActivity {

	private TextView nameView;
	private TextView cityView;

	private RadioButton radio1;
	private RadioButton radio2;
	private RadioButton radio3;

	private final RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Uses the group's current selection; -1 means nothing is checked.
			int selectedId = group.getCheckedRadioButtonId();
			if (selectedId != -1) {
				switch (selectedId) {
					case R.id.road_report_radio_1:
					case R.id.road_report_radio_2:
					case R.id.road_report_radio_3:
						RoadReportActivity.this.setFormEnabled(true);
						break;
					default:
						break;
				}
			} else {
				RoadReportActivity.this.setFormEnabled(false);
			}
		}
	};

	@Override
	protected int getTitleResId() {
		return R.string.report_type_road;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.road_report_activity;
	}

	@Override
	protected JSONArray buildErrorCodes() {
		JSONArray codes = new JSONArray();
		// Each radio maps to a single code: 201, 202 or 203. With no radio checked the array is
		// empty.
		if (radio1.isChecked()) {
			codes.put(CODE_201);
		} else if (radio2.isChecked()) {
			codes.put(CODE_202);
		} else if (radio3.isChecked()) {
			codes.put(CODE_203);
		}
		return codes;
	}

	@Override
	protected int getReportType() {
		return TYPE_ROAD;
	}

	/**
	 * Unlike the POI form, this does not call setFormEnabled, so the form starts in whatever
	 * enabled state the layout gives.
	 */
	@Override
	protected void bindViews() {
		nameView = (TextView) findViewById(R.id.road_report_name);
		cityView = (TextView) findViewById(R.id.road_report_city);

		RadioGroup group = (RadioGroup) findViewById(R.id.road_report_radiogroup);
		radio1 = (RadioButton) findViewById(R.id.road_report_radio_1);
		radio2 = (RadioButton) findViewById(R.id.road_report_radio_2);
		radio3 = (RadioButton) findViewById(R.id.road_report_radio_3);
		group.setOnCheckedChangeListener(checkedChangeListener);

		descriptionEdit = (EditText) findViewById(R.id.road_report_edittext);
		submitButton = (Button) findViewById(R.id.road_report_btn);
		submitButton.setOnClickListener(onSubmitClickListener);
	}

	@Override
	protected void fillFromExtras() {
		String name = extras.getString("RecordName");
		String city = extras.getString("RecordCity");
		nameView.setText(name);
		cityView.setText(city);
	}
}
