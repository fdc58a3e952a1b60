package com.dorritec.polnav.mobile.manager;

import android.content.Context;

import com.dorritec.polnav.mobile.app.MobileApplication;

/**
 * Cloud synchronisation the map screen starts on resume: hands the application context on to the
 * member manager and its HTTP client, and restores the stored member session (refreshing an
 * expired token).
 */
public class CloudSyncManager {
	private static final CloudSyncManager instance = new CloudSyncManager();

	public static CloudSyncManager getInstance() {
		return instance;
	}

	public void startSync() {
		Context context = MobileApplication.getInstance();
		HttpMessageManager.getInstance().setContext(context);
		CloudMemberManager.getInstance().setContext(context);
		CloudMemberManager.getInstance().restoreSession();
	}
}
