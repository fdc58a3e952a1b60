package com.dorritec.polnav.mobile.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dorritec.polnav.mobile.R;

public class DeviceStorgeDCIMActivity extends GridItemActivity {


	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			adapter.handleItemClick(itemData, navigator, view, position);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs only on a fresh start with the app ready; when recreated from saved state
		// nothing here is rebuilt.
		if(savedInstanceState == null && application.isReady()){
			extras = getIntent().getExtras();
			initAdapter();
			setContentView(R.layout.grid_item_activity);
			// getInt returns 0 for a missing key, so an absent id keeps the default top bar id.
			if(extras.getInt("TopActionBarId") != 0){
				setTopActionBarId(extras.getInt("TopActionBarId"));
			}
			if(extras.getString("top_action_bar_name") != null){
				setTopActionBarName(extras.getString("top_action_bar_name"));
			}
			if(extras.getBoolean("is_editing")){
				editView.setVisibility(View.VISIBLE);
				editHelper.setup(editView);
			}
			gridView = (GridView)findViewById(R.id.grid_item_activity_gridview);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(itemClickListener);
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
