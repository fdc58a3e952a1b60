/*
 * Pairs a name with an element tree and, optionally, the configs it edits.
 */
package com.dorritec.polnav.mobile.quickdialog;

public class ElementPair {
	private final String name;
	private final ElementRoot elementRoot;
	private final Configs configs;
	
	public ElementPair(String name, ElementRoot elementRoot, Configs configs) {
		this.name = name;
		this.elementRoot = elementRoot;
		this.configs = configs;
		
		// Pending values are committed, the tree creates its configs in this set, then the set is
		// refreshed to load them; null configs throw here.
		configs.commit();
		elementRoot.createConfig(configs);
		configs.refresh();
	}
	
	public ElementPair(String name, ElementRoot elementRoot) {
		this.name = name;
		this.elementRoot = elementRoot;
		this.configs = null;
	}
	
	public ElementRoot getElementRoot() {
		return elementRoot;
	}
	
	public Configs getConfigs() {
		return configs;
	}
	
	public String getName() {
		return name;
	}
}
