/*
 * Routes each touch event through scale, rotate, move and Android gesture detectors, turning
 * pinch, twist and drag into zoom, rotation and pan calls on the map panel, each followed by a
 * fast redraw and a host layer update. Taps, long presses, scrolls and scroll start and end go to
 * the current state from StateManager, which onTouch re-reads on every event. Each move event
 * turns the detector's velocity into a decelerating pan plan in PanState, applies its first step
 * and starts the CountdownTimer. The timer's FlingTickListener then applies further steps until
 * the plan ends, navigation starts or stopFling is called. TouchState's started flags, set by the
 * scale and rotate listeners and cleared 100 ms after those gestures end, hold off taps, long
 * presses and panning meanwhile.
 */
package com.dorritec.polnav.mobile.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.activities.PolnavMapActivity;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.gesturedetectors.CustomScaleDetector;
import com.dorritec.polnav.mobile.gesturedetectors.MoveDetector;
import com.dorritec.polnav.mobile.gesturedetectors.RotateDetector;
import com.dorritec.polnav.mobile.map.state.MapGestureListener;
import com.dorritec.polnav.mobile.map.state.NaviViewState;
import com.dorritec.polnav.mobile.map.state.StateManager;
import com.dorritec.polnav.mobile.util.AppLogger;

/**
 * Map gesture handler for scrolling, rotating and zooming, with fling panning.
 */
public class MapGestureController {

	private final String TAG = MapGestureController.class.getSimpleName();

	/**
	 * Time of the previous fling frame; FlingTickListener measures the gap since it to decide how
	 * many steps to advance.
	 */
	private long lastAnimationTime;
	/**
	 * Time of the last touch; NaviViewState stops its shared timer 10 s after it.
	 */
	public long lastTouchTime;
	private MapControl host;
	private final TouchState touchState;
	/**
	 * Output buffers that Dev2World fills with the world point under the gesture pivot, then
	 * handed to SetCursorXY.
	 */
	private final IntPointer cursorX = new IntPointer();
	private final IntPointer cursorY = new IntPointer();
	private final GestureDetector gestureDetector;
	private final MoveDetector moveDetector;
	private final CustomScaleDetector scaleDetector;
	private final RotateDetector rotateDetector;

	private CountdownTimer ticker = null;
	private PanState panState = null;
	private RotateState rotateState = null;
	private MapGestureListener currentState = null;
	private StateManager stateManager = null;
	private PolnavAndroidApplication mapView = null;
	private PolnavMapActivity activity = null;
	private DisplayMetrics displayMetrics = null;
	/**
	 * Running average of fling speeds, shared by all instances because it is static; each move
	 * event halves the old value and adds half the new speed.
	 */
	private static float avgDistance = 0;
	/**
	 * Largest fling speed seen so far, starting at 9000 and only ever raised; with avgDistance it
	 * sets the speed treated as a full-strength fling.
	 */
	private static float maxDistance = 9000;

	/**
	 * The casts require the activity to be a PolnavMapActivity and its application a
	 * MobileApplication.
	 */
	public MapGestureController(final Context context, final Activity activity, MapControl host) {
		this.host = host;
		host.setListener(this);
		this.activity = (PolnavMapActivity) activity;
		 
		mapView = ((MobileApplication)activity.getApplication()).getMapApplication();
		touchState = new TouchState();
		gestureDetector = new GestureDetector(context, new GestureListener());
		scaleDetector = new CustomScaleDetector(context, new ScaleListener());
		rotateDetector = new RotateDetector(context, new RotateListener());
		moveDetector = new MoveDetector(context, new MoveListener());
		stateManager = new StateManager(activity,host, MapGestureController.this);
		ticker = new CountdownTimer(10, new FlingTickListener());
		panState = new PanState();
		rotateState = new RotateState();
		displayMetrics = context.getResources().getDisplayMetrics();
	}

