/*
 * Connects the car host's map surface to the native map engine. InputHandler receives surface,
 * area and gesture callbacks from the host, stores the container and the stable and visible areas
 * in fields shared with the renderer, and calls startRendering, attachSurface or stopRendering,
 * holding the renderer's monitor for the surface and area callbacks. startRendering chooses where
 * the map sits on the surface from the layout tests and the AndroidAutoManager flags, then
 * registers this object as a guidance listener. Scroll deltas are added up and applied once per
 * Choreographer frame, and a short delayed runnable turns the last fast scroll into an
 * OverScroller fling. The fit methods ask the route planner for a best-fit center and scale
 * through native pointers and then apply them to the map panel.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.ScreenManager;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.googlecode.javacpp.DoublePointer;
import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.FinishListener;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.util.AppLogger;

import java.util.Timer;
import java.util.TimerTask;

import carapp.MapSurfaceListener;

/**
 * Serves as the lifecycle observer for the car screen, as the map surface listener whose start,
 * resume and stop callbacks drive rendering, and as a finish listener whose onFinished2 reapplies
 * the display settings.
 */
public final class SurfaceRenderer implements DefaultLifecycleObserver, MapSurfaceListener, FinishListener {
    private static final String LOG_TAG = "SurfaceRenderer";
    private final CarContext mCarContext;
    /**
     * Registered with the host's AppManager in onCreate. It is an inner InputHandler, so it reads
     * and writes this renderer's areas, container and pointers directly.
     */
    public final SurfaceCallback inputCallback;
    /**
     * Decoded in the constructor only so that its width and height can be passed to
     * AndroidAutoManager as the display size.
     */
    private Bitmap lockscreenBitmap = null;
    /**
     * Gates the surface and area callbacks. It starts true, and resume() sets it true again before
     * checking the surface.
     */
    private boolean resumed = true;
    /**
     * The true argument makes the timer's thread a daemon thread, so it does not keep the process
     * alive.
     */
    private Timer panTimer = new Timer(true);
    /**
     * Filled lazily by getInstance with the no-argument constructor. It is separate from any
     * renderer built with a CarContext and Lifecycle.
     */
    private static SurfaceRenderer instance;
    private final Paint redStrokePaint = new Paint();
    private final Paint blueStrokePaint = new Paint();
    private final Paint greenStrokePaint = new Paint();
    private final Paint textPaint = new Paint();
    /**
     * Starts as an empty Rect. After updateFitArea runs with both areas present, it refers to the
     * same Rect object as mVisibleArea, not to a copy.
     */
    private Rect fitArea = new Rect();
    final Matrix matrix = new Matrix();
    float scale = 1f;
    float offsetX = 0f;
    float offsetY = 0f;
    Rect bounds = new Rect();
    /**
     * Idle threshold, in milliseconds, that PanTimerTask compares the time since
     * lastInteractionTime against.
     */
    private final int panTimeoutMillis = 5000;
    /**
     * Wall-clock milliseconds. While it stays 0, the idle time PanTimerTask computes is the full
     * current epoch time, which is far above the threshold.
     */
    private Long lastInteractionTime = 0L;
    private Long idleMillis = 0L;
    /**
     * Cancelled by PanTimerTask.run once the idle threshold is reached, so run needs this field to
     * point at the task that is running.
     */
    private PanTimerTask panTask = null;
    /**
     * Recomputed on each visible-area change and passed to setSimulatedMode.
     */
    private boolean panActive = false;
    /**
     * Holds the previous visibleArea.top, so the next visible-area change can tell whether the top
     * edge moved up.
     */
    private int panState = 0;
    /**
     * Replaced by updateLocationString.
     */
    private String locationString = "unknown";

    /**
     * Leaves mCarContext null and skips paint setup, bitmap decoding and lifecycle registration.
     * startRendering returns early for a renderer built this way.
     */
    public SurfaceRenderer() {
        mCarContext = null;
        inputCallback = new InputHandler();
    }

    /**
     * Creates the renderer on the first call and returns the same object on every later call.
     */
    public static SurfaceRenderer getInstance() {
        if (instance == null) {
            instance = new SurfaceRenderer();
        }
        return instance;
    }

    /**
     * On tablets, reports a narrow map when the visible area's right edge is left of two thirds of
     * the surface width. For example, a width of 1920 gives 1920*2/3 = 1280 in integer math, so a
     * right edge of 1200 is narrow and 1300 is not. Other layouts defer to isSmallScreenLayout.
     * Both paths also publish the result through setMapTouched, and both need mVisibleArea and
     * mSurfaceContainer to be set.
     */
    private boolean isNarrowLayout() {
        boolean retVal;

        if(AndroidAutoManager.getInstance().isTabletLayout()) {
            Log.i("LeftBigScreenData", "mVisibleArea.right[ " + mVisibleArea.right + " ], mSurfaceContainer.getWidth( " + mSurfaceContainer.getWidth() + " )");
            // The multiplication happens before the integer division, so no precision is lost to
            // an early truncation.
            retVal = mVisibleArea.right < mSurfaceContainer.getWidth() && mVisibleArea.right < mSurfaceContainer.getWidth() * 2/3;

            AndroidAutoManager.getInstance().setMapTouched(retVal);
        }
        else {
            retVal = isSmallScreenLayout();
            AndroidAutoManager.getInstance().setMapTouched(retVal);
        }

        return retVal;
    }

    /**
     * True when the visible area starts past the surface's horizontal middle. For example, with a
     * width of 1920 a left edge of 1000 is past 960. The result is also stored as the dialog-shown
     * flag each time this is called.
     */
    private boolean isRightHalf() {
        boolean result = mVisibleArea.left > mSurfaceContainer.getWidth() / 2;
        AndroidAutoManager.getInstance().setDialogShown(result);
        return (result);
    }

