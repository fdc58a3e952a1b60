/*
 * Gesture state while several routes are on the map: taps, long presses and scrolls do nothing,
 * and back confirms the route through MultiRouteManager.
 */
package com.dorritec.polnav.mobile.map.state;

import android.app.Activity;
import android.view.MotionEvent;

import com.dorritec.polnav.mobile.manager.MultiRouteManager;

public class MultiRouteViewState extends MapViewState {
    public MultiRouteViewState(Activity activity, StateManager sm) {
        super(activity, sm);

    }

    /**
     * Empty, so a tap neither picks a feature nor changes mode.
     */
    @Override
    public void onTap(int x, int y) {

    }

    @Override
    public void onLongPress(int x, int y) {

    }

    @Override
    public void onBack() {
        MultiRouteManager.getInstance().confirmRoute(activity);
    }

    @Override
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    }

}
