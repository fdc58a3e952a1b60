/*
 * Orders config entries by key and keeps a dirty state for each entry, passing every state change
 * on to the Configs list that attachTo set.
 */
package com.dorritec.polnav.mobile.dao;

import androidx.annotation.NonNull;

import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.quickdialog.Configs;

public abstract class AbstractConfigEntry implements Config {
	Configs configs;
	int position=0;

	@Override
	public void setDirtyState(int state) {
		position=state;
		configs.setDirtyState(state);
	}

	@Override
	public int compareTo(@NonNull Config another) {
		return this.getKey().compareTo(another.getKey());
	}
	@Override
	public void attachTo(Configs configs) {
		this.configs=configs;
	}

	@Override
	public int getDirtyState() {
		return position;
	}
}
