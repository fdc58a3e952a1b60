package com.dorritec.polnav.mobile.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;

/**
 * What the map screens ask about the navigation: whether the engine is guiding and whether the map
 * screen was opened on a traffic event. init is called by the map screen once the engine is ready.
 */
public class NavigationState {
	private static NavigationState instance = null;
	private PolnavAndroidApplication navEngine = null;
	private Activity activity = null;

	/** A change of connectivity redraws the map, so traffic shown on it follows the network. */
	public final MobileApplication.NetworkListener connectivityReceiver = new MobileApplication.NetworkListener() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	public static synchronized NavigationState getInstance() {
		if (instance == null) {
			instance = new NavigationState();
		}
		return instance;
	}

	public void init(PolnavAndroidApplication navEngine, Activity activity) {
		this.navEngine = navEngine;
		this.activity = activity;
	}

	public boolean isNavigating() {
		return navEngine != null && navEngine.getNaviEngine().IsNavi();
	}

	/** The map screen was opened on a traffic event (its intent carries the event's id). */
	public boolean hasEventInfo() {
		return activity != null && activity.getIntent() != null
				&& activity.getIntent().getStringExtra("event_poi_id") != null;
	}

	/**
	 * The event type the database finder gives for a selected event, as the event list's type
	 * (TrafficEvent_GetTypeAt), which the event panel reads: both use the same codes.
	 */
	public int convertEventType(int type) {
		return type;
	}

	/** Draws the map again, e.g. after the traffic setting changed. */
	public void refresh() {
		if (navEngine != null) {
			navEngine.redrawLater();
		}
	}

	/** The member's login changed: the map is drawn again with it. */
	public void save() {
		refresh();
	}
}
