package com.dorritec.polnav.mobile.manager;

/**
 * Callback reporting whether a manager operation succeeded or failed.
 */
public interface ManagerCallback {
	public void onSuccess();
	public void onFailure();
}
