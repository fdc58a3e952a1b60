/*
 * Map state that ignores long presses and, for scrolls, only switches the shared map view to plain
 * map mode.
 */
package com.dorritec.polnav.mobile.map.state;

import android.app.Activity;
import android.view.MotionEvent;

public class MapScrollViewState extends MapViewState {
    public MapScrollViewState(Activity parentActivity, StateManager state) {
        super(parentActivity, state);
    }

    @Override
    public void onLongPress(int x, int y) {

    }

    @Override
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // e1 is the gesture's first touch, so only where the drag began counts, not where it ends.
        if (sharedState.getMapView().isOutsideActionBar((int) e1.getX(), (int) e1.getY())) {
            sharedState.getMapView().setMapMode("MapView");
        }
    }
}
