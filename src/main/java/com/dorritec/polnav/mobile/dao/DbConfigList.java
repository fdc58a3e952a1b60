/*
 * Keeps every config entry in memory, loaded from the DAO when the list is built, and tracks
 * unsaved changes until refresh writes them or load discards them. Lookups use a binary search by
 * key, so the entries must be sorted through commit before findByKey or addConfig can be relied
 * on. addConfig keeps that order by inserting at the search's insertion point. Entries report
 * their state changes into dirtyCount through setDirtyState.
 */
package com.dorritec.polnav.mobile.dao;

import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.quickdialog.Configs;

import java.util.Collections;
import java.util.List;

public class DbConfigList implements Configs {
	protected final DbConfigDao dao;
	protected final List<ConfigEntry> entries;
	/**
	 * Holds the state most recently reported by an entry or set here. refresh and load do nothing
	 * unless it is above 0.
	 */
	protected int dirtyCount = 0;
	public DbConfigList(DbConfigDao dbConfigDao) {
		this.dao = dbConfigDao;
		entries = dao.loadAll();
	}

	@Override
	public void setDirtyState(int state) {
		dirtyCount=state;
	}

	@Override
	public Config[] getAll() {
		return entries.toArray(new Config[] {});
	}
	@Override
	public Config findByKey(String key) {
		// A throwaway entry that carries only the key, because binarySearch compares Config
		// objects by key.
		Config refConfig = new ConfigEntry();
		refConfig.setKey(key);
		int idxResult = Collections.binarySearch(entries, refConfig);
		return(idxResult<0) ? null : entries.get(idxResult);
	}
	/**
	 * Sort all entries so they can be binary searched
	 */
	@Override
	public void commit() {
		Collections.sort(entries);
	}

	@Override
	public Config addConfig(String key, String value, int mode, String label) {
		Config refConfig = new ConfigEntry();
		refConfig.setKey(key);
		int idxResult = Collections.binarySearch(entries, refConfig);
		ConfigEntry config = null;
		if(idxResult<0) {
			// binarySearch returns -(insertion point)-1 when the key is absent, so a result of -3
			// becomes insertAt 2, which keeps the list sorted.
			int insertAt = idxResult*-1-1;
			// insert new item
			try {
				config = new ConfigEntry();
				config.setOrder(1);
				config.setCategory(1);
				config.setKey(key);
				config.setValue(value);
				config.setMode(mode);
				config.setLabel(label);
				config.attachTo(this);
				config.setDirtyState(2); // 2=new item
				entries.add(insertAt, config);
			}catch (Exception e){
				e.printStackTrace();
			}
		}else{
			// update existing item
			config = entries.get(idxResult);
			config.attachTo(this);
			// An existing entry is marked 3 only when its mode changes or a non-empty, different
			// label is given. A call that changes nothing leaves its state as it was.
			if(config.getMode()!=mode) {
				config.setMode(mode);
				config.setDirtyState(3); // 3=update item
			}
			if(label!=null && label.isEmpty()==false && !config.getSummary().equals(label)) {
				config.setLabel(label);
				config.setDirtyState(3); // 3=update item
			}
		}
		return config;
	}

	@Override
	public void refresh() {
		if(getDirtyState()>0) {
			for (ConfigEntry entry : entries)
				if (entry.getDirtyState() > 0) {
					// Each entry with a nonzero state goes to dao.insertOrReplace and is then marked clean.
					dao.insertOrReplace(entry);
					entry.setDirtyState(0);
				}
			dirtyCount = 0;
		}
	}
	/**
	 * Reverts all changes since last refresh
	 */
	@Override
	public void load(){
		if(getDirtyState()>0) {
			for (int i = 0; i < entries.size(); i++) {
				ConfigEntry entry = entries.get(i);
				if (entry.getDirtyState() == 2) {
					entries.remove(entry);
					i--; // the next entry has moved into this index
				} else if (entry.getDirtyState() == 3) {
					// Puts a fresh copy from the DAO at the same index, so the key order is kept.
					ConfigEntry reloaded = dao.load(entry.getEntryId());
					reloaded.setDirtyState(0);
					entries.remove(entry);
					entries.add(i, reloaded);
				}
			}
			dirtyCount=0;
		}
	}
	@Override
	public int getDirtyState() {
		return dirtyCount;
	}
}
