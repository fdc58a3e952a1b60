/*
 * Gives list-screen contexts shared state and default behavior: setters store the Bundle
 * arguments, the application and the list adapter. onCreateView reads two editing flags when
 * arguments are present. hasMore by default finishes the adapter's activity, so setListAdapter
 * must run before it. The other hooks do nothing or return fixed values.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;

import net.londatiga.android.QuickAction;

public abstract class BaseListItemAdapterContext implements ListItemAdapterContext {

	protected boolean editing;
	protected boolean editingWatchFavoriteShortcut;
	protected Bundle arguments;
	protected PolnavAndroidApplication appContext;
	/**
	 * The simple name of the runtime subclass, not of this base class.
	 */
	protected final String className = this.getClass().getSimpleName();
	protected QuickAction actionPopup;
	protected ContextListAdapter adapter;

    @Override
    public void onCreateView() {
        // Without arguments both editing flags keep their default of false.
        if (arguments != null) {
			editing = arguments.getBoolean("is_editing", false);
			editingWatchFavoriteShortcut = arguments.getBoolean("is_editing_watch_favorite_shortcut", false);
        }
    }

    @Override
    public Bundle getArguments() {
        return arguments;
    }
	
	@Override
	public void setArguments(Bundle arguments) {
		this.arguments = arguments;
	}

	@Override
	public void setAppContext(PolnavAndroidApplication appContext) {
		this.appContext = appContext;
	}

	@Override
    public boolean hasMore() {
    	// When Android Auto is connected, the launcher's names are initialized before the
    	// turn-list check. If the current activity's local class name is among them, the
    	// application's turn-list activity is cleared before the activity finishes.
    	if (AndroidAutoManager.getInstance().isConnected2()) {
			ActivityLauncher.init();
			if(ActivityLauncher.TURN_LIST_CLASS_NAME.contains(adapter.getActivity().getLocalClassName())){
				MobileApplication.getInstance().setTurnListActivity(null);
			}
			
		}
		adapter.getActivity().finish();
		return false;
	}
	
	@Override
	public boolean canNavigateBack() {
		return false;
	}

	@Override
	public int onKeyDown(int keyCode, KeyEvent event) {
		return 2;
	}

	@Override
	public String getRecordType() {
		return ActivityLauncher.LIST_ITEM_CLASS_NAME;
	}

	@Override
	public void refresh() {
		
	}

	@Override
    public void setListAdapter(ContextListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
    }

	@Override
    public void onItemRemoved(int position) {
	}

	@Override
	public void reload() {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
    public void clearState() {
    }

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Subclass view types, such as 2 and 4 in the redeem screen, stay below this count.
		return 18;
	}

	@Override
    public void setToolBar(ToolBar toolbar) {
		
	}
}
