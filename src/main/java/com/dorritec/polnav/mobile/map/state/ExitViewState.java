package com.dorritec.polnav.mobile.map.state;

import android.app.Activity;
import android.view.MotionEvent;

import com.dorritec.polnav.mobile.manager.ItineraryManager;

/**
 * Final state before the activity closes. Taps and scrolls are ignored.
 */
public class ExitViewState extends MapViewState {

    public ExitViewState (Activity parentActivity, StateManager state) {
        super(parentActivity, state);
    }

    @Override
    public void onTap(int x, int y) {
        // do not respond to tap event when app is ready to exit
    }

    @Override
    public void onLongPress(int x, int y) {
    }

    @Override
    public void onBack() {
        // Navigation is stopped first, then the activity finishes.
        ItineraryManager.getInstance().resetNavigationWithAndroidAuto();
        activity.finish();
    }

    @Override
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        //do nothing while we are in exit state

    }
}
