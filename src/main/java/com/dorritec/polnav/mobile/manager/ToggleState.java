/*
 * Keeps one lazily created, shared on/off flag that starts disabled and changes only through
 * setEnabled.
 */
package com.dorritec.polnav.mobile.manager;

public class ToggleState{
	private static ToggleState instance = null;
	private boolean enabled = false;
	public static final String VERSION_TAG = "r1";
	public static ToggleState getInstance(){
		if(instance == null){
			instance = new ToggleState();
		}
		return instance;
	}
	private ToggleState(){}
	public boolean isEnabled(){
		return enabled;
	}
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}
}