    /**
     * Non-tablet test: the surface is at most 480 tall, and the visible right edge lies in (0.5w,
     * 0.6w]. For example, on 800x480 the range is (400, 480], so a right edge of 450 passes. On
     * tablets this delegates to isRightHalf, which also sets the dialog-shown flag.
     */
    private boolean isSmallScreenLayout() {
        boolean result;
        if(AndroidAutoManager.getInstance().isTabletLayout()) {
            result = isRightHalf();
        }
        else {
            result = 480 >= mSurfaceContainer.getHeight() &&
                    mVisibleArea.right <= mSurfaceContainer.getWidth() * 0.6 &&
                    mVisibleArea.right > mSurfaceContainer.getWidth() * 0.5;
        }

        return result;
    }

    /**
     * Writes the isRightHalf field, which is separate from the method of the same name, and
     * publishes it as the turn bar state. The non-tablet branch repeats isSmallScreenLayout's test
     * inline, so it has no dialog-shown side effect.
     */
    private void updateLayoutState() {
        if (AndroidAutoManager.getInstance().isTabletLayout()) {
            isRightHalf = isRightHalf();
        } else {
            isRightHalf = 480 >= mSurfaceContainer.getHeight() &&
                    mVisibleArea.right <= mSurfaceContainer.getWidth() * 0.6 &&
                    mVisibleArea.right > mSurfaceContainer.getWidth() * 0.5;
        }
        AndroidAutoManager.getInstance().setTurnBarShown(isRightHalf);
    }

    /**
     * Does nothing until both the stable and the visible area have been reported. Before that,
     * fitArea stays empty and the center computed from it by the callers is 0.
     */
    private void updateFitArea() {
        if (mStableArea == null || mVisibleArea == null) return;
        fitArea = mVisibleArea;
    }

    /**
     * Unlocks the map panel only when it is locked, and redraws only in that case.
     */
    private void switchToMapMode() {
        Log.d("zoom", "map mode");
        if(PolnavAndroidApplication.getInstance().getMapViewPanel().IsLock()) {
            PolnavAndroidApplication.getInstance().getMapViewPanel().SetLock(false);
            PolnavAndroidApplication.getInstance().redraw();
        }
    }

    /**
     * Returns 0 until onSurfaceAvailable has stored a container.
     */
    public int getSurfaceHeight() {
        if (mSurfaceContainer == null) {
            return 0;
        }
        return mSurfaceContainer.getHeight();
    }

    @Override
    public void onFinished2() {
        // Called as a FinishListener; it only reapplies the display settings through
        // AndroidAutoManager.
        AndroidAutoManager.getInstance().applyDisplaySettings();
    }

    /**
     * Runs on a Timer thread. Once the idle time reaches panTimeoutMillis, it clears the
     * route-pending and manual-zoom flags, relocks the map, turns the guidance-audio flag off,
     * resets the center to 0,0 and then cancels itself, so this reset runs once for each scheduled
     * task.
     */
    public class PanTimerTask extends TimerTask {

        @Override
        public  void  run() {
            // Boxed Long arithmetic: both values are unboxed for the subtraction, and the
            // difference is boxed back into idleMillis.
            idleMillis = System.currentTimeMillis() - lastInteractionTime;
            if(idleMillis >= panTimeoutMillis ) {
                Log.i("PanMode", " PAN TASK ++++++++++++++");
                AndroidAutoManager.getInstance().setRoutePending(false);
                AndroidAutoManager.getInstance().setMapVisible(true);
                lockMapView();
                PolnavAndroidApplication.getInstance().getNaviEngine().SetDuringManualZoom(false);
                AndroidAutoManager.getInstance().setGuidanceAudio(false);
                AndroidAutoManager.getInstance().setCenter(0f, 0f);
                panTask.cancel();
            }
        }
    }

    /**
     * Returns null while no visible area has been applied. Otherwise it returns the live Rect, so
     * callers see later changes to the visible area.
     */
    public Rect getFitRect() {
        if (fitArea.isEmpty()) return null;
        return fitArea;
    }

    /**
     * Returns 0 until a surface container is stored.
     */
    public int getSurfaceWidth() {
        if (mSurfaceContainer == null) {
            return 0;
        }
        return mSurfaceContainer.getWidth();
    }

    /**
     * Holds the renderer's monitor, the same one the surface and area callbacks use. It locks the
     * map and hides POI names only when the map is unlocked, but it always asks for a deferred
     * redraw when the application exists.
     */
    public void lockMapView() {
        synchronized (this) {
            if (PolnavAndroidApplication.getInstance() != null) {
                if(!PolnavAndroidApplication.getInstance().getMapViewPanel().IsLock()) {
                    PolnavAndroidApplication.getInstance().getMapViewPanel().SetLock(true);
                    PolnavAndroidApplication.getInstance().getConfigManager().SetShowPoiNameOnMap(false);
                }
                PolnavAndroidApplication.getInstance().redrawLater();
            }
        }
    }

    /**
     * Zooming in marks the route as pending only when the current scale times 10 is above 2, that
     * is above 0.2. For example, 0.5 gives 5 and sets the flag, while 0.1 gives 1 and does not.
     * Zooming out always sets it. Both paths redraw, record the zoom time and mark a manual zoom.
     */
    public void zoomMap(boolean zoomIn) {
        synchronized (this) {
            if (zoomIn) {
                if (PolnavAndroidApplication.getInstance().getMapViewPanel().GetZoomScale() * 10 > 2f) {
                    AndroidAutoManager.getInstance().setRoutePending(true);
                }
                MobileApplication.getInstance().getPolnavApp().getMapViewPanel().ZoomIn();
            } else {
                AndroidAutoManager.getInstance().setRoutePending(true);
                MobileApplication.getInstance().getPolnavApp().getMapViewPanel().ZoomOut();
            }
            MobileApplication.getInstance().getPolnavApp().redraw();
            MobileApplication.getInstance().getPolnavApp().getCommonConfigures().setLastZoomTime(System.currentTimeMillis());
            MobileApplication.getInstance().getPolnavApp().getNaviEngine().SetDuringManualZoom(true);
        }
    }

    public void applyDayNightMode() {
        String key_name = "auto_day_night_mode";
        // Integer.parseInt throws NumberFormatException if the stored setting is not numeric.
        int auto_day_night_mode = Integer.parseInt(PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig(key_name)));

