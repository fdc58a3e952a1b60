/*
 * A turn list screen that redraws on guidance callbacks while resumed, registering in onResume and
 * unregistering in onPause. Each callback goes on to the FcdManager singleton. With Android Auto
 * connected, the screen leaves for the Android Auto main lock screen once the route planner
 * reports no turns. On resume it logs the page, and when connected it becomes the current activity
 * and refreshes the car state.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import android.content.Intent;

import com.dorritec.polnav.mobile.activities.ListItemActivity;
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.manager.FcdManager;
import com.dorritec.polnav.mobile.manager.FinishListener;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.manager.LoggerManager;

public class TurnListActivity extends ListItemActivity implements FinishListener {
	private final FcdManager guidanceStateManager = FcdManager.getInstance();

	@Override
	public void onFinished2() {
		adapter.notifyDataSetChanged();
		guidanceStateManager.onLocationUpdate(this);

		// with Android Auto connected, leave the turn list once no turns remain
		if (AndroidAutoManager.getInstance().isConnected2()
				&& PolnavAndroidApplication.getInstance().getNaviEngine().GetRoutePlanner().GetTurnInfoCount() <= 0) {
			navigator.startActivityWithFlags(this, ActivityLauncher.ANDROID_AUTO_MAIN_LOCK_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onPause() {
		super.onPause();
		ListenerManager.getInstance().removeGuidaleListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
        LoggerManager.getInstance().logPage("TurnList");
		ListenerManager.getInstance().putGuidaleListener(this);

        // The car state is refreshed only when connected, and only after this screen is set as the
        // current activity.
        if (AndroidAutoManager.getInstance().isConnected2()) {
            MobileApplication.getInstance().setCurrentActivity(this);
            AndroidAutoManager.getInstance().refreshCarState();
        }
	}
}
