/*
 * A tap passes the point to the native application and switches to FeatureView, unless the picked
 * coordinate is rejected. A long press with traffic visible schedules panRunnable one second
 * later; it then pans toward sharedState.touchPoint every 100 ms and shows a directional marker.
 * Back restores the configured heading and returns to NaviView, or finishes the activity. All
 * states share one StateContext from StateManager, which must exist before this constructor reads
 * it.
 */
package com.dorritec.polnav.mobile.map.state;

import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.activities.PolnavMapActivity;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.map.MapControl;

/**
 * Default gesture handling of the map; the other states override parts of it.
 */
public class MapViewState implements MapGestureListener, CountdownTimer.TimeoutListener {

    protected final PolnavMapActivity activity;
    protected final StateManager.StateContext sharedState;
    protected final StateManager stateManager;
    /**
     * The native map application, taken from MobileApplication in the constructor.
     */
    protected PolnavAndroidApplication app = null;
    /**
     * Out-parameters that GetCursorXY fills with the cursor position after a tap.
     */
    protected final IntPointer cursorX = new IntPointer();
    protected final IntPointer cursorY = new IntPointer();
    /**
     * Set by onScrollStart and cleared by onScrollEnd; panRunnable keeps panning only while this
     * flag, not sharedState.isPanning, is true.
     */
    private boolean isPanning = false;
    private boolean headingPending = false;
    /**
     * Screen center and the touch offset from it, reused on each pan step.
     */
    private final Point screenCenter = new Point();
    private final Point panDelta = new Point();

    /**
     * The activity must be a PolnavMapActivity and its application context a MobileApplication, or
     * the casts throw ClassCastException.
     */
    public MapViewState(Activity activity, StateManager sm) {
        this.activity = (PolnavMapActivity) activity;
        this.app = ((MobileApplication) activity.getApplicationContext()).getPolnavApplication();
        this.sharedState = sm.getContext();
        this.stateManager = sm;
    }

    @Override
    public void onTimeout(CountdownTimer timer) {


    }

    @Override
    public void onTap(int x, int y) {

        if (sharedState.getMapView().isOutsideActionBar(x, y)) {

            // A tap during a fling only stops the fling.
            if (sharedState.getMapController().isFlinging()) {
                sharedState.getMapController().stopFling();
            } else {

                // y is passed as screenHeight - y, that is, measured from the bottom edge.
                app.on_mouse_up(x, MobileApplication.screenHeight - y, 0);
                app.getMapViewPanel().GetCursorXY(cursorX, cursorY);
                // When GetSelectedObjectType returns 0, a cursor coordinate rejected by
                // IsCoordinateShownIllegal ends the tap without a mode change.
                if (app.getMapViewPanel().GetSelectedObjectType() == 0) {
                    if (app.getDbFinder().IsCoordinateShownIllegal(
                            cursorX.get(), cursorY.get())) {
                        return;
                    }
                }

                sharedState.getMapView().setMapMode("FeatureView");
                sharedState.getMapView().centerMapView();

            }
        }
    }

    @Override
    public void onTouchIdle(int x, int y, int time) {
    }

    /**
     * Ignored inside the action bar or when traffic is hidden. Otherwise it marks panning in the
     * shared context, shows the directional marker and schedules the first pan step one second
     * later.
     */
    @Override
    public void onLongPress(int x, int y) {
        if (sharedState.getMapView().isOutsideActionBar(x, y) == false) {
            return;
        }
        MapControl mapView = sharedState.getMapView();
        if (mapView.isTrafficVisible() == false) {
            return;
        }

        // Integer halves, e.g. a 1080x1920 screen gives center (540, 960).
        this.screenCenter.set(MobileApplication.screenWidth / 2, MobileApplication.screenHeight / 2);
        sharedState.isPanning = true;
        sharedState.getMapView().getViewState().directionalVisible = true;
        this.activity.getMainHandler().postDelayed(this.panRunnable, 1000);
        sharedState.getMapView().updateMapViewTitle();

    }

    @Override
    public void onDragDown(int x, int y, int time) {
        // Passes y as given, while onScrollStart and onTap pass screenHeight - y.
        app.on_mouse_down(x, y, 0);
    }

    @Override
    public void onScrollStart(int x, int y) {
        // Sets this state's own isPanning, which keeps a scheduled panRunnable going.
        app.on_mouse_down(x, MobileApplication.screenHeight - y, 0);
        isPanning = true;
        ((MobileApplication) activity.getApplication()).onMapScrollStart();
    }

    @Override
    public void onDragMove(int x, int y, int time) {
        app.on_mouse_move(x, y, 0);
    }

    @Override
    public void onScrollEnd(int x, int y) {
        isPanning = false;
        ((MobileApplication) activity.getApplication()).onMapScrollEnd();

    }

