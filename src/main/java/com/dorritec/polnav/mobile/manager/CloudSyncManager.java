package com.dorritec.polnav.mobile.manager;

/**
 * Cloud synchronisation the map screen starts on resume. The cloud service is not part of this
 * build: this stand-in starts nothing.
 */
public class CloudSyncManager {
	private static final CloudSyncManager instance = new CloudSyncManager();

	public static CloudSyncManager getInstance() {
		return instance;
	}

	public void startSync() {
	}
}
