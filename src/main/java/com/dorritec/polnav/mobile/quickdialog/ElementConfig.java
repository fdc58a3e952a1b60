/*
 * A single key/value setting, read from and written to XML attributes by Simple XML, in which mode
 * and defaultValue are optional. Settings compare by key, so a list of them can be sorted and
 * searched by binary search. Any change flag set on one is passed on to its owning Configs.
 */
package com.dorritec.polnav.mobile.quickdialog;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class ElementConfig implements Config {
	@Attribute
	String key;
	@Attribute
	String value;
	@Attribute(required=false)
	String mode;
	@Attribute(required=false)
	String defaultValue;
	/**
	 * ElementConfigs reads flag 2 as an entry added in memory and flag 3 as one whose value reload
	 * restores from the file.
	 */
	int configChanged = 0;
	
	/**
	 * This is the ordering that ElementConfigs uses for sorting and binary search; a null key here
	 * throws NullPointerException.
	 */
	public int compareKey( Config another )
	{
		return getKey().compareTo(another.getKey());
	}
	
	Configs owner;
	

	@Override
	public void setConfigChanged(int value) {
		configChanged = value;
		// setOwner must be called first, or this throws NullPointerException; getOrAddConfig sets
		// the owner before it sets the flag.
		owner.setConfigChanged(value);
	}

	@Override
	public void setOwner(Configs configs) {
		this.owner = configs;
	}

	@Override
	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public void setOptionalInt(Integer n) {
		
	}

	@Override
	public void setDefaultValue(String v) {
		defaultValue = v;
	}
	@Override
	public int compareTo(Object arg0) {
		return compareKey((Config)arg0);
	}
	
	@Override
	public String getKey() {
		return key;
	}
	
	public void setMode(String mode) {
		this.mode = mode;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public Integer getOptionalInt() {
		return null;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public int getConfigChanged() {
		return configChanged;
	}
}
