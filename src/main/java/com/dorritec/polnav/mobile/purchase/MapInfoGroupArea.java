/*
 * Area-level group in the purchase tree. Its children add their elements straight to the parent.
 * For map code options and purchase groups, it instead adds a section named after the area and
 * builds its children inside that section.
 */
package com.dorritec.polnav.mobile.purchase;

import com.dorritec.polnav.mobile.quickdialog.ElementGroup;
import com.dorritec.polnav.mobile.quickdialog.ElementSection;

import org.simpleframework.xml.Root;

@Root
public class MapInfoGroupArea extends PurchaseInfoGroup {

	@Override
	public void addElements(ElementGroup parent) {
		for (final PurchaseInfo child : getChildren()) {
			child.addElements(parent);
		}
	}

	@Override
	public void addMapCodeOptions(ElementGroup root) {
		final ElementSection section = new ElementSection();
		section.setName(getName());
		section.setMode(0);
		root.addElement(section);
		for (final PurchaseInfo child : getChildren()) {
			child.addMapCodeOptions(section);
		}
	}

	@Override
	public void addPurchaseGroup(ElementGroup parent) {
		final ElementSection section = new ElementSection();
		section.setName(getName());
		parent.addElement(section);
		for (final PurchaseInfo child : getChildren()) {
			child.addPurchaseGroup(section);
		}
	}

}
