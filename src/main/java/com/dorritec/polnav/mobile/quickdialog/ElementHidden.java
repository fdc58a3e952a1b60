/*
 * An element with no view binding and no click effect: it reports view type 4, has no target class
 * and handleClick always returns 0, while it still takes part in config creation through Element.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.adapters.ContextListAdapter;

import org.simpleframework.xml.Root;

@Root
public class ElementHidden extends Element {

	@Override
	public String getTargetClass() {
		return null;
	}

	@Override
	public int getViewType() {
		return 4;
	}

	@Override
	public int handleClick(ContextListAdapter listAdapter, View v, View adapteview,
			int menuItemId, Bundle bundle) {
		return 0;
	}

	@Override
	public void bindView(View v) {
	}

}
