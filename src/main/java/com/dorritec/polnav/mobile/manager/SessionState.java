/*
 * Lazily created shared holder of session state: active and ready start false, and name and path
 * start empty.
 */
package com.dorritec.polnav.mobile.manager;

public class SessionState{
	private static SessionState instance = null;
	private boolean active = false;
	private String name = "";
	private String path = "";
	/**
	 * Fixed values 0 and 1, the same for every instance.
	 */
	public final int stateIndex = 0;
	public final int stateCount = 1;
	private boolean ready = false;
	public boolean isActive(){
		return active;
	}
	public String getPath(){
		return path;
	}
	public static SessionState getInstance(){
		if(instance == null){
			instance = new SessionState();
		}
		return instance;
	}
	public boolean isReady(){
		return ready;
	}
}
