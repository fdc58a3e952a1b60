/*
 * Lets an implementer be handed the action bar and quick action popup it should use.
 */
package com.dorritec.polnav.mobile.adapters;

import com.markupartist.android.widget.ActionBar;

import net.londatiga.android.QuickAction;

public interface ActionBarAndMenuCallbacks {
	void setActionBar(ActionBar actionBar);
	void setQuickAction(QuickAction quickAction);
}
