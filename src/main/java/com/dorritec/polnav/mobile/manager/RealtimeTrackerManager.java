package com.dorritec.polnav.mobile.manager;

import android.app.Activity;

/**
 * Realtime tracking, switched by the setting config_realtime_tracker. The tracking service is not
 * part of this build: this stand-in only keeps the switch and whether start found it on.
 */
public class RealtimeTrackerManager {
	public static final RealtimeTrackerManager INSTANCE = new RealtimeTrackerManager();

	private boolean enabled = false;
	private boolean running = false;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void start(Activity activity) {
		running = enabled;
	}
}
