/*
 * Handles map gestures during navigation, gated by the map-lock setting from common configuration:
 * when unlocked, taps stop vehicle following and scrolls or touch idle switch to plain map mode;
 * when locked, tap, scroll, scale-begin and idle events only reset the navigation layer. Taps and
 * scale gestures record a last-touch time on the shared map controller, which onTimeout compares
 * against a ten-second limit to stop the shared timer. Back behaviour depends on whether the host
 * is the home activity, whether a download is running, and whether navigation is active.
 */
package com.dorritec.polnav.mobile.map.state;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.dorritec.polnav.mobile.activities.HomeActivity;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.NavigationState;
import com.dorritec.polnav.mobile.manager.UpdateManager;

import timber.log.Timber;

public class NaviViewState extends MapViewState {
    private static final String LOG_TAG = "com.dorritec.polnav.mobile.map.state.h";

    public NaviViewState(Activity parentActivity, StateManager state) {
        super(parentActivity, state);
    }

    @Override
    public void onTap(int x, int y) {
        if (!app.getCommonConfigures().isMapLocked()) {
            // Taps where isBelowTripInfo is true are ignored; elsewhere following stops, the
            // engine is told a manual zoom is under way, and the map redraws.
            if (!sharedState.getMapView().isBelowTripInfo(x, y)) {
                sharedState.getMapView().setNaviFollowing(false);
                app.getNaviEngine().SetDuringManualZoom(true);
                app.redraw();
                Timber.tag(LOG_TAG).d("jdoe:NaviViewState:onSingleTapUp:");
            }
        } else {
            sharedState.getMapView().resetNaviLayer();
        }
        // Recorded whether or not the map is locked, so the ten-second check in onTimeout counts
        // from this tap.
        sharedState.getMapController().lastTouchTime = System.currentTimeMillis();
    }

    @Override
    public void onLongPress(int x, int y) {

    }

    @Override
    public void onBack() {
        if (activity instanceof HomeActivity) {
            // A running download takes precedence: the dialog with id 23 is shown instead of
            // ending navigation or leaving.
            if (UpdateManager.getInstance().isDownloading()) {
                activity.showDialogById(23);
            } else {
                // During active navigation Back cancels the route and keeps the screen open;
                // otherwise the dialog with id 0 is shown.
                if (NavigationState.getInstance().isNavigating()) {
                    ItineraryManager.getInstance().resetNavigationWithAndroidAuto();
                } else {
                    activity.showDialogById(0);
                }
            }
        } else {
            activity.finish();
        }
    }

    @Override
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!app.getCommonConfigures().isMapLocked()) {
            if (!sharedState.getMapView().isBelowTripInfo((int) e1.getX(), (int) e1.getY())) {
                sharedState.getMapView().setMapMode("MapView");
            }
        } else {
            sharedState.getMapView().resetNaviLayer();
        }
    }

    @Override
    public void onTimeout(CountdownTimer timer) {
        // Example: last touch at t and a callback at t+9999 ms leaves the timer running; a
        // callback at t+10000 ms or later stops it.
        if (System.currentTimeMillis() - sharedState.getMapController().lastTouchTime >= 10000L) {
            timer.stop();
        }
    }

    @Override
    public void onScaleBegin(ScaleGestureDetector detector) {
        if (!app.getCommonConfigures().isMapLocked()) {
            // Scale-begin toggles the timer, so a pinch that starts while the timer runs stops it
            // instead of restarting it.
            toggleRecording();
        } else {
            sharedState.getMapView().resetNaviLayer();
        }
    }

    // Starts the shared timer if it is idle, otherwise stops it
    private void toggleRecording() {
        if (sharedState.timer.isRunning() == false) {
            sharedState.timer.setListener(this);
            // Refreshed before start, otherwise an old last-touch time could make the first
            // onTimeout stop the timer at once; setting this state as listener routes those
            // callbacks to onTimeout here.
            sharedState.getMapController().lastTouchTime = System.currentTimeMillis();
            sharedState.timer.start();
        } else {
            sharedState.timer.stop();
        }
    }

    @Override
    public void onScale(ScaleGestureDetector detector) {
        if (!app.getCommonConfigures().isMapLocked()) {
            sharedState.getMapView().updateLayerState();
        }
        // Updated even when locked, so any pinch pushes the ten-second timeout back.
        sharedState.getMapController().lastTouchTime = System.currentTimeMillis();
    }

    @Override
    public void onTouchIdle(int sinceTouch, int scrollCount, int scaleCount) {
        if (!app.getCommonConfigures().isMapLocked()) {
            sharedState.getMapView().setMapMode("MapView");
        } else {
            sharedState.getMapView().resetNaviLayer();
        }
    }
}