	/**
	 * Reports whether at least ms milliseconds have passed since the fling ticker's timestamp, so
	 * taps and long presses too soon after it are ignored or deferred.
	 */
	private boolean hasElapsed(int ms) {
		long currentTime = System.currentTimeMillis();
		long stampTime = ticker.getTimestamp();
		return (currentTime - stampTime) >= ms ? true : false;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		
		@Override
		public boolean onScale(final ScaleGestureDetector detector) {

			// scaleDelta is how far the clamped factor lies from 1, e.g. a factor of 1.1 or 0.9
			// both give 0.1.
			touchState.scaleDelta = Math.abs(Math.max(0.1f, Math.min(detector.getScaleFactor(), 2.0f)) - 1);
			touchState.scaling = true;
			// Factor clamped to [0.1, MAX_SCALE]; a change within SCALE_TOLERANCE of 1 is not
			// applied and returns false.
			float scaleFactor = Math.max(0.1f, Math.min(detector.getScaleFactor(), MAX_SCALE));

			if (Math.abs(scaleFactor - 1.0) < SCALE_TOLERANCE) {
				touchState.scaling = true;
				return false;
			}
			{
				// pivot zoom
				mapView.getMapViewPanel().Dev2World((int) detector.getFocusX(), (int) (MobileApplication.screenHeight - detector.getFocusY()),
						cursorX, cursorY);

				// The focus y is passed as screenHeight minus y, counted from the bottom, and the
				// world point under the fingers is pinned to that screen point so the zoom pivots
				// on the pinch centre.
				mapView.getMapViewPanel().SetCursorXY(cursorX.get(), cursorY.get(), (int) detector.getFocusX(), (int) (MobileApplication.screenHeight - detector.getFocusY()));

                }

			// The zoom scale is divided by the square of the factor, e.g. a scale of 1000 with
			// factor 1.1 becomes about 826.
			float zScale = (mapView.getMapViewPanel().GetZoomScale() / (scaleFactor * scaleFactor));
			
			// A running fling is stopped so its ticker does not keep panning while the user zooms.
			if (isFlinging()) {
                stopFling();
			} 

			mapView.setZoomScale(zScale);
			mapView.setFastDraw(true);
			mapView.redraw();
			host.updateLayerState();

			currentState.onScale(detector);

			return true;
		}

		@Override
		public boolean onScaleBegin(final ScaleGestureDetector detector) {
			// The cast holds because scaleDetector is the CustomScaleDetector built with this
			// listener.
			CustomScaleDetector scaleDetectorObj = (CustomScaleDetector) detector;
			currentState.onScaleBegin(scaleDetectorObj);
			touchState.scaleStarted = true;
			touchState.scaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(final ScaleGestureDetector detector) {

			// scaleStarted is cleared 100 ms after the pinch ends, so a tap or long press fired as
			// the fingers lift still sees an active gesture and is dropped.
			activity.getMainHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					touchState.scaleStarted = false;
				}

			}, 100);

		}
	}

	/**
	 * Latest per-event rotation in degrees, after wrapping into the range -180 to 180.
	 */
	private class RotateState {

		public float rotationAngle;
		public float rotationDamping = 0.2f;

	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Returning true claims the gesture so GestureDetector goes on delivering the later tap,
		 * scroll and long-press callbacks.
		 */
		@Override
		public boolean onDown(MotionEvent event) {

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			AppLogger.debug2(TAG,"onDoubleTap");
			return true;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			// In truck mode, read from the activity's intent extras, long presses are swallowed
			// without reaching the state.
			if (activity.getIntentExtras().getBoolean("is_truck_mode")){
				AppLogger.debug2(TAG,"consume Long press");
                return;
			}
			
			AppLogger.debug2(TAG,"onLongPress");
			final int x = (int) event.getX();
			final int y = (int) event.getY();

			// After 1000 ms since the ticker timestamp the press goes to the state at once,
			// otherwise it is re-posted 1000 ms later; either way it is dropped while a pinch or
			// rotation is active.
			if (hasElapsed(1000)) {
				if (!touchState.isActive()) {
					AppLogger.debug2(TAG," mapState.onLongPress ");
					currentState.onLongPress(x, y);
				}
			}else{
				activity.getMainHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!touchState.isActive()) {
							currentState.onLongPress(x, y);
						}
					}
				}, 1000);
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			
			if (activity.getIntentExtras().getBoolean("is_truck_mode")){
				AppLogger.debug2(TAG,"consume single tap");
				return true;
			}

			// Taps within 500 ms of the ticker timestamp, or during a pinch or rotation, are
			// consumed without reaching the state.
			if (hasElapsed(500)) {
				if (!touchState.isActive() ) {
					currentState.onTap((int) event.getX(), (int) event.getY());
				}
			}

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			currentState.onScroll(e1, e2, distanceX, distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			AppLogger.debug2(TAG,"onFling");
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			AppLogger.debug2(TAG,"onShowPress");
		}

	};

	private class MoveListener extends MoveDetector.MoveCallback {

		@Override
		public boolean onMoveBegin(MoveDetector detector) {

			touchState.panning = true;

			PointF delta = detector.getFocusDelta();

			// panDelta is the length of the focus shift, e.g. a delta of (3, 4) gives 5.
			touchState.panDelta = (float) Math.sqrt(delta.x * delta.x + delta.y * delta.y);

			// While a pinch or rotation is active the pan is held off and resetAnchor is set, so
			// the next start only re-bases the delta instead of jumping the map.
			if (touchState.isActive()) {

				panState.resetAnchor = true;
				return true;
			}

			int x = (int) detector.getFocusX();
			int y = (int) (MobileApplication.screenHeight - detector.getFocusY());

			// Drags starting where isOutsideActionBar is false are rejected and panning is
			// cleared.
			if (!host.isOutsideActionBar(x,y)){

				touchState.panning = false;

				return false;
			}

			// After a held-off pan, the first start only records the detector's last delta and
			// clears the flag; later starts pan by the focus shift.
			if (panState.resetAnchor) {

				panState.delta.x = detector.getLastDeltaX();

				panState.delta.y = detector.getLastDeltaY();

				panState.resetAnchor = false;

			} else {
				//Actual pan begins
				panState.offset.x = -detector.getFocusDelta().x;

				panState.offset.y = detector.getFocusDelta().y;

				// The offset negates the x shift but keeps the y shift, matching the bottom-origin
				// y passed to the panel.
				mapView.getMapViewPanel().PanMap((int) (panState.offset.x), (int) (panState.offset.y));

                                mapView.setFastDraw(true);
				mapView.redraw();
			} 
		
			host.updateLayerState();
			return true;
		}

		@Override
		public void onMove(MoveDetector detector) {

			// During a pinch or rotation the map is only redrawn; otherwise each move event
			// rebuilds the fling plan from the current velocity.
			if(touchState.isActive()) {

			    mapView.redraw();

				return;
			}

			{

				panState.anchor.x = (int) detector.getFocusX();

				panState.anchor.y = (int) (MobileApplication.screenHeight - detector.getFocusY());

				panState.deceleration = 6000;

				panState.delta.x = detector.getVelocityX();

				panState.delta.y = detector.getVelocityY();
				
				// Velocity is rescaled by density times densityDpi over xdpi (or ydpi); with
				// density 2, densityDpi 320 and xdpi 320 it doubles.
				panState.delta.x *= (displayMetrics.density * displayMetrics.densityDpi) / displayMetrics.xdpi;
				panState.delta.y *= (displayMetrics.density * displayMetrics.densityDpi) / displayMetrics.ydpi;

				float distance = (float) Math.sqrt(panState.delta.x * panState.delta.x + panState.delta.y * panState.delta.y);

				//Calculate an average distance
				avgDistance = (avgDistance + distance) / 2;
				if (distance > maxDistance) {
					maxDistance = distance;
				}
				// Reference speed two-thirds of the way from average to maximum, e.g. average 3000
				// and max 9000 give 3000 + 6000 × 0.67 = 7020.
				float that = avgDistance + ((maxDistance - avgDistance) * 0.67f);

				//Calculate initial speed based on travel distance
				//x = 0.5 * a * t ^ 2
				//b^2 = a^2 + c^2 (pythagoras)
				//v^2 = u^2 + 2as

				float T = (float) Math.sqrt((float) (Math.pow(MobileApplication.screenWidth, 2) + Math.pow(MobileApplication.screenHeight, 2)));

				// T is the screen diagonal and v = sqrt(2 × deceleration × T) the speed that
				// decelerates to zero over it, from v² = u² + 2as; a 1080×1920 screen gives T ≈
				// 2203 and v ≈ 5142.
				float v = (float) Math.sqrt(2 * panState.deceleration * T);

				// A zero speed leaves the direction at zero instead of dividing by zero.
				if (distance > 0) {
					panState.directionX = panState.delta.x / distance;
					panState.directionY = panState.delta.y / distance;

				} else {
					panState.directionX = panState.directionY = 0;

				}

				// Speed is v scaled by distance over the reference speed, capped at v, so any
				// speed at or above the reference gives the full v.
				panState.speed = Math.max(0, Math.min(distance / that * v, v));
				// Up to 27 steps at full speed, scaled by the densityDpi-to-dpi ratio plus 1 and
				// forced to at least 1; e.g. half speed with dpi equal to densityDpi gives 13,
				// then 14.
				panState.steps = (int) ((panState.speed / v) * 27);
				panState.steps = (int) (panState.steps * (float) Math.sqrt((displayMetrics.densityDpi / displayMetrics.xdpi) * (displayMetrics.densityDpi / displayMetrics.ydpi)) + 1.0f);

				if (panState.steps == 0) {
					panState.steps++;
				}

				panState.stepIndex = 1;

				// velocity holds the time per step: the stopping time, speed over deceleration,
				// split across the steps.
				panState.velocity = (panState.speed / panState.deceleration) / (float) panState.steps;

				// If the whole plan, u·t − ½·a·t², would move less than 2 × density² pixels, the
				// map is only redrawn and no fling starts.
				if ((float) (panState.speed * (float) panState.steps * panState.velocity - (0.5 * panState.deceleration * Math.pow((panState.steps * panState.velocity), 2))) < (float) Math.pow(displayMetrics.density, 2) * 2) {

                    mapView.redraw();

				} else {
					
					// Step n covers u·dt − ½(2n−1)·a·dt², the difference between positions at n·dt
					// and (n−1)·dt; this applies step 1.
					double offset = panState.speed * panState.velocity - (0.5 * ((panState.stepIndex * 2) - 1) * panState.deceleration * Math.pow(panState.velocity, 2));

					panState.offset.x = panState.directionX * (float) (offset);
					panState.offset.y = panState.directionY * (float) (offset);

					panState.stepIndex++;

					mapView.getMapViewPanel().PanMap((int) (-panState.offset.x), (int) (panState.offset.y));
                    mapView.setFastDraw(true);
					mapView.redraw();
					host.updateLayerState();
					// lastAnimationTime marks this first step so the first tick measures its gap
					// from it.
					ticker.start();
					lastAnimationTime = System.currentTimeMillis();
				}

			}

		}

		@Override
		public boolean onMoveEnd(MoveDetector detector) {

			int x = (int)detector.getCurrentEvent().getX();
			int y = (int)detector.getCurrentEvent().getY();

			if (!host.isOutsideActionBar(x,y)){
				return false;
			}

			// Ending the drag stops a running fling ticker before reporting map movement and
			// storing the detector's last delta.
			if (ticker != null) {
				if (ticker.isRunning()) {
					ticker.stop();
				}
			}

			((MobileApplication)activity.getApplication()).onMapMoving();

			panState.delta.x = detector.getLastDeltaX();

			panState.delta.y = detector.getLastDeltaY();

			touchState.panning = true;

			panState.resetAnchor = false;

			return true;
		}
	}

	private class RotateListener extends RotateDetector.RotateCallback {

		@Override
		public boolean onRotate(RotateDetector detector) {

			// rotateDelta maps the absolute rotation, capped at 60°, onto 0 to 0.5, e.g. 30° gives
			// 0.25.
			touchState.rotateDelta = Math.max(0f, Math.min(Math.abs(detector.getRotationDegrees()), 60f)) / 120f;

			touchState.rotating = true;

			// As in zooming, the world point under the pivot is pinned to its bottom-origin screen
			// position so the map turns around the fingers.
			mapView.getMapViewPanel().Dev2World((int) detector.getPivot().x, (int) (MobileApplication.screenHeight - detector.getPivot().y), cursorX,
					cursorY);	//rotate pivot 

			mapView.getMapViewPanel().SetCursorXY(cursorX.get(), cursorY.get(), (int) detector.getPivot().x, (int) (MobileApplication.screenHeight - detector.getPivot().y));

			float rotated = detector.getRotationDegrees();

			{
				// Angles beyond ±180 are wrapped the short way, e.g. 350 becomes -10 and -270
				// becomes 90.
				if (Math.abs(rotated) > 180) {
					if (rotated < 0) {
						rotated += 360;
					} else {
						rotated -= 360;
					}
				}
			}

			Math.max(-60, Math.min(detector.getRotationDegrees(), 60));

			rotateState.rotationAngle = rotated;

			// Rotations of 2° or less are ignored and clear the rotating flag; larger ones add to
			// the panel's rotation, truncated by the int cast, e.g. 10.7 + 90 sets 100.
			if ((Math.abs(rotateState.rotationAngle) > 2)) {
					float rotation = rotateState.rotationAngle + mapView.getMapViewPanel().GetRotate();
					mapView.getMapViewPanel().SetRotate((int) rotation);
				mapView.setFastDraw(true);
				mapView.redraw();
				host.updateLayerState();
				if (isFlinging()) {
					stopFling();
				}

			} else {
				touchState.rotating = false;
				return false;
			}

			return true;

		}

		@Override
		public boolean onRotateBegin(RotateDetector detector) {

			touchState.rotateStarted = true;

			rotateState.rotationAngle = detector.getRotationDegrees();

			return true;
		}

		@Override
		public void onRotateEnd(RotateDetector detector) {

			// rotateStarted stays set for 100 ms after the twist ends, the same delay used for
			// scaleStarted.
			activity.getMainHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					touchState.rotateStarted = false;
				}

			}, 100);
		}

	}

	private class FlingTickListener implements CountdownTimer.TimeoutListener {

		@Override
		public void onTimeout(CountdownTimer timer) {

			((MobileApplication)activity.getApplication()).onMapMoving();


			// Steps to advance follow elapsed time, one per 40 ms plus one, e.g. 95 ms since the
			// last frame gives 95/40 + 1 = 3.
			int delta = (int) (System.currentTimeMillis() - lastAnimationTime);
			lastAnimationTime = System.currentTimeMillis();

			int steps = ((delta / 40) + 1);
			// Near the end the count is cut to the steps left, e.g. 14 steps at index 12 leaves 1;
			// none left, or navigation started, ends the fling.
			if (((panState.stepIndex + steps) >= panState.steps)) {
				steps = ((panState.steps - 1) - panState.stepIndex);	//number of steps left to go 
				if (steps <= 0 || host.isNaviStarted()) {	
					stopFling();

					return;
				}
			}



			float panRate = panState.speed;
			float velocity = panState.velocity;
			int stepIndex = panState.stepIndex;
			float deceleration = panState.deceleration;

			float panOffset = 0;

			// Sums per-step distances with the same formula as onMove's first step, so skipped
			// frames catch up along the deceleration curve.
			for (int i = 0; i < steps; i++) {
		
				panOffset += (float) (panRate * velocity - (0.5 * (((stepIndex + i) * 2) - 1) * deceleration * Math.pow(velocity, 2)));

			}
			panState.stepIndex += steps;

			panState.offset.x = panState.directionX * panOffset;
			panState.offset.y = panState.directionY * panOffset;

			mapView.getMapViewPanel().PanMap((int) (-panState.offset.x), (int) (panState.offset.y));

            mapView.setFastDraw(true);
			mapView.redraw();
			host.updateLayerState();
		}
	}



	/**
	 * Gesture flags shared by the listeners and onTouch; the started flags mark an active pinch or
	 * rotation, while scaling, rotating and panning are reset after every event.
	 */
	private class TouchState {

		public static final int MODE_SCROLL = 1;
		public static final int MODE_ZOOM = 2;
		public static final int MODE_ROTATE = 3;
		public static final int MODE_TILT = 4;

		public boolean scaleStarted = false;
		public boolean rotateStarted = false;
		public boolean panStarted = false;

		public int scrollVotes = 0;
		public int zoomVotes = 0;
		public int rotateVotes = 0;

		public boolean scaling;
		public boolean rotating;
		public boolean panning;

		public float scaleDelta = 0.0f;
		public float rotateDelta = 0.0f;

		public float panDelta = 0.0f;

		public void clearVotes() {
			scrollVotes = 0;
			zoomVotes = 0;
			rotateVotes = 0;
		}

		public void clearFlags() {
			scaling = false;
			rotating = false;
			panning = false;
		}

		public void onIdle() {
		}

		/**
		 * Classifies the gesture by most votes.
		 */
		public int classifyGesture() {

			// Tilt mode in the state manager's context overrides the votes; on ties zoom beats
			// scroll and scroll beats rotate, so all-zero votes give MODE_ZOOM.
			if (stateManager.getContext().tiltMode) {
				return TouchState.MODE_TILT;
			}

			int mode = TouchState.MODE_SCROLL;

			if (zoomVotes >= scrollVotes && zoomVotes >= rotateVotes) {
				mode = TouchState.MODE_ZOOM;
			} else if (scrollVotes >= zoomVotes && scrollVotes >= rotateVotes) {
				mode = TouchState.MODE_SCROLL;
			} else if (rotateVotes >= zoomVotes && rotateVotes >= scrollVotes) {
				mode = TouchState.MODE_ROTATE;
			}

			return mode;
		}
		
		/**
		 * Only a pinch or rotation counts; panning does not block taps or long presses.
		 */
		public boolean isActive() {
			return scaleStarted || rotateStarted ;
		}

	}

	/**
	 * Fling plan built in onMove and consumed by FlingTickListener: speed, deceleration, per-step
	 * time in velocity, unit direction, and progress as stepIndex of steps.
	 */
	private class PanState {

		public final PointF anchor = new PointF();
		public final PointF delta = new PointF();
		public final PointF offset = new PointF();
		public float velocity;
		public float directionX;
		public float directionY;
		public int steps;
		public int stepIndex;
		public float speed;
		public float deceleration;
		public float gestureDistance;
		public boolean resetAnchor;
		public int frameCount;
		public int pendingCount;
		public float referenceSize = 1343;

	}

	private static final float SCALE_TOLERANCE = 0.0065f;

	private static final float MAX_SCALE = 2;
	
	private static final boolean debug = false;

	/**
	 * A fling is in progress exactly while the ticker runs.
	 */
	public boolean isFlinging() {
		return ticker.isRunning();
	}

	/**
	 * Called on touch-down, zoom, rotation and the last fling tick; also tells the application the
	 * map has settled.
	 */
	public void stopFling() {
		ticker.stop();
		touchState.panning = false;
		mapView.redraw();
		((MobileApplication)activity.getApplication()).onMapSettled();

	}

	/**
	 * Updates current map state
	 */
	public void updateState() {
		// Re-reads the state from StateManager and, when there is one, calls its onBack.
		currentState = stateManager.currentState();

		if (currentState == null)
			return;

		currentState.onBack();

	}

	/**
	 * Notifies touch event to be processed
	 */
	public void onTouch(View view, MotionEvent event) {

		// Touch point and time are recorded before any early return, so the state context sees
		// every event even when the map is locked.
		stateManager.getContext().touchPoint.set((int)event.getX(),(int)event.getY());
		lastTouchTime = System.currentTimeMillis();
		stateManager.getContext().touchTime = System.currentTimeMillis();
		
		currentState = stateManager.currentState();

		if (currentState == null)
			return;

		// In navigation view with the map locked only gestureDetector sees the event, so pinch,
		// twist and drag do not move the map.
		if (currentState instanceof NaviViewState) {   //Navi mode
			if (mapView.getCommonConfigures().isMapLocked()){
				gestureDetector.onTouchEvent(event);
				return;
			}
		}

		if (!stateManager.isReady()) {
			return;
		}

		// A new touch-down stops any fling, then tells the state a scroll is starting.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isFlinging()) {
				stopFling();
			}

			currentState.onScrollStart((int)event.getX(),(int)event.getY());
		}

		// Scale and rotate detectors run before the move detector, so their started flags are
		// already set when onMoveBegin checks isActive for the same event.
		scaleDetector.onTouchEvent(event);

		rotateDetector.onTouchEvent(event);

		moveDetector.onTouchEvent(event);

		gestureDetector.onTouchEvent(event);

		// Long press is off while more than one pointer is down and back on for single touches.
		if (event.getPointerCount() > 1) {   //Turn off long press
			gestureDetector.setIsLongpressEnabled(false);
		} else {
			gestureDetector.setIsLongpressEnabled(true);
		}

		// Up or cancel ends the scroll in the state and resets the votes.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

			currentState.onScrollEnd((int)event.getX(),(int)event.getY());
			touchState.clearVotes();
		}

		touchState.onIdle();

		// scaling, rotating and panning last only for the event that set them.
		touchState.clearFlags();

	}

	public void stopGestures() {
		moveDetector.reset();
		rotateDetector.reset();
	}

}
