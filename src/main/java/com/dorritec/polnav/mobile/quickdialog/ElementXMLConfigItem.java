/*
 * Leaf config node whose apply() only logs its name and value at debug level.
 */
package com.dorritec.polnav.mobile.quickdialog;

import com.dorritec.polnav.mobile.util.AppLogger;

public class ElementXMLConfigItem extends ElementXMLConfig {
	@Override
	public void apply() {
		AppLogger.debug2("ElementXMLConfigItem", "name:" + name + " value:" + value);
	}
}
