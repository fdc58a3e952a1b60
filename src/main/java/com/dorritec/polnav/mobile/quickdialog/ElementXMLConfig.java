/*
 * Base for name/value nodes mapped from XML attributes by Simple XML, with apply() as an
 * overridable hook that does nothing by default.
 */
package com.dorritec.polnav.mobile.quickdialog;

import org.simpleframework.xml.Attribute;

public abstract class ElementXMLConfig {
	@Attribute
	String name;

	@Attribute
	String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void apply() {

	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
