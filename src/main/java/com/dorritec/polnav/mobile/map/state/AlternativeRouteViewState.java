/*
 * Gesture state for choosing an alternative route: taps, long presses and scrolls do nothing, and
 * back is handed to MultiRouteManager.
 */
package com.dorritec.polnav.mobile.map.state;

import android.app.Activity;
import android.view.MotionEvent;

import com.dorritec.polnav.mobile.manager.MultiRouteManager;

public class AlternativeRouteViewState extends MapViewState {
    public AlternativeRouteViewState(Activity activity, StateManager sm) {
        super(activity, sm);

    }

    /**
     * These empty overrides stop MapViewState's handling from switching the mode or starting a
     * long-press pan here.
     */
    @Override
    public void onTap(int x, int y) {

    }

    @Override
    public void onLongPress(int x, int y) {

    }

    @Override
    public void onBack() {
        MultiRouteManager.getInstance().handleAlternativeRoute(activity, false);
    }
    @Override
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    }

}
