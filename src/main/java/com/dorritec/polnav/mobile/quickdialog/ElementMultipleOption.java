/*
 * Section of multiple-choice items that turns a comma separated list of option values into a comma
 * separated list of the matching item names. getSelectedName reads the Config value,
 * getSelectedNames the XML value attribute, and setSelectedNames writes back through one item.
 */
package com.dorritec.polnav.mobile.quickdialog;

import java.util.Iterator;

public class ElementMultipleOption extends ElementSection {

	public ElementMultipleOption() {
		super();
	}

	public String getSelectedName() {
		String selectedValue = config.getValue();
		String selectedName = "";
		Iterator<Element> iterator = elements.iterator();
		Element e;
		ElementMultipleOptionItem moi;
		
		while (iterator.hasNext()) {
			e = iterator.next();
			if (e instanceof ElementMultipleOptionItem) {
				moi = (ElementMultipleOptionItem) e;
				// Both sides are wrapped in commas so only whole entries match: value "1,12"
				// becomes ",1,12,", which does not contain ",2,".
				if (("," + selectedValue + ",").contains("," + moi.getOptionValue() + ",") )
					selectedName += "," + moi.getName();
			}
		}

		// Drops the comma added in front of the first name.
		if (selectedName.equals(""))
			return selectedName;
		else
			return selectedName.substring(1);
	}

	// names of the items contained in the element's own value attribute
	public String getSelectedNames() {
		StringBuilder strBuilder = new StringBuilder();
		ElementMultipleOptionItem moi;
		
		for (Element e : elements) {
			if (e instanceof ElementMultipleOptionItem) {
				moi = (ElementMultipleOptionItem) e;
				if (("," + value + ",").contains("," + moi.getOptionValue() + ",")) {
					strBuilder.append(",").append(moi.getName());
				}
			}
		}	
		
		if (strBuilder.toString().equals(""))
			return strBuilder.toString();
		else
			return strBuilder.substring(1);
	}
	
	public void setSelectedNames(String names) {
		for (Element e : elements) {
			if (e instanceof ElementMultipleOptionItem) {
				ElementMultipleOptionItem moi = (ElementMultipleOptionItem) e;
				// A plain substring test on names; the first item found stores its option value
				// through its own updateConfigValue and the loop ends, so later matches are
				// ignored.
				if (names.contains(moi.getName())) {
					moi.updateConfigValue(moi.getOptionValue());
					return;
				}
			}
		}		
	}
}
