/*
 * Shows a map selection list: a SelectMapListItemAdapterContext receives the intent extras and the
 * navigation engine, builds its view and feeds a ContextListAdapter shown in a drag-and-drop list
 * view, whose item clicks go back to that adapter by position. The context also gets the toolbar.
 */
package com.dorritec.polnav.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.adapters.context.SelectMapListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.views.DragNDropListView;

public class SelectMapActivity extends Activity {
	private ContextListAdapter mapAdapter;

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			mapAdapter.onItemClick(view, position);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_item_activity);
		PolnavAndroidApplication navEngine;
		navEngine = MobileApplication.getInstance().getNavEngine();

		ToolBar actionBar = (ToolBar) findViewById(R.id.list_item_activity_toolbar);

		DragNDropListView dndListView = (DragNDropListView) findViewById(R.id.list_item_activity_dragndroplistview);
		dndListView.setContext(this);
		// Close-drag mode is switched on before the adapter is attached.
		dndListView.setIsCloseDragMode(true);
		dndListView.setVisibility(View.VISIBLE);


		SelectMapListItemAdapterContext context = new SelectMapListItemAdapterContext();


		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		context.setArguments(extras);
		context.setAppContext(navEngine);
		// onCreateView runs after the arguments and engine are set and before the adapter wraps
		// the context.
		context.onCreateView();

		mapAdapter = new ContextListAdapter(this, this, context);

		dndListView.setAdapter(mapAdapter);
		dndListView.setOnItemClickListener(itemClickListener);

		context.setToolBar(actionBar);
		this.setTitle(R.string.select_map_activity_title);

	}

	/**
	 * The empty body swallows the back key, so pressing back does not finish this screen.
	 */
	@Override
	public void onBackPressed()
	{
	}
}
