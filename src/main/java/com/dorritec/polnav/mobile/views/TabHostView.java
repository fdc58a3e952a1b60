/*
 * Wraps a TabHost inflated from tab_host_view and stores, for each added tab, an int type in
 * tabTypes at the same index as the tab. Tabs must be added through addTab or addTabFromResource
 * so the two stay aligned, and getCurrentTabType maps the current tab index to its type. Every tab
 * uses the shared tabcontent view, so switching tabs changes no content by itself; callers react
 * through setOnTabChangedListener.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;

import java.util.ArrayList;

/**
 * @see TabHost
 */
public class TabHostView extends LinearLayout {
	private TabHost tabHost = null;
	private final ArrayList<Integer> tabTypes = new ArrayList<Integer>();

	private void setupTabHost() {
		tabHost = (TabHost) LayoutInflater.from(getContext())
				.inflate(R.layout.tab_host_view, this, true).findViewById(android.R.id.tabhost);
		// TabHost.setup must be called before tabs can be added when the host does not live inside
		// a TabActivity.
		tabHost.setup();
	}

	private View createTabIndicator(String title) {
		// Inflated without a parent, because TabHost attaches the indicator itself.
		TextView tab = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_widget_view, null);
		tab.setText(title);
		return tab;
	}
	
	public TabHostView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setupTabHost();
	}

	public TabHostView(Context context) {
		super(context);

		setupTabHost();
	}

	public void addTabFromResource(int stringId, int type) {
		String title = getContext().getResources().getString(stringId);
		addTab(title, type);
	}

	public void addTab(String title, int type) {
		// The title also serves as the tab's tag, which is what getCurrentTabTag returns.
		TabHost.TabSpec spec = tabHost.newTabSpec(title);
		spec.setIndicator(createTabIndicator(title));
		spec.setContent(android.R.id.tabcontent);
		tabHost.addTab(spec);
		tabTypes.add(type);
	}

	/**
	 * @return true if the tab widget is {@link View#VISIBLE}
	 */
	public boolean isTabWidgetVisible() {
		return tabHost.getTabWidget().getVisibility() == View.VISIBLE;
	}

	/**
	 * @param on
	 *            true for {@link View#VISIBLE}, false for {@link View#GONE}
	 */
	public void setTabWidgetVisible(boolean on) {
		View tabWidget = tabHost.getTabWidget();
		if (!on) {
			tabWidget.setVisibility(View.GONE);
		} else {
			tabWidget.setVisibility(View.VISIBLE);
		}
	}

	public int getCurrentTab() {
		return tabHost.getCurrentTab();
	}

	public String getCurrentTabTag() {
		return tabHost.getCurrentTabTag();
	}

	public int getCurrentTabType() {
		final int currentTab = tabHost.getCurrentTab();
		// Needs at least one added tab. With none, the current index has no entry and
		// ArrayList.get throws.
		return tabTypes.get(currentTab);
	}

	public void setCurrentTab(int tab) {
		tabHost.setCurrentTab(tab);
	}

	public void setOnTabChangedListener(TabHost.OnTabChangeListener tabChangeListener) {
		tabHost.setOnTabChangedListener(tabChangeListener);
	}
}
