package com.dorritec.polnav.mobile.manager;

/**
 * Told by ListenerManager when the engine's voice starts (acquire) and stops (release) playing.
 */
public interface ManagerCallback {
	public void acquire();
	public void release();
}
