/*
 * A single keyed setting with a string value, label, summary, dirty state and mode, comparable to
 * other entries and attachable to a Configs collection.
 */
package com.dorritec.polnav.mobile.quickdialog;

public interface Config extends Comparable<Config> {

	String getKey();
	void setKey(String key);
	String getValue();
	void setValue(String value);
	String getSummary();
	void setLabel(String label);
	int getDirtyState();
	void setDirtyState(int dirtyState);
	Integer getMode();
	void setMode(Integer mode);

	void attachTo(Configs configs);

}