    @Override
    public void onDragUp(int x, int y, int time) {
        app.on_mouse_up(x, y, 0);

    }

    @Override
    public void onBack() {
        MapControl mapView = sharedState.getMapView();
        // During navigation, best-fit mode is switched off before leaving.
        if (mapView.isNaviStarted()) {
            mapView.disableBestFitMode();
        }
        // Returning to NaviView first restores the configured heading; any other requested mode
        // finishes the activity.
        if ("NaviView".equals(mapView.getRequestedMode())) {
            this.applyHeadingState();
            mapView.setMapMode("NaviView");
        } else {
            this.activity.finish();
        }

    }

    @Override
    public void onScale(ScaleGestureDetector detector) {
        // A pinch zoom ends best-fit mode and refreshes the title.
        sharedState.getMapView().disableBestFitMode();
        sharedState.getMapView().updateMapViewTitle();
    }

    @Override
    public void onScaleBegin(ScaleGestureDetector detector) {


    }

    @Override
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scrolls that start inside the action bar do not refresh the title.
        if (sharedState.getMapView().isOutsideActionBar((int) e1.getX(), (int) e1.getY())) {
            sharedState.getMapView().updateMapViewTitle();
        }
    }


    /**
     * Angle of b seen from a, in degrees clockwise from the top of the screen.
     */
    private double calcAngle(Point a, Point b) {
        // Screen y grows downward, so atan2 measures clockwise from the right; adding 90 moves
        // zero to the top. Examples: b straight above gives -90, then 0; b to the left gives 180,
        // then 270; b up-left gives -135, which falls to the last branch: -135 + 450 = 315.
        double angle = Math.atan2(b.y - a.y, b.x - a.x);

        angle = angle / Math.PI * 180.0;

        if (angle >= 0 && angle <= 180.0) {
            angle += 90.0;
        } else if (angle < 0 && angle >= -90.0) {
            angle += 90;
        } else {
            angle += 450;
        }

        return angle;
    }

    private final String[] directionNames = {
            "top", "top_right", "right", "bottom_right",
            "bottom", "bottom_left", "left", "top_left"
    };

    /**
     * Maps an angle to one of eight 45-degree sectors centred on the directions.
     */
    private String toDirectionName(double angle) {

        // Adding 22.5 centres each sector on its direction; the loop counts the 45-degree
        // boundaries below the angle, capped at 7. Example: 100 becomes 122.5, which passes 45 and
        // 90 but not 135, giving index 2, right; 350 becomes 12.5, giving top.
        angle = (angle + 45.0 / 2.0) % 360.0;
        int index = 0;

        for (double target = 45; index < 7 && angle > target; index++, target += 45) ;

        return directionNames[index];
    }

    /**
     * Keeps panning the map towards the touch point while the finger stays down after a long press.
     */
    private final Runnable panRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPanning) {

                // Example: center (540, 960) and touch (740, 760) give angle 45, key top_right,
                // and PanMap(200, 200), with the y offset negated because screen y grows downward.
                double angle = calcAngle(screenCenter, sharedState.touchPoint);
                sharedState.getMapView().getViewState().directionalKey =
                        toDirectionName(angle);

                panDelta.set(sharedState.touchPoint.x - screenCenter.x,
                        sharedState.touchPoint.y - screenCenter.y);
                app.getMapViewPanel().PanMap(panDelta.x, -panDelta.y);
                app.setFastDraw(true);
                app.redraw();
                sharedState.getMapView().updateLayerState();
                sharedState.getMapView().showCurrentView();
                // Reposts itself every 100 ms until isPanning is false.
                activity.getMainHandler().postDelayed(panRunnable, 100);
            } else {
                // Final pass: clears the shared flag and the directional marker, then redraws
                // once.
                sharedState.isPanning = false;
                sharedState.getMapView().getViewState().directionalVisible = false;
                sharedState.getMapView().getViewState().directionalKey = ("");
                app.redraw();
                sharedState.getMapView().showCurrentView();
            }
        }
    };


    /**
     * Restores the heading state from the map_orientation setting.
     **/
    private void applyHeadingState() {
        // Integer.parseInt throws NumberFormatException if the stored setting is not an integer.
        int ambientOrientation = Integer.parseInt(PolnavAndroidApplication
                .getInstance().getConfigValueByMode(
                        PolnavAndroidApplication.getInstance().findConfig(
                                "map_orientation")));

        // Skips SetHeadingState when the panel already has that heading state.
        if (ambientOrientation == PolnavAndroidApplication.getInstance()
                .getMapViewPanel().GetHeadingState()) {
            return;
        }
        PolnavAndroidApplication.getInstance().getMapViewPanel()
                .SetHeadingState(ambientOrientation);
    }
}