        // Only a setting of 0 makes the map follow the car's dark mode.
        if (auto_day_night_mode == 0) {
            PolnavAndroidApplication.getInstance().applyDayNightConfig(key_name, mCarContext.isDarkMode());
        }
    }

    public void redrawMap() {
        PolnavAndroidApplication.getInstance().redraw();
    }

    /**
     * Stops graphics and clears the map-update target between lockMapUpdate and unlockMapUpdate,
     * then detaches this object as a guidance listener.
     */
    public void stopMapGraphics() {
        MobileApplication.getInstance().lockMapUpdate();
        PolnavAndroidApplication.getInstance().stop_graphics();
        PolnavAndroidApplication.getInstance().set_enable_map_update(null, null);
        ListenerManager.getInstance().removeGuidaleListener(this);
        MobileApplication.getInstance().unlockMapUpdate();
    }

    /**
     * Unlocks the map, sets heading 0, centers on the point, clears rotation and sets zoom 0.8. It
     * redraws once after unlocking and again after the new center and zoom are set.
     */
    public void centerMapOn(int x, int y) {
        PolnavAndroidApplication.getInstance().getMapViewPanel().SetLock(false);
        PolnavAndroidApplication.getInstance().getMapViewPanel().SetHeadingState(0);
        PolnavAndroidApplication.getInstance().redraw();
        PolnavAndroidApplication.getInstance().getMapViewPanel().SetCenterXY(x, y);
        PolnavAndroidApplication.getInstance().getMapViewPanel().SetRotate(0);
        PolnavAndroidApplication.getInstance().setZoomScale(0.8f);
        PolnavAndroidApplication.getInstance().redraw();
    }

    /**
     * Fits the multi-route preview into the visible area's size and shifts it left by half of the
     * width the visible area does not cover. For example, with a surface 1920 wide and a visible
     * area 1280 wide, the shift is (1920-1280)/2 = 320. With no visible area, the fit size and the
     * shift are both 0.
     */
    public void fitMultiRouteBestFit() {
        AndroidAutoManager.getInstance().setRouteDisplayed(true);
        PolnavAndroidApplication.getInstance().getMapViewPanel().SetLock(false);

        int mapDrawingPadX = 0;
        int visibleWidth = 0, visibleHeight = 0;
        if (mVisibleArea != null) {
            visibleWidth = mVisibleArea.width();
            visibleHeight = mVisibleArea.height();
            mapDrawingPadX = (mSurfaceContainer.getWidth() - mVisibleArea.width()) / 2;
        }

        PolnavAndroidApplication.getInstance().getRoutePlanner().MultiRoute_BestFitWithSize(visibleWidth, visibleHeight);

        // isNarrowLayout also updates the map-touched flag here. The narrow-tablet branch starts
        // from 1.4 times the best-fit scale and then, for preview distances over 100, resets it to
        // 1.2 times the original scale.
        if(AndroidAutoManager.getInstance().isTabletLayout() && isNarrowLayout()) {
            float currentScale = PolnavAndroidApplication.getInstance().getMapViewPanel().GetZoomScale();
            Log.i("ScreenInfo", "currentScale[ " + PolnavAndroidApplication.getInstance().getMapViewPanel().GetZoomScale() + " ]");
            Log.i("ScreenInfo", "getMultiRoutePreviewDist( " + AndroidAutoManager.getInstance().getZoomScale() + " ), wi");

            PolnavAndroidApplication.getInstance().getMapViewPanel().SetZoomScale((float) (currentScale*1.4));
            // With currentScale 3, float division gives 3/3 + 50 = 51, so the map pans by -51, 10.
            PolnavAndroidApplication.getInstance().getMapViewPanel().PanMap(-(int)(currentScale/3 + 50), 10);

            // The tests run from largest to smallest distance, so only one of the three
            // adjustments applies. For a value of 250, only the over-200 branch runs.
            if (AndroidAutoManager.getInstance().getZoomScale() > 300.f) {
                Log.i("ScreenInfo", "Upper 300km route path.");
                PolnavAndroidApplication.getInstance().getMapViewPanel().SetZoomScale((float) (currentScale *1.2));
            } else if(AndroidAutoManager.getInstance().getZoomScale() > 200f) {
                Log.i("ScreenInfo", "Upper 200km route path.");
                PolnavAndroidApplication.getInstance().getMapViewPanel().SetZoomScale((float) (currentScale *1.2));
                PolnavAndroidApplication.getInstance().getMapViewPanel().PanMap(-100, 10);
            } else if(AndroidAutoManager.getInstance().getZoomScale() > 100f) {
                Log.i("ScreenInfo", "Upper 100km route path.");
                PolnavAndroidApplication.getInstance().getMapViewPanel().SetZoomScale((float) (currentScale *1.2));
                PolnavAndroidApplication.getInstance().getMapViewPanel().PanMap(-(int) (currentScale /3), 10);
            }
            Log.i("ScreenInfo", "After* currentScale[ " + PolnavAndroidApplication.getInstance().getMapViewPanel().GetZoomScale() + " ]");
        }
        else {
            Log.i("ScreenInfo","+++ currentScale[" + PolnavAndroidApplication.getInstance().getMapViewPanel().GetZoomScale() + "] +++");
            PolnavAndroidApplication.getInstance().getMapViewPanel().PanMap(-mapDrawingPadX, 10);
        }

        // Fast drawing is switched on before the redraw so the new fit is drawn with it.
        PolnavAndroidApplication.getInstance().setFastDraw(true);
        PolnavAndroidApplication.getInstance().redraw();
        Log.i("ScreenInfo", "setMultiRouteBestFit:: MultiRoute_BestFitWithSize("+ visibleWidth + "," + visibleHeight + ")");
    }

    /**
     * Sizes the map from the surface origin to the visible area's right and bottom edges, redraws,
     * and then applies the standard best fit.
     */
    public void fitRouteToVisible() {
        PolnavAndroidApplication.getInstance().setMapPosition(0, 0, mVisibleArea.right, mVisibleArea.bottom);
        PolnavAndroidApplication.getInstance().redraw();
        fitBestFit();
    }

    /**
     * The ratio uses float division of the two heights. For example, stable 600 and visible 720
     * give 0.833. A zero visible height gives Infinity or NaN rather than an exception. Both areas
     * must already be reported.
     */
    public void fitBestFit() {
        AndroidAutoManager.getInstance().setRouteDisplayed(true);
        float stableArea_visibleArea_ratio;
        stableArea_visibleArea_ratio = (float) mStableArea.height() / mVisibleArea.height();
        PolnavAndroidApplication.getInstance().setMapViewPanelSize(0, 0, 1, stableArea_visibleArea_ratio);
        // GetBestFitMap writes the center into the shared int pointers and the scale into
        // scalePtr. These are applied only when it returns true. This method passes 0.4 where
        // fitBestFitWithPan passes 0.3.
        if (PolnavAndroidApplication.getInstance().getRoutePlanner().GetBestFitMap(centerXPtr, centerYPtr, scalePtr, 0.4f)) {
            PolnavAndroidApplication.getInstance().getMapViewPanel().SetCenterXY(centerXPtr.get(), centerYPtr.get());
            PolnavAndroidApplication.getInstance().setZoomScale((float) scalePtr.get());
            PolnavAndroidApplication.getInstance().getMapViewPanel().SetHeadingState(0);
            PolnavAndroidApplication.getInstance().setFastDraw(true);
            PolnavAndroidApplication.getInstance().redraw();
        }
    }

    /**
     * Same fit as fitBestFit, with 0.3 passed to GetBestFitMap, followed by a pan of a quarter of
     * the area. On tablets a 1280x720 visible area pans by -320, 180. Other layouts use the whole
     * surface size instead.
     */
    public void fitBestFitWithPan() {
        AndroidAutoManager.getInstance().setRouteDisplayed(true);
        float stableArea_visibleArea_ratio;
        stableArea_visibleArea_ratio = (float) mStableArea.height() / mVisibleArea.height();
        PolnavAndroidApplication.getInstance().setMapViewPanelSize(0, 0, 1, stableArea_visibleArea_ratio);

        if (PolnavAndroidApplication.getInstance().getRoutePlanner().GetBestFitMap(centerXPtr, centerYPtr, scalePtr, 0.3f)) {
            PolnavAndroidApplication.getInstance().getMapViewPanel().SetCenterXY(centerXPtr.get(), centerYPtr.get());
            PolnavAndroidApplication.getInstance().setZoomScale((float) scalePtr.get());
            PolnavAndroidApplication.getInstance().getMapViewPanel().SetHeadingState(0);
            if(AndroidAutoManager.getInstance().isTabletLayout()) {
                PolnavAndroidApplication.getInstance().getMapViewPanel().PanMap(-(mVisibleArea.width()/4), mVisibleArea.height()/4);
            }
            else {
                Log.i("ScreenInfo", "setBestFit() Low screen");
                PolnavAndroidApplication.getInstance().getMapViewPanel().PanMap(-(mSurfaceContainer.getWidth()/4), (mSurfaceContainer.getHeight()/4));
            }

            PolnavAndroidApplication.getInstance().setFastDraw(true);
            PolnavAndroidApplication.getInstance().redraw();
        }
    }

    /**
     * Requires a surface container, a car context and a map application, and returns quietly if
     * any is missing. It then holds lockMapUpdate for the whole layout pass. A failure to enable
     * map updates unlocks and returns before any position is set.
     */
    public void startRendering() {
        if (mSurfaceContainer == null) {
            return;
        }
        if (null == mCarContext) {
            Log.i("0714", "null == mCarContext");
            return;
        }
        if (null == PolnavAndroidApplication.getInstance()) {
            Log.i("0714", "null == PolnavAndroidApplication");
            return;
        }

        Log.i("ScreenInfo", "startSurfaceRender " + mSurfaceContainer.getWidth() + " , " + mSurfaceContainer.getHeight());

        MobileApplication.getInstance().lockMapUpdate();
        try {
            PolnavAndroidApplication.getInstance().set_enable_map_update(null, mCarContext);
        } catch (Exception e) {
            e.printStackTrace();
            MobileApplication.getInstance().unlockMapUpdate();
            return;
        }

        // Reads mVisibleArea from here on, so a visible-area callback must have arrived before
        // rendering starts.
        Log.i("ScreenInfo", "startSurfaceRender mSurfaceContainer = " + mSurfaceContainer.getWidth() + " x " + mSurfaceContainer.getHeight());
        Log.i("ScreenInfo", "startSurfaceRender setPositionAndSize : x = " + mVisibleArea.left + ", y = 0, w = " +  mVisibleArea.width() + ", h = " + mVisibleArea.bottom);
        MobileApplication.getInstance().notifySurfaceSize();
        String s;

        // isRightHalf is evaluated first on every pass and also sets the dialog-shown flag. When
        // the visible area starts past the midpoint and the app is in the foreground or the
        // traffic bar is shown, the map is placed in the visible area's own column.
        if( isRightHalf() && (AndroidAutoManager.getInstance().isAppInForeground() || AndroidAutoManager.getInstance().isTrafficBarShown())) {
            Log.i("ScreenInfo", "startSurfaceRender setPositionAndSize #832");
            s = String.format("#832-%d, %d, %d, %d",
                    mVisibleArea.left, 0, mVisibleArea.width(), mVisibleArea.bottom);
            PolnavAndroidApplication.getInstance().setMapPosition(mVisibleArea.left, 0, mVisibleArea.width(), mVisibleArea.bottom);
        }
        else if (isNarrowLayout()) {
            if(AndroidAutoManager.getInstance().isTabletLayout()) {
                if(AndroidAutoManager.getInstance().isTrafficBarShown()) {
                    Log.i("ScreenInfo", "startSurfaceRender setPositionAndSize #841");
                    s = String.format("#841-%d, %d, %d, %d",
                            0, 0, mVisibleArea.right, mVisibleArea.bottom);
                    PolnavAndroidApplication.getInstance().setMapPosition(0, 0, mVisibleArea.right, mVisibleArea.bottom);
                }
                else if(AndroidAutoManager.getInstance().isAppInForeground()) {
                    // On a surface 1920 wide, the offset is 640, or 1280 with a large viewport. A
                    // visible left edge of 100 then gives a map width of 740 or 1380.
                    int offset = mSurfaceContainer.getWidth() / 3;
                    if(AndroidAutoManager.getInstance().isLargeViewport()) {
                        offset = mSurfaceContainer.getWidth() * 2 / 3;
                    }
                    int mapWidth = mVisibleArea.left + offset;

                    Log.i("ScreenInfo", "startSurfaceRender setPositionAndSize #855");
                    s = String.format("#855-%d, %d, %d, %d",
                            0, 0, mapWidth, mVisibleArea.bottom);
                    PolnavAndroidApplication.getInstance().setMapPosition(0, 0, mapWidth, mVisibleArea.bottom);

                    if(MultiRouteManager.getInstance().isMultiRouteMode()) {
                        fitMultiRouteBestFit();
                    }
                }
                else {
                    Log.i("ScreenInfo", "startSurfaceRender change_size #877");
                    s = String.format("#877-%d, %d",
                            mSurfaceContainer.getWidth(), mSurfaceContainer.getHeight());
                    PolnavAndroidApplication.getInstance().change_size(mSurfaceContainer.getWidth(), mSurfaceContainer.getHeight());
                }
            }

            else {
                if(AndroidAutoManager.getInstance().isTrafficBarShown()) {
                    Log.i("ScreenInfo", "startSurfaceRender setPositionAndSize #871");
                    s = String.format("#871-%d, %d, %d, %d",
                            0, 0, mVisibleArea.right, mVisibleArea.bottom);
                    PolnavAndroidApplication.getInstance().setMapPosition(0, 0, mVisibleArea.right, mVisibleArea.bottom);
                }
                else if (AndroidAutoManager.getInstance().isAppInForeground()) {
                    // Two thirds of the surface width. For example, 1200 gives 800.
                    int width = mSurfaceContainer.getWidth() * 2 / 3;
                    Log.i("ScreenInfo", "startSurfaceRender setPositionAndSize #879");
                    s = String.format("#879-%d, %d, %d, %d",
                            0, 0, width, mVisibleArea.bottom);
                    PolnavAndroidApplication.getInstance().setMapPosition(0, 0, width, mVisibleArea.bottom);
                }

                else {
                    Log.i("ScreenInfo", "startSurfaceRender setPositionAndSize #885");
                    s = String.format("#885-%d, %d, %d, %d",
                            0, 0, mSurfaceContainer.getWidth(), mSurfaceContainer.getHeight());
                    PolnavAndroidApplication.getInstance().setMapPosition(0, 0, mSurfaceContainer.getWidth(), mSurfaceContainer.getHeight());
                }
            }
        } else {
            // Wide layouts restore the saved map center first and then use the full surface size.
            PolnavAndroidApplication.getInstance().restoreMapCenter();
            if( AndroidAutoManager.getInstance().isTabletLayout()) {
                s = String.format("#926-%d, %d",
                    mSurfaceContainer.getWidth(), mSurfaceContainer.getHeight());
                PolnavAndroidApplication.getInstance().change_size(mSurfaceContainer.getWidth(), mSurfaceContainer.getHeight());
                if(AndroidAutoManager.getInstance().isAppInForeground()) {
                    if(MultiRouteManager.getInstance().isMultiRouteMode()) {
                        fitMultiRouteBestFit();
                    }
                }
            }
            else {
                Log.i("ScreenInfo", "startSurfaceRender setPositionAndSize #907");
                s = String.format("#907-%d, %d, %d, %d",
                        0, 0, mSurfaceContainer.getWidth(), mSurfaceContainer.getHeight());
                PolnavAndroidApplication.getInstance().change_size(mSurfaceContainer.getWidth(), mSurfaceContainer.getHeight());
                PolnavAndroidApplication.getInstance().setMapPosition(0, 0, mSurfaceContainer.getWidth(), mSurfaceContainer.getHeight());

                if(AndroidAutoManager.getInstance().isAppInForeground()) {
                    // Only non-tablet layouts in the foreground apply the panned best fit. Tablets
                    // run the multi-route fit only in multi-route mode.
                    fitBestFitWithPan();
                }
            }
        }

        // Every branch above assigns s, so it is always set when the branch tag and its numbers
        // are appended to the AndroidAutoManager log.
        AndroidAutoManager.getInstance().appendLog(s);

        // Redraws, publishes the surface size and registers this object with the listener manager
        // before the map-update lock is released.
        PolnavAndroidApplication.getInstance().redraw();
        AndroidAutoManager.getInstance().setSurfaceSize(mSurfaceContainer.getWidth(), mSurfaceContainer.getHeight());
        ListenerManager listener_manager = ListenerManager.getInstance();
        PolnavAndroidApplication.getInstance().set_listener_manager(null, listener_manager);
        listener_manager.putGuidaleListener(this);
        MobileApplication.getInstance().unlockMapUpdate();
    }

    /**
     * The finally block releases the map-update lock even if stopping graphics or changing the
     * listeners throws.
     */
    public void stopRendering() {
        MobileApplication.getInstance().lockMapUpdate();
        try {
            PolnavAndroidApplication.getInstance().stop_graphics();

            ListenerManager listener_manager = ListenerManager.getInstance();

            // The listener manager is handed to the engine again here, and this object is then
            // removed as a guidance listener.
            PolnavAndroidApplication.getInstance().set_listener_manager(null, listener_manager);
            listener_manager.removeGuidaleListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MobileApplication.getInstance().unlockMapUpdate();
        }
    }

    /**
     * No-op; the title is not used.
     */
    public void setTitleText(@NonNull String title) {
    }

    /**
     * Keeps the session's latest location text ("unknown" without a fix) and redraws the map.
     */
    public void updateLocationString(@NonNull String location) {
        this.locationString = location;
        redrawMap();
    }


    /**
     * No-op; layout changes arrive through the visible and stable area callbacks instead.
     */
    public void onLayoutChanged(boolean navigating, int treeHeight, int routeBarHeight) {
    }

    // Lifecycle Listeners
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
    }

    /**
     * MapSurfaceListener entry that starts the layout and rendering pass.
     */
    @Override
    public void start() {
        Log.i(LOG_TAG, "StartSurfaceRenderer");
        startRendering();
    }

    /**
     * Sets resumed before the checks so that a surface arriving later is attached by
     * onSurfaceAvailable. The surface is attached here only when the container holds a valid
     * surface.
     */
    @Override
    public void resume() {
        resumed = true;

        if (null == mSurfaceContainer) {
            return;
        }

        if (null == mSurfaceContainer.getSurface()) {
            return;
        }

        if (!mSurfaceContainer.getSurface().isValid()) {
            return;
        }

        attachSurface();
    }

    /**
     * Needs a non-null car context. Registering inputCallback is what routes the host's surface,
     * area and gesture events into InputHandler. The renderer is then made the car controller.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // Register the input callback to receive input events.
        mCarContext.getCarService(AppManager.class).setSurfaceCallback(inputCallback);

        AndroidAutoManager.getInstance().setCarController(this);
    }

    /**
     * MapSurfaceListener entry that stops graphics and detaches the guidance listener.
     */
    @Override
    public void stop() {
        Log.i(LOG_TAG, "StopSurfaceRenderer");
        stopRendering();
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        // Defers to the interface's default pause behaviour.
        DefaultLifecycleObserver.super.onPause(owner);
    }


    /**
     * No-op; stopping is driven by onSurfaceDestroyed and stop().
     */
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
    }

    /**
     * No-op.
     */
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {

    }

    /**
     * No-op.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {

    }

    /**
     * Receives the host's surface and gesture callbacks. Surface and area callbacks hold the outer
     * renderer's monitor. Gesture state is batched and flushed by a Choreographer frame callback
     * and by main-looper Handler posts.
     */
    class InputHandler implements SurfaceCallback {
        private float mScrollX = 0; // accumulated scroll, applied on the next frame
        private float mScrollY = 0; // accumulated scroll, applied on the next frame
        /**
         * Multiplied by each zoom step and reset to 1 after it is applied, so 1 means no pending
         * zoom.
         */
        private float mScaleFactor = 1; // accumulated scale, applied on the next frame
        private float mFocusX = 0;
        private float mFocusY = 0;
        /**
         * Keeps at most one frame callback posted at a time.
         */
        private boolean mFrameScheduled = false;
        private boolean mGestureActive = false;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Posted 150 ms after a fling finishes. It clears the gesture flag and ends fast drawing,
         * which also calls unlockMapUpdate.
         */
        private final Runnable resetRunnable = () -> {
            mGestureActive = false;
            endFastDraw();
        };

        /**
         * Stays null until the first visible-area change creates it, and the fling paths use it.
         */
        private OverScroller mScroller = null;
        private int mLastFlingX = 0;
        private int mLastFlingY = 0;
        private boolean mFlinging = false;

        @Override
        public void onStableAreaChanged(@NonNull Rect stableArea) {
            synchronized (SurfaceRenderer.this) { // synchronized with onSurfaceAvailable
                boolean stableAreaChanged = mStableArea == null || !mStableArea.equals(stableArea);
                mStableArea = stableArea;
                updateFitArea();
                int fitCenterX = fitArea.left + (fitArea.right - fitArea.left) / 2;
                AndroidAutoManager.getInstance().updateMapScale(fitCenterX);

                mStableArea = stableArea;

                if (resumed && stableAreaChanged) {
                    updateLayoutState();
                    startRendering();
                }

                if (PolnavAndroidApplication.getInstance() == null) {
                    return;
                }
                try {
                    PolnavAndroidApplication.getInstance().applyDayNightConfig("auto_day_night_mode", mCarContext.isDarkMode());
                    PolnavAndroidApplication.getInstance().redraw();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSurfaceAvailable(@NonNull SurfaceContainer container) {
            synchronized (SurfaceRenderer.this) {
                if (null != container) {
                    mSurfaceContainer = container;
                    mSurface = container.getSurface();

                    AndroidAutoManager.getInstance().setSurfaceSize(container.getWidth(), container.getHeight());
                    Log.i("ScreenInfo", "onSurfaceAvailable w = " + container.getWidth() + ", h = " + container.getHeight());
                    if (null == mSurface) {
                        AppLogger.trace2("InitialLog",
                                "AUTO_CRASH: 1 null == mSurface");
                        try {
                            AndroidAutoManager.getInstance().terminateCarApp2(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            return;
                        }
                    }

                    // When not resumed, attaching is left to resume(), which checks the container
                    // again.
                    if (resumed) {
                        attachSurface();
                    }
                }
            }
        }

        @Override
        public void onSurfaceDestroyed(@NonNull SurfaceContainer container) {
            synchronized (SurfaceRenderer.this) {
                mSurface = null;
                AndroidAutoManager.getInstance().setRouteBarShown(false);
                if (resumed) {
                    stopRendering();
                }
            }
        }

        @Override
        public void onVisibleAreaChanged(@NonNull Rect visibleArea) {
            synchronized (SurfaceRenderer.this) {
                panActive = true;
                if(visibleArea.top < panState) {
                    panActive = false;
                }

                AndroidAutoManager.getInstance().setSimulatedMode(panActive);
                panState = visibleArea.top;

                Log.i(LOG_TAG, "Visible area changed " + mSurface + ". stableArea: " + mStableArea + " visibleArea:"  + visibleArea);
                // The comparison happens before the new area is stored, so that a repeat of the
                // same area does not restart rendering.
                boolean visibleAreaChanged = mVisibleArea == null || !mVisibleArea.equals(visibleArea);
                mVisibleArea = visibleArea;
                updateFitArea();
                int fitCenterX = fitArea.left + (fitArea.right - fitArea.left) / 2;
                AndroidAutoManager.getInstance().updateMapScale(fitCenterX);
                updateLayoutState();

                if(resumed && visibleAreaChanged) {
                    // Sets the dialog and map-touched flags with direct tests before
                    // startRendering, whose layout checks set them again.
                    AndroidAutoManager.getInstance().setDialogShown(mVisibleArea.left > mSurfaceContainer.getWidth()/2);
                    AndroidAutoManager.getInstance().setMapTouched(mVisibleArea.right < mSurfaceContainer.getWidth() && mVisibleArea.right > mSurfaceContainer.getWidth()/2);
                    startRendering();
                }

                if (null == PolnavAndroidApplication.getInstance()) {
                    return;
                }

                try {
                    PolnavAndroidApplication.getInstance().redraw();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A new scroller is built on every visible-area change, outside the monitor, which
            // drops any fling state in the previous one.
            mScroller = new OverScroller(mCarContext);
        }

        @Override
        public void onClick(float x, float y) {
            if(!AndroidAutoManager.getInstance().isGuidanceAudio()) {
                return;
            }
            Polnav6.PolnavApplication app = PolnavAndroidApplication.getInstance();
            int sx = (int) x;
            // Flips y to count from the bottom of the surface. For example, a tap at y 100 on a
            // 480-high surface becomes 380.
            int sy = (int) (mSurfaceContainer.getHeight() - y);
            app.getMapViewPanel().Dev2World(sx, sy, centerXPtr, centerYPtr);
            // Sends a press and release at the same point so the engine selects the object under
            // it. Selected type 5 stops here, and any other type opens the POI details screen.
            app.on_mouse_down(sx, sy, 0);
            app.on_mouse_up(sx, sy, 0);

            if (app.getMapViewPanel().GetSelectedObjectType() == 5) {
                return;
            }
            PoiDetailsScreen poiDetailScreen = new PoiDetailsScreen(mCarContext, SurfaceRenderer.this);
            mCarContext.getCarService(ScreenManager.class).push(poiDetailScreen);
        }

        @Override
        public void onScroll(float distanceX, float distanceY) {
            // Panning is ignored while navigating along a planned route.
            if(PolnavAndroidApplication.getInstance().getNaviEngine().IsNavi() && PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {
                return;
            }
            AndroidAutoManager.getInstance().setMapVisible(false);
            AndroidAutoManager.getInstance().setRoutePending(true);

            // Unlocks the map and turns the guidance-audio flag on before the delta is queued,
            // which lets later taps reach onClick.
            switchToMapMode();
            AndroidAutoManager.getInstance().setGuidanceAudio(true);
            onScrollDelta(distanceX, distanceY);
        }

        /**
         * Ignored; flings come from flingRunnable after scrolling stops instead.
         */
        @Override
        public void onFling(float velocityX, float velocityY) {
        }

        /**
         * Ignored; this handler does not take zoom gestures from the host.
         */
        @Override
        public void onScale(float focusX, float focusY, float scaleFactor) {
        }

        private final Handler delayHandler = new Handler(Looper.getMainLooper());

        private long lastScrollTime = 0;
        private float lastScrollDx = 0f;
        private float lastScrollDy = 0f;

        /**
         * Runs 50 ms after the last scroll. If the last sampled delta exceeds 10 px on either
         * axis, it flings at 80 times that delta, so a dx of 15 gives a horizontal velocity of
         * 1200. The horizontal argument comes from dx. The samples are then cleared so a later run
         * does not fling again.
         */
        private final Runnable flingRunnable = () -> {
            if (Math.abs(lastScrollDx) > 10 || Math.abs(lastScrollDy) > 10) {
                float velY = lastScrollDx * 80f;
                float velX = lastScrollDy * 80f;
                startFlingNoCancel(velY, velX);
            }
            lastScrollDx = 0f;
            lastScrollDy = 0f;
        };

        /**
         * Clears the scheduled flag first so a fling step can post the next frame. Each step adds
         * the scroller's movement since the last frame to the pending scroll. When the fling is
         * done, the reset is posted after 150 ms.
         */
        private final Choreographer.FrameCallback mFrameCallback = frameTimeNanos -> {
            mFrameScheduled = false;
            if (mFlinging) {
                if (mScroller.computeScrollOffset()) {
                    int currX = mScroller.getCurrX();
                    int currY = mScroller.getCurrY();
                    float dx = currX - mLastFlingX;
                    float dy = currY - mLastFlingY;

                    mScrollX += dx;
                    mScrollY += dy;

                    mLastFlingX = currX;
                    mLastFlingY = currY;

                    scheduleFrame();
                } else {
                    mFlinging = false;
                    mainHandler.postDelayed(resetRunnable, 150);
                }
            }

            if (mScrollX != 0 || mScrollY != 0 || mScaleFactor != 1) {
                // Copies and zeroes the pending values before applying them, so deltas that arrive
                // during the transform go into the next frame.
                float sx = mScrollX, sy = mScrollY, sf = mScaleFactor;
                float ex = mFocusX, ey = mFocusY;
                mScrollX = 0;
                mScrollY = 0;
                mScaleFactor = 1;

                applyMapTransform(sx, sy, sf, ex, ey);
            }
        };

        private void scheduleFrame() {
            if (!mFrameScheduled) {
                mFrameScheduled = true;
                Choreographer.getInstance().postFrameCallback(mFrameCallback);
            }
        }

        /**
         * Cancels any fling, multiplies the pending scale and records the focus point for the next
         * frame.
         */
        private void applyZoom(float focusX, float focusY, float scaleFactor) {
            stopFling();
            beginGesture();
            mScaleFactor *= scaleFactor;
            mFocusX = focusX;
            mFocusY = focusY;
            scheduleFrame();
        }

        /**
         * Stops any fling and keeps the gesture active. The delta is sampled for flinging only
         * when the previous scroll came 1 to 99 ms earlier, so a first or slow scroll leaves the
         * old sample in place. Each scroll restarts the 50 ms fling timer.
         */
        private void onScrollDelta(float dx, float dy) {
            stopFling();
            beginGesture();

            // 속도 추적
            long now = System.currentTimeMillis();
            long dt = now - lastScrollTime;
            if (dt > 0 && dt < 100) {
                lastScrollDx = dx;
                lastScrollDy = dy;
            }
            lastScrollTime = now;

            mScrollX += dx;
            mScrollY += dy;
            scheduleFrame();
            delayHandler.removeCallbacks(flingRunnable);
            delayHandler.postDelayed(flingRunnable, 50);
        }

        /**
         * Cancels a pending reset so fast drawing is not ended during a new gesture.
         */
        private void beginGesture() {
            mGestureActive = true;
            mainHandler.removeCallbacks(resetRunnable);
        }

        /**
         * Flings from the origin, so the scroller's current position is the total distance moved.
         * The frame callback subtracts the last position to get each step. The bounds are the full
         * int range.
         */
        private void startFling(float velX, float velY) {
            beginGesture();
            mLastFlingX = 0;
            mLastFlingY = 0;
            mFlinging = true;
            mScroller.fling(0, 0, (int) velX, (int) velY,
                    Integer.MIN_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
            scheduleFrame();
        }

        /**
         * Turns fast drawing off, redraws once at normal quality and calls unlockMapUpdate.
         */
        private void endFastDraw() {
            Polnav6.PolnavApplication app = PolnavAndroidApplication.getInstance();
            app.getMapViewPanel().SetFastDraw(false);
            app.redraw();
            MobileApplication.getInstance().unlockMapUpdate();
        }

        /**
         * Fast drawing stays on only while flinging. The vertical pan is negated, to match the
         * bottom-up y used for taps.
         */
        private void applyMapTransform(float dx, float dy, float sf, float fx, float fy) {
            PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
            app.getMapViewPanel().SetFastDraw(mFlinging);

            if (dx != 0.0f || dy != 0.0f) {
                app.getMapViewPanel().PanMap((int) dx, -(int) dy);
            }

            if (sf != 1.0f) {
                // The step is clamped to [0.1, 2] and the zoom scale is divided by its square. For
                // example, 1.5 divides by 2.25, and 5 is clamped to 2 and divides by 4. The world
                // point under the focus is set as the cursor first.
                sf = Math.max(0.1f, Math.min(sf, 2.0f));
                app.getMapViewPanel().Dev2World((int) fx, (int) (mSurfaceContainer.getHeight() - fy), centerXPtr, centerYPtr);
                app.getMapViewPanel().SetCursorXY(centerXPtr.get(), centerYPtr.get(), (int) fx, (int) (mSurfaceContainer.getHeight() - fy));
                app.setZoomScale(app.getMapViewPanel().GetZoomScale() / (sf * sf));
            }

            app.redraw();
        }

        /**
         * Ends a running fling at its current position.
         */
        private void stopFling() {
            if (mFlinging) {
                mScroller.forceFinished(true);
                mFlinging = false;
            }
        }

        /**
         * Same as startFling, but it does not call beginGesture, so it relies on the gesture state
         * left by the last scroll.
         */
        private void startFlingNoCancel(float velX, float velY) {
            mFlinging = true;
            mLastFlingX = 0;
            mLastFlingY = 0;
            mScroller.fling(0, 0, (int) velX, (int) velY,
                    Integer.MIN_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
            scheduleFrame();
        }
    }

    /**
     * Needs a stored container. It prepares the surface, gives it to the engine and starts
     * graphics, and only when the map application exists.
     */
    public void attachSurface() {
        if (null != PolnavAndroidApplication.getInstance()) {
            MobileApplication.getInstance().prepareSurface();
            PolnavAndroidApplication.getInstance().set_surface(null, mSurfaceContainer.getSurface());
            PolnavAndroidApplication.getInstance().start_graphics();
        }
    }


    // Map handling
    private boolean isRightHalf = false;

    @Nullable
    SurfaceContainer mSurfaceContainer;

    @Nullable
    Surface mSurface;

    @Nullable
    Rect mVisibleArea;

    @Nullable
    Rect mStableArea;

    /**
     * Native out-parameters reused by GetBestFitMap and Dev2World. Each call overwrites them, so
     * their values must be read right after the call that filled them.
     */
    protected final IntPointer centerXPtr = new IntPointer();
    protected final IntPointer centerYPtr = new IntPointer();
    private final DoublePointer scalePtr = new DoublePointer();


    /**
     * Sets up the paints, reports the lock-screen bitmap's size as the display size and then
     * registers as a lifecycle observer. Registering last means inputCallback and the car context
     * are set before onCreate can be delivered.
     */
    public SurfaceRenderer(@NonNull CarContext carContext, @NonNull Lifecycle lifecycle) {
        mCarContext = carContext;
        inputCallback = new InputHandler();

        redStrokePaint.setColor(Color.RED);
        redStrokePaint.setAntiAlias(true);
        redStrokePaint.setStyle(Paint.Style.STROKE);

        textPaint.setColor(Color.RED);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.RIGHT);

        blueStrokePaint.setColor(Color.BLUE);
        blueStrokePaint.setAntiAlias(true);
        blueStrokePaint.setStyle(Paint.Style.STROKE);

        greenStrokePaint.setColor(Color.GREEN);
        greenStrokePaint.setAntiAlias(true);
        greenStrokePaint.setStyle(Paint.Style.STROKE);
        greenStrokePaint.setStrokeWidth(3f);

        // A missing or undecodable resource makes decodeResource return null, and the size call on
        // the next line would then throw.
        lockscreenBitmap = BitmapFactory.decodeResource(mCarContext.getResources(), R.drawable.sync_lockscreen);
        AndroidAutoManager.getInstance().setDisplaySize(lockscreenBitmap.getWidth(), lockscreenBitmap.getHeight());

        // Add the lifecycle observer
        lifecycle.addObserver(this);
    }
}
