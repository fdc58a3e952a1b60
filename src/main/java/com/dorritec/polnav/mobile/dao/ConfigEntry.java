/*
 * Plain config record holding an id, order, category, key, value, mode and label, with no logic of
 * its own. The dirty state and the key ordering come from AbstractConfigEntry, and DbConfigList
 * creates and updates these entries.
 */
package com.dorritec.polnav.mobile.dao;

public class ConfigEntry extends AbstractConfigEntry {
	
	private Long entryId;
	private Integer order;
	private Integer category;
	private String key;
	private String value;
	private Integer mode;
	private String label;

	public ConfigEntry() {
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * Returns the label, so setLabel and getSummary share one field, and DbConfigList checks a new
	 * label against this value.
	 */
	@Override
	public String getSummary() {
		return label;
	}

	public Integer getOrder() {
		return order;
	}

	@Override
	public void setMode(Integer mode) {
		this.mode = mode;
	}

	public Integer getCategory() {
		return category;
	}

	public Long getEntryId() {
		return entryId;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public void setCategory(Integer category) {
		this.category = category;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}

	public ConfigEntry(Long entryId) {
		this.entryId = entryId;
	}

	public ConfigEntry(Long entryId, Integer order, Integer category, String key, String value, Integer mode, String label) {
		this.entryId = entryId;
		this.order = order;
		this.category = category;
		this.key = key;
		this.value = value;
		this.mode = mode;
		this.label = label;
	}

	/**
	 * compareTo in AbstractConfigEntry sorts by this key. Changing the key of an entry that is
	 * already in a sorted list breaks that list's binary search until the list is sorted again.
	 */
	@Override
	public String getKey() {
		return key;
	}
	@Override
	public Integer getMode() {
		return mode;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}
}
