/*
 * Builds one gesture state per map mode name at construction and returns the state for the map
 * view's current mode. All states share one StateContext holding the map view, gesture controller,
 * last touch point, a timer and flags. The context is created before the states, because each
 * state's constructor reads it through getContext.
 */
package com.dorritec.polnav.mobile.map.state;

import android.app.Activity;
import android.graphics.Point;

import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.map.MapControl;
import com.dorritec.polnav.mobile.map.MapGestureController;

import java.util.HashMap;

public class StateManager {
    /**
     * Keyed by mode name; some keys differ from their class names, e.g. TurnListView maps to
     * MapScrollViewState.
     */
    private final HashMap<String, MapGestureListener> states;
    /**
     * Hold common data for states to use
     */
    private StateContext context = null;

    /**
     * This allows all the states to access the holder MapView
     */
    public class StateContext {
        private MapControl mapView = null;
        private MapGestureController mapController = null;
        /**
         * panRunnable in MapViewState reads this point as the current finger position.
         */
        public final Point touchPoint = new Point();
        public CountdownTimer timer = null;
        public long touchTime = 0;
        public boolean tiltMode = false;
        public boolean isPanning = false;

        public StateContext(MapControl mapView, MapGestureController mapController) {
            this.mapView = mapView;
            this.mapController = mapController;
            this.timer = new CountdownTimer(1000);
        }

        public MapControl getMapView() {
            return mapView;
        }

        public MapGestureController getMapController() {
            return mapController;
        }
    }

    public StateContext getContext() {
        return context;
    }

    public StateManager(Activity activity, MapControl mapView, MapGestureController mapController) {
        // The context must be set before registerStates, since each state's constructor calls
        // getContext and keeps the result.
        context = new StateContext(mapView, mapController);
        states = new HashMap<String, MapGestureListener>();
        registerStates(activity, context);
    }

    private void registerStates(Activity activity, StateContext context) {
        states.put("NaviView", new NaviViewState(activity, this));
        states.put("MapView", new MapViewState(activity, this));
        states.put("FeatureView", new FeatureViewState(activity, this));
        states.put("FeatureViewOption", new FeatureViewOptionState(activity, this));
        states.put("TurnListView", new MapScrollViewState(activity, this));
        states.put("MultiRouteView", new MultiRouteViewState(activity, this));
        states.put("AlternativeRouteView", new AlternativeRouteViewState(activity, this));
        states.put("NearbyParkingView", new ExitViewState(activity, this));
    }

    public boolean isReady() {
        return true;
    }

    public MapGestureListener currentState() {
        // Returns null when the current mode has no registered state, as HashMap.get does for a
        // missing key.
        return states.get(context.mapView.getCurrentMode());
    }
}
