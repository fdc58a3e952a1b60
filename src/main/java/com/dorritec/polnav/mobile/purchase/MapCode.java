/*
 * XML-mapped map code with dirname and name attributes; AddOnPurchaseItem uses the first code's
 * dirname as the main map folder.
 */
package com.dorritec.polnav.mobile.purchase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class MapCode {

	@Attribute
	private String dirname;

	@Attribute
	private String name;

	public String getDirname() {
		return dirname;
	}

	public String getName() {
		return name;
	}

	public void setDirname(String dirname) {
		this.dirname = dirname;
	}

	public void setName(String name) {
		this.name = name;
	}

}
