/*
 * Gesture state in which a tap, back or scroll each switch the map to FeatureView mode; other
 * gestures keep MapViewState's handling.
 */
package com.dorritec.polnav.mobile.map.state;

import android.app.Activity;
import android.view.MotionEvent;

public class FeatureViewOptionState extends MapViewState {
    public FeatureViewOptionState(Activity activity, StateManager sm) {
        super(activity, sm);
    }

    @Override
    public void onTap(int x, int y) {
        sharedState.getMapView().setMapMode("FeatureView");
    }

    /**
     * Empty, so the start of a scroll sends no mouse-down to the application and no scroll-start
     * notice.
     */
    @Override
    public void onScrollStart(int x, int y) {

    }

    @Override
    public void onBack() {
        sharedState.getMapView().setMapMode("FeatureView");
    }

    @Override
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        sharedState.getMapView().setMapMode("FeatureView");
    }
}
