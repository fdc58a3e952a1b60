package com.dorritec.polnav.mobile.quickdialog;

import com.dorritec.polnav.mobile.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root
public class ElementXMLConfigGroup extends ElementXMLConfig {
	/**
	 * The union maps each child tag to its class. inline=true means the children sit directly
	 * under the group element with no wrapper element, and groups can nest.
	 */
	@ElementListUnion({
		@ElementList(entry="ElementXMLConfigGroup", type=ElementXMLConfigGroup.class, inline=true),
		@ElementList(entry="ElementXMLConfigItem", type=ElementXMLConfigItem.class, inline=true)
		}) 
	protected List<ElementXMLConfig> elements = new ArrayList<ElementXMLConfig>();

	/**
	 * Logs, then applies the direct children in list order and skips null entries. A nested group
	 * recurses depth-first.
	 */
	@Override
	public void apply() {
		AppLogger.debug2("ElementXMLConfigGroup", "name:" + name + " value:" + value);

		if (this.elements == null) {
			return;
		}

		for (ElementXMLConfig elem : this.elements) {
			if (elem == null) {
				continue;
			}

			elem.apply();
		}

	}

	/**
	 * Returns the first direct child whose name matches ignoring case, without searching nested
	 * groups. A null name or null list gives null.
	 */
	public ElementXMLConfig findByName(String name) {
		if (this.elements == null) {
			return null;
		}

		if (name == null) {
			return null;
		}

		for (ElementXMLConfig elem : this.elements) {
			if (elem == null) {
				continue;
			}

			if (name.equalsIgnoreCase(elem.getName())) {
				return elem;
			}
		}

		return null;
	}

	/**
	 * Same as findByName but matches on the value attribute, case-insensitively.
	 */
	public ElementXMLConfig findByValue(String value) {
		if (this.elements == null) {
			return null;
		}

		if (value == null) {
			return null;
		}

		for (ElementXMLConfig elem : this.elements) {
			if (elem == null) {
				continue;
			}

			if (value.equalsIgnoreCase(elem.getValue())) {
				return elem;
			}
		}

		return null;
	}

	/**
	 * Returns the live list, so callers' changes affect later apply() and find calls.
	 */
	public List<ElementXMLConfig> getElements() {
		return this.elements;
	}
}
