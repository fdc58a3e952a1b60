/*
 * Map-level group in the purchase tree. Its children add their elements straight to the parent.
 * For map code options, it adds an option keyed by its name with an empty value and fills it with
 * its children. For purchase groups, it nests its children under a new named root element.
 */
package com.dorritec.polnav.mobile.purchase;

import com.dorritec.polnav.mobile.quickdialog.ElementGroup;
import com.dorritec.polnav.mobile.quickdialog.ElementOption;
import com.dorritec.polnav.mobile.quickdialog.ElementRoot;

import org.simpleframework.xml.Root;

@Root
public class MapInfoGroupMap extends PurchaseInfoGroup {

	@Override
	public void addElements(ElementGroup parent) {
		for (final PurchaseInfo child : getChildren()) {
			child.addElements(parent);
		}
	}

	@Override
	public void addMapCodeOptions(ElementGroup root) {
		final ElementOption option = new ElementOption();
		option.setName(getName());
		option.setKey(getName());
		option.setValue("");
		option.setMode(0);
		root.addElement(option);
		for (final PurchaseInfo child : getChildren()) {
			child.addMapCodeOptions(option);
		}
		// Visibility is set to 1 only when more than one element ended up inside the option; with
		// one or none it is 0.
		option.setVisible(option.getElementCount() > 1 ? 1 : 0);
	}

	@Override
	public void addPurchaseGroup(ElementGroup parent) {
		final ElementRoot root = new ElementRoot();
		root.setName(getName());
		root.setMode(0);
		parent.addElement(root);
		for (final PurchaseInfo child : getChildren()) {
			child.addPurchaseGroup(root);
		}
	}

}
