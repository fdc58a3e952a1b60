/*
 * Gesture state while a selected map feature is shown. Taps pick and center the map as in
 * MapViewState but stay in this mode, while long presses and scrolls return to MapView mode.
 */
package com.dorritec.polnav.mobile.map.state;

import android.app.Activity;
import android.view.MotionEvent;

import com.dorritec.polnav.mobile.app.MobileApplication;

public class FeatureViewState extends MapViewState {

    public FeatureViewState(Activity activity, StateManager sm) {
        super(activity, sm);
    }

    @Override
    public void onTap(int x, int y) {
        if (sharedState.getMapView().isOutsideActionBar(x, y)) {
            if (sharedState.getMapController().isFlinging()) {
                sharedState.getMapController().stopFling();
            } else {
                // y is flipped against the screen height, e.g. a tap at y=100 on a 1920-pixel
                // screen is passed as 1820.
                app.on_mouse_up(x, MobileApplication.screenHeight - y, 0);
                app.getMapViewPanel().GetCursorXY(cursorX, cursorY);
                if(app.getMapViewPanel().GetSelectedObjectType() == 0){
                    if (app.getDbFinder().IsCoordinateShownIllegal(
                            cursorX.get(),cursorY.get())) {
                        return;
                    }
                }

                sharedState.getMapView().centerMapView();
            }
        }
    }

    @Override
    public void onLongPress(int x, int y) {
        sharedState.getMapView().setMapMode("MapView");
        // The press goes to whatever currentState returns after the mode change, so it gets that
        // state's long-press handling.
        stateManager.currentState().onLongPress(x, y);
    }

    @Override
    public void onBack() {
        // Back finishes the activity when FeatureView was the requested mode; otherwise it returns
        // to MapView.
        if ("FeatureView".equals(sharedState.getMapView().getRequestedMode())) {
            activity.finish();
        } else {
            sharedState.getMapView().setMapMode("MapView");
        }
    }

    @Override
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        sharedState.getMapView().setMapMode("MapView");
    }
}
