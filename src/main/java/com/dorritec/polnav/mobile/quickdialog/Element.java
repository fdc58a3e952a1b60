/*
 * Base of every quick dialog entry that Simple XML reads from attributes giving key, name, value,
 * visibility, icon and mode; subclasses supply the view type, target class, click handling and
 * view binding. Each element may own one Config, made by createConfig from its key, value and
 * mode, and isUnderLimit, updateConfigValue and syncConfigValue work on that Config and its
 * Configs. A changed value sets dirty state 3 on both the entry and the collection.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;

import org.simpleframework.xml.Attribute;

public abstract class Element {

	public static final int ELEMENT_VISIBLE_NO = 0;
	public static final int ELEMENT_VISIBLE_YES = 1;

	@Attribute
	protected String key;

	@Attribute
	protected String name;

	@Attribute(required = false)
	protected String value = "";

	@Attribute(required = false)
	protected int visible = ELEMENT_VISIBLE_YES;

	@Attribute
	protected String iconName;

	@Attribute(required = false)
	protected int mode=0;
	@Attribute(required = false)
	protected String subActivity="";
	@Attribute(required = false)
	protected String poiIcon="";
	protected Configs configs = null;
	protected Config config = null;
	protected PolnavAndroidApplication polnavApp = null;

	public abstract int getViewType();

	public abstract String getTargetClass();
	
	public abstract int handleClick(ContextListAdapter contextListAdapter, View adapteview, View v, int menuItemId, Bundle bundle);

	public abstract void bindView(View adapteview);

	/**
	 * Matches on the name attribute, not the key; strKey must be non-null or the equals call
	 * throws.
	 */
	public Element findElement(String strKey) {
		if (strKey.equals(this.name))
			return this;
		else
			return null;
	}

	public String getIconName() {
		return this.iconName;
	}

	public String getKey() {
		return this.key;
	}

	public int getMode() {
		return this.mode;
	}

	public String getName() {
		return this.name;
	}

	public String getValue2() {
		return this.value;
	}

	public int getVisible() {
		return this.visible;
	}

	// true while the comma separated config value holds fewer than six entries
	public boolean isUnderLimit() {
		// Example: a value of "a,b,c,d,e,f" splits into six parts and returns false; config must
		// already be set by createConfig or this throws.
		return config.getValue().split(",").length < 6;
	}

	/**
	 * Loads and then refreshes the collection on every call, so attaching twice reloads it twice.
	 */
	public void attachConfigs(Configs configs) {
		this.configs = configs;
		this.configs.load();
        this.configs.refresh();
	}

	/**
	 * Elements without a key get no Config; otherwise the value attribute serves both as initial
	 * value and as summary.
	 */
	public void createConfig(Configs configs) {
		
		if ((this.key == null) || (this.key.isEmpty()))
			return;

		this.config = configs.addConfig(this.key, this.value, this.mode, this.value);
		this.configs = configs;
	}

	public void updateConfigValue(String newValue) {
	    // Does nothing when no Config exists or the value is unchanged.
	    if (config != null && !config.getValue().equals(newValue)) {
	        config.setValue(newValue);
	        config.setDirtyState(3);
	        configs.setDirtyState(3);
	        // Only the quick_menu entry refreshes the whole collection after a change.
	        if (config.getKey().equals("quick_menu")) {
	            configs.refresh();
	        }
	    }
	}
	
	/**
	 * Pushes the XML value attribute back into the Config, the reverse direction of
	 * updateConfigValue; an unchanged value leaves both dirty states alone.
	 */
	public void syncConfigValue() {
		if (config == null)
			return;
		
		if (!config.getValue().equals(value)) {
			config.setValue(value);
			config.setDirtyState(3);
			configs.setDirtyState(3);
		}	
	}
	
	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPolnavApp(PolnavAndroidApplication polnavApp) {
		this.polnavApp = polnavApp;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}
}
