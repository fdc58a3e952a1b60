/*
 * Shows one traffic event on a map and lets the user pan, zoom and rotate around it and toggle a
 * detour for it. onCreate takes the "selected_index" extra, picks that event from TrafficManager's
 * list and stores its position as both the map centre and the mark point. onResume then fills the
 * info panel, sets up the detour button and resets the view. Every touch on the map surface goes
 * through dispatchTouch to four detectors; GestureFlag's vote lets only one of zoom, rotate or pan
 * move the map at a time. gestureTimer continues a fling in shrinking steps, and detourTimer
 * refreshes the scale label, car icon and traffic flow.
 */
package com.dorritec.polnav.mobile.activities;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.gesturedetectors.CustomScaleDetector;
import com.dorritec.polnav.mobile.gesturedetectors.MoveDetector;
import com.dorritec.polnav.mobile.gesturedetectors.RotateDetector;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.DialogManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.AutofitTextView;
import com.dorritec.polnav.mobile.views.MapTextView;
import com.dorritec.polnav.mobile.views.RotatableImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Receives the surface callbacks so that graphics are attached only once a surface exists, and is
 * itself the touch and key listener of the map surface.
 */
public class EventMapActivity extends BasicActivity implements SurfaceHolder.Callback, View.OnTouchListener,
		View.OnKeyListener {
	/**
	 * Joined with the event's type number to look up its icon drawable by name, for example type 5
	 * gives "tmc_icon_5".
	 */
	private static final String tmcIconPrefix = "tmc_icon_";
	private SurfaceHolder surfaceHolder = null;
	private HandlerThread handlerThread2;
	private Handler workerHandler;
	private CountdownTimer detourTimer = null;
	/**
	 * Static, and created on the main thread in onCreate; the scale and rotate end callbacks post
	 * through it to clear their hold flags 100 ms later.
	 */
	private static Handler mainHandler2;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; onResume reattaches the surface to
	 * the engine only while it is true.
	 */
	private volatile boolean surfaceReady = false;
	/**
	 * Marks a coordinate as not set; updateMarkPoint returns early while markPoint.x still holds
	 * it.
	 */
	private final static int notSetValue = Integer.MAX_VALUE;
	private static final int timerInterval = 200;
	/**
	 * World coordinates of the selected event, which the popup and the point button track on
	 * screen.
	 */
	private final Point markPoint = new Point(notSetValue, notSetValue);
	/**
	 * Screen coordinates of the mark from the previous projection, so the popup is moved only when
	 * the mark moved or an update is forced.
	 */
	private final Point prevMarkPoint = new Point(notSetValue, notSetValue);
	/**
	 * Assigned only in onCreate from the intent index; onCreate finishes the activity before any
	 * panel method runs if the index is out of range.
	 */
	private TrafficManager.TrafficEvent selectedEvent = null;
	private LinearLayout eventInfoLayout;
	private FrameLayout detourButtonLayout;
	private RotatableImageView carImageView;
	private ActivityLauncher commClient = null;
	private Dialog routingDialog = null;
	private DisplayMetrics displayMetrics = null;
	private MoveDetector moveDetector;
	private CustomScaleDetector scaleDetector;
	private RotateDetector rotateDetector;
	private GestureDetector gestureDetector = null;
	private CountdownTimer gestureTimer = null;
	private GestureFlag gestureFlag;
	private TranslationFactor translationFactor = null;
	private RotateFactor rotateFactor = null;
	/**
	 * These IntPointer buffers are filled by the native map panel calls, and each value is read
	 * with get() right after the call that fills it. Zoom buttons, gesture listeners and mark or
	 * car updates all share them.
	 */
	private final IntPointer centerXPtr = new IntPointer();
	private final IntPointer centerYPtr = new IntPointer();
	private int centerX = 0;
	private int centerY = 0;
	private final IntPointer devXPtr = new IntPointer();
	private final IntPointer devYPtr = new IntPointer();
	private int viewHeight = 0;
	private ImageView eventIcon;
	private TextView eventTypeText;
	private TextView eventRangeText;
	private TextView eventLocationText;
	private Button pointButton;
	private View pointPopupLayout;
	private AutofitTextView pointInfoSubText;
	private MapTextView scaleText;
	private Button detourButton;
	/**
	 * Recentres the map on the event's mark, redraws, and forces the popup back over the mark.
	 */
	private final View.OnClickListener pointClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			navEngine.getMapViewPanel().SetCenterXY(markPoint.x, markPoint.y);
			navEngine.redraw();
			updateMarkPoint(true);
		}
	};
	/**
	 * During a simulation this shows the stop-simulation dialog instead. Otherwise the detour
	 * toggles only while the event still exists, and a toast reports an event that has finished.
	 */
	private final View.OnClickListener detourClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (navEngine.getNaviEngine().IsSimulate()) {
				showSimulateDialog(20);
			} else {
				if (selectedEvent.isEventExists()) {
					toggleDetour();
				} else {
					ToastManager.getInstance().showResToastWithDuration(EventMapActivity.this, R.string.tre_event_finish,
							Toast.LENGTH_SHORT);
				}
			}
		}
	};
	/**
	 * Anchors the zoom cursor at the mark point while its popup is shown, and at the current map
	 * centre otherwise. World2Dev supplies the matching device coordinates that SetCursorXY needs.
	 */
	private final View.OnClickListener zoomInListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (pointPopupLayout.isShown()) {
				navEngine.getMapViewPanel().World2Dev(markPoint.x, markPoint.y, devXPtr, devYPtr);
				navEngine.getMapViewPanel().SetCursorXY(markPoint.x, markPoint.y, devXPtr.get(), devYPtr.get());
			} else {
				navEngine.getMapViewPanel().GetCenterXY(centerXPtr, centerYPtr);
				navEngine.getMapViewPanel().World2Dev(centerXPtr.get(), centerYPtr.get(), devXPtr, devYPtr);
				navEngine.getMapViewPanel().SetCursorXY(centerXPtr.get(), centerYPtr.get(), devXPtr.get(), devYPtr.get());
			}
			navEngine.animateZoomInOnUi(EventMapActivity.this);
		}
	};
	/**
	 * Picks the same anchor as zoom in: the mark point when its popup is shown, else the map
	 * centre.
	 */
	private final View.OnClickListener zoomOutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (pointPopupLayout.isShown()) {
				navEngine.getMapViewPanel().World2Dev(markPoint.x, markPoint.y, devXPtr, devYPtr);
				navEngine.getMapViewPanel().SetCursorXY(markPoint.x, markPoint.y, devXPtr.get(), devYPtr.get());
			} else {
				navEngine.getMapViewPanel().GetCenterXY(centerXPtr, centerYPtr);
				navEngine.getMapViewPanel().World2Dev(centerXPtr.get(), centerYPtr.get(), devXPtr, devYPtr);
				navEngine.getMapViewPanel().SetCursorXY(centerXPtr.get(), centerYPtr.get(), devXPtr.get(), devYPtr.get());
			}
			navEngine.animateZoomOutOnUi(EventMapActivity.this);
		}
	};
	private int screenWidth;
	private int screenHeight;
	/**
	 * Both are static, so they carry over to later instances. The cap starts at 9000 and only ever
	 * rises to the fastest move speed seen. The average is updated as (old + current) / 2 on each
	 * move event.
	 */
	private static float speedCap = 9000;
	private static float speedAverage = 0;
	/**
	 * Scale factors within 0.0065 of 1 cause no zoom; for example a factor of 1.005 is ignored.
	 */
	private static final float scaleEpsilon = 0.0065f;
	static float getSpeedCap() {
		return speedCap;
	}

	static float getSpeedAverage() {
		return speedAverage;
	}

	static Handler getMainHandler() {
		return mainHandler2;
	}

	static void setSpeedAverage(float speedAverage) {
		EventMapActivity.speedAverage = speedAverage;
	}

	static void setSpeedCap(float speedCap) {
		EventMapActivity.speedCap = speedCap;
	}

	/**
	 * Ends a running fling: it stops gestureTimer, clears the move flag, redraws and applies the
	 * detour button state again. It then restarts the idle timer. Touch down, touch up, zoom,
	 * rotate and the fling's last tick all call it.
	 */
	private void refreshDetourPanel() {
		gestureTimer.stop();
		gestureFlag.moveActive = false;
		navEngine.redraw();

		if (!selectedEvent.hasLocationId()) {
			hideDetourViews();
		} else {
			boolean routed = selectedEvent.isAvoided();
			boolean isUrgent = selectedEvent.isUrgent();

			// The detour button shows only when a route exists and the event is urgent or already
			// avoided. Its label offers to cancel the detour when the event is avoided.
			boolean isVisible = (navEngine.getRoutePlanner().HasRoute() && (isUrgent || routed));
			detourButtonLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

			detourButton.setText(routed ? R.string.event_cancel_detour : R.string.event_detour);
		}
		((MobileApplication) getApplication()).startIdleTimer();
	}

	/**
	 * Unlike refreshDetourPanel, this toasts when the event has no location id. It also makes the
	 * info layout and popup visible and moves the map to the event.
	 */
	private void showDetourPanel() {
		if (!selectedEvent.hasLocationId()) {
			hideDetourViews();
			ToastManager.getInstance().showResToastWithDuration(this, R.string.tre_event_finish, Toast.LENGTH_SHORT);
		} else {
			boolean routed = selectedEvent.isAvoided();
			boolean isUrgent = selectedEvent.isUrgent();

			boolean isVisible = (navEngine.getRoutePlanner().HasRoute() && (isUrgent || routed));
			detourButtonLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

			detourButton.setText(routed ? R.string.event_cancel_detour : R.string.event_detour);

			eventInfoLayout.setVisibility(View.VISIBLE);
			pointPopupLayout.setVisibility(View.VISIBLE);
			showEventOnMap();
		}
	}

	/**
	 * Order matters here. Touch down first stops a running fling. All four detectors then see the
	 * event, and each listener checks dominantMode itself. Vote counts are updated last from the
	 * deltas the listeners stored.
	 */
	private void dispatchTouch(View v, MotionEvent event) {
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// A finger landing during a fling stops it at once.
			if (isTimerRunning()) {
				refreshDetourPanel();
			}
			((MobileApplication) getApplication()).stopIdleTimer();
		}

		scaleDetector.onTouchEvent(event);
		rotateDetector.onTouchEvent(event);
		moveDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);

		// with multiple touches, long press is not handled
		if (event.getPointerCount() > 1) {
			gestureDetector.setIsLongpressEnabled(false);
		} else {
			gestureDetector.setIsLongpressEnabled(true);
		}

		// On release the idle timer restarts and the vote counters reset, so the next gesture
		// starts its vote from zero. The mark is then projected again.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			((MobileApplication) getApplication()).startIdleTimer();
			gestureFlag.resetCounters();

			if (isTimerRunning()) {
				refreshDetourPanel();
			}
			updateMarkPoint(true);
		}

		// updateModes uses the active flags and deltas set by the listeners during this event;
		// clearActive then resets the flags so the next event starts without them.
		gestureFlag.updateModes();
		gestureFlag.clearActive();
	}

	private void readScreenSize() {
		screenWidth = MobileApplication.screenWidth;
		screenHeight = MobileApplication.screenHeight;
		// The action bar's measured height is the top edge of the usable map area; updateMarkPoint
		// treats a mark above it as off screen.
		viewHeight = actionBar.getMeasuredHeight();
	}

	private void initGestures() {
		gestureFlag = new GestureFlag();
		gestureDetector = new GestureDetector(this, new GestureListener());
		scaleDetector = new CustomScaleDetector(this, new ScaleListener());
		rotateDetector = new RotateDetector(this, new RotateListener());
		moveDetector = new MoveDetector(this, new MoveListener());
		// Ticks of this timer run TimerListener, which continues a fling started in
		// MoveListener.onMove.
		gestureTimer = new CountdownTimer(10, new TimerListener());
		translationFactor = new TranslationFactor();
		rotateFactor = new RotateFactor();
		displayMetrics = getResources().getDisplayMetrics();
	}

	/**
	 * Finds and wires the views. The popup is measured against the display size so that its
	 * measured size exists before the first layout.
	 */
	private void bindViews() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		carImageView = (RotatableImageView) findViewById(R.id.map_view_car_image_view);
		eventInfoLayout = (LinearLayout) findViewById(R.id.event_map_event_info_layout);
		detourButtonLayout = (FrameLayout) findViewById(R.id.event_map_detour_button_layout);
		detourButton = (Button) findViewById(R.id.event_map_detour_btn);
		eventIcon = (ImageView) findViewById(R.id.event_map_icon);
		eventTypeText = (TextView) findViewById(R.id.event_map_type);
		eventRangeText = (TextView) findViewById(R.id.event_map_range);
		eventLocationText = (TextView) findViewById(R.id.event_map_location);
		pointButton = (Button) findViewById(R.id.event_map_point_button);
		pointPopupLayout = findViewById(R.id.event_map_point_popup_layout);
		pointPopupLayout.measure(size.x, size.y);

		pointButton.setOnClickListener(pointClickListener);
		pointInfoSubText = (AutofitTextView) findViewById(R.id.event_map_point_info_sub_text);
		scaleText = (MapTextView) findViewById(R.id.map_view_scale_text);
		Button zoomInBtn = (Button) findViewById(R.id.map_view_zoom_in_button);
		Button zoomOutBtn = (Button) findViewById(R.id.map_view_zoom_out_button);

		zoomInBtn.setOnClickListener(zoomInListener);
		zoomOutBtn.setOnClickListener(zoomOutListener);

		detourButton.setOnClickListener(detourClickListener);

		final float scale = getResources().getDisplayMetrics().density;
		// 250 dp in pixels, for example density 2 gives 500 px of maximum width for the autofit
		// text.
		int infoWidth = (int) (250 * scale);
		pointInfoSubText.setFitMaxWidth(infoWidth);
		pointInfoSubText.setMinTextSize(20);

		int alpha = getResources().getInteger(R.integer.zoom_button_alpha);
		zoomInBtn.getBackground().setAlpha(alpha);
		zoomOutBtn.getBackground().setAlpha(alpha);
	}

	/**
	 * The routing progress dialog is created once and registered under id 1. DialogHandler shows
	 * and dismisses it from the progress messages sent to dialogHandler.
	 */
	private void setupDialogs() {
		if (routingDialog == null)
			routingDialog = DialogHelper.createProgressDialog(this, R.string.routing);

		dialogManager.setHandler(dialogHandler);
		dialogManager.setAlertDialog(1, routingDialog);
		navEngine.set_dialog_manager(null, dialogManager);
	}

	private boolean isTimerRunning() {
		return gestureTimer.isRunning();
	}

	/**
	 * True when at least interval ms have passed since the gesture timer's timestamp; single taps
	 * use 500 ms.
	 */
	private boolean hasElapsed(int interval) {
		return System.currentTimeMillis() - gestureTimer.getTimestamp() >= interval;
	}

	/**
	 * Vote that picks one gesture. Scale and rotate counters stay within 0 to 10 and the move
	 * counter within 0 to 11. On each event the larger of scaleDelta and rotateDelta earns a point
	 * for its gesture while the other loses one. Move gains while active and loses otherwise.
	 * Large changes jump straight to the top.
	 */
	private class GestureFlag {
		public static final int MODE_SCALE = 1;
		public static final int MODE_ROTATE = 2;
		public static final int MODE_MOVE = 3;
		public static final int MODE_IDLE = 4;

		public boolean scaleActive;
		public boolean rotateActive;
		public boolean moveActive;

		public boolean scaleHold = false;
		public boolean rotateHold = false;
		public boolean moveHold = false;

		public int scaleCount = 0;
		public int rotateCount = 0;
		public int moveCount = 0;

		public float scaleDelta = 0;
		public float rotateDelta = 0;
		public float moveDistance = 0;

		public void resetCounters() {
			scaleCount = 0;
			rotateCount = 0;
			moveCount = 0;
		}

		public void clearActive() {
			scaleActive = false;
			rotateActive = false;
			moveActive = false;
		}

		/**
		 * Example: scaleDelta 0.02 beats rotateDelta 0, and since it exceeds 0.015 scaleCount
		 * jumps to 10 while rotateCount drops and is clamped at 0. A move of over 30 px sets
		 * moveCount to 11, which outranks a full scale or rotate count.
		 */
		public void updateModes() {
			if (!scaleActive && !rotateActive && !moveActive) {
				return;
			}

			// Ties between the deltas, including both zero, fall to the rotate branch, which takes
			// a point from scale.
			if (scaleDelta > rotateDelta) {
				if (scaleActive) {
					scaleCount++;
					if (scaleDelta > 0.015) {
						scaleCount = 10;
					}
				}
				rotateCount--;
			} else {
				scaleCount--;
				if (rotateActive) {
					rotateCount++;

					if (rotateDelta > 0.05) {
						rotateCount = 10;
					}
				}
			}
			if (moveActive) {
				moveCount++;
				if (moveDistance > 30) {
					moveCount = 10 + 1;
				}
			} else {
				moveCount--;
			}

			// Clamping keeps the counters from running below zero or beyond their caps over a long
			// gesture.
			scaleCount = Math.max(0, Math.min(scaleCount, 10));
			rotateCount = Math.max(0, Math.min(rotateCount, 10));
			moveCount = Math.max(0, Math.min(moveCount, 10 + 1));

			// The deltas hold only for one event. The move distance is kept, because only
			// onMoveBegin sets it.
			scaleDelta = 0;
			rotateDelta = 0;
		}

		/**
		 * Ties go to rotate first, then scale, then move. When all counters are zero the result is
		 * rotate.
		 */
		public int dominantMode() {
			if (rotateCount >= scaleCount && rotateCount >= moveCount) {
				return MODE_ROTATE;
			} else if (scaleCount >= rotateCount && scaleCount >= moveCount) {
				return MODE_SCALE;
			} else if (moveCount >= rotateCount && moveCount >= scaleCount) {
				return MODE_MOVE;
			}
			return MODE_SCALE;
		}

		/**
		 * True from the start of a scale or rotate until 100 ms after it ends; taps in that window
		 * are swallowed.
		 */
		public boolean isHolding() {
			return scaleHold || rotateHold;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			AppLogger.debug2(logTag, "onDoubleTap");
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			AppLogger.debug2(logTag, "onFling");
			return true;
		}

		/**
		 * Long press and scroll hide the popup and detour button. On release updateMarkPoint calls
		 * updatePointButtons, which shows them again as the mark's position allows.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			pointPopupLayout.setVisibility(View.GONE);
			detourButtonLayout.setVisibility(View.INVISIBLE);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			AppLogger.debug2("TRE_GES", "*** Gesture - onScroll ***");
			pointPopupLayout.setVisibility(View.GONE);
			detourButtonLayout.setVisibility(View.INVISIBLE);
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			AppLogger.debug2(logTag, "onShowPress");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			AppLogger.debug2(logTag, "onSingleTapUp PointerCount = " + event.getPointerCount());

			// Taps within 500 ms of the gesture timer's last start are consumed without effect.
			if (!hasElapsed(500)) {
				return true;
			}

			if (gestureFlag.isHolding()) {
				return true;
			}
			AppLogger.debug2("TRE_GES", "*** onSingleTapUp ***");

			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleIntegral;
			float lower = 0.1f;
			float upper = 2.0f;

			// calculate zoom difference
			gestureFlag.scaleDelta = Math.abs(
					Math.max(lower, Math.min(detector.getScaleFactor(), upper)) - 1);
			gestureFlag.scaleActive = true;

			if (gestureFlag.dominantMode() != GestureFlag.MODE_SCALE) {
				// it is not scaling any more
				return true;
			}
			scaleIntegral = Math.max(lower, Math.min(detector.getScaleFactor(), upper));

			// A tiny step is not applied, but the scale flag stays set, so the gesture still
			// counts toward scale.
			if (Math.abs(scaleIntegral - 1) < scaleEpsilon) {
				gestureFlag.scaleActive = true;
				return false;
			}

			// zoom around the gesture focus
			navEngine.getMapViewPanel().Dev2World((int) detector.getFocusX(),
					(int) (MobileApplication.screenHeight - detector.getFocusY()), centerXPtr, centerYPtr);
			navEngine.getMapViewPanel().SetCursorXY(centerXPtr.get(), centerYPtr.get(), (int) detector.getFocusX(),
					(int) (MobileApplication.screenHeight - detector.getFocusY()));
			float currentScale = navEngine.getMapViewPanel().GetZoomScale();
			// The scale is divided by the squared factor. Spreading the fingers lowers the value,
			// for example 0.5 / (1.1 * 1.1) is about 0.413.
			float newScale = currentScale / (scaleIntegral * scaleIntegral);

			if (isTimerRunning()) {
				refreshDetourPanel();
			}

			navEngine.setZoomScale(newScale);
			navEngine.setMapMoved(true);
			navEngine.redraw();
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			gestureFlag.scaleHold = true;
			gestureFlag.scaleActive = true;
			return true;
		}

		/**
		 * Clearing the hold 100 ms late keeps a tap made right at the end of the pinch from being
		 * handled as a tap.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					gestureFlag.scaleHold = false;
				}

			}, 100);
		}
	}

	private class RotateFactor {
		public float rotationScale = 0.2f;
		public float rotationDelta;
	}

	private class RotateListener extends RotateDetector.RotateCallback {
		@Override
		public boolean onRotate(RotateDetector detector) {
			// The angle's magnitude is capped at 60 degrees and halved into degrees/120, so the
			// range is 0 to 0.5; 30 degrees gives 0.25. This is compared with scaleDelta in the
			// vote.
			gestureFlag.rotateDelta = Math.max(0, Math.min(Math.abs(detector.getRotationDegrees()), 60)) / 120f;
			gestureFlag.rotateActive = true;

			if (gestureFlag.dominantMode() != GestureFlag.MODE_ROTATE) {
				// it is not rotating any more
				return true;
			}

			// rotate around the gesture focus
			navEngine.getMapViewPanel().Dev2World((int) detector.getPivot().x,
					(int) (MobileApplication.screenHeight - detector.getPivot().y), centerXPtr, centerYPtr);
			navEngine.getMapViewPanel().SetCursorXY(centerXPtr.get(), centerYPtr.get(), (int) detector.getPivot().x,
					(int) (MobileApplication.screenHeight - detector.getPivot().y));

			float rotationDiff = detector.getRotationDegrees();
			// Wraps the change into -180 to 180 so the map turns the short way, for example 350
			// becomes -10.
			if (Math.abs(rotationDiff) > 180) {
				if (rotationDiff < 0) {
					rotationDiff += 360;
				} else {
					rotationDiff -= 360;
				}
			}
			Math.max(-60, Math.min(detector.getRotationDegrees(), 60));
			rotateFactor.rotationDelta = rotationDiff;

			// Changes of 2 degrees or less are not applied, and the rotate flag is cleared so this
			// event casts no rotate vote.
			if (Math.abs(rotationDiff) > 2f) {
				// Adds the change to the panel's rotation and truncates, for example 90 + 3.7
				// gives 93.
				float newRotation = (float) (navEngine.getMapViewPanel().GetRotate() + rotationDiff);
				navEngine.getMapViewPanel().SetRotate((int) newRotation);
				navEngine.setMapMoved(true);
				navEngine.redraw();
				if (isTimerRunning()) {
					refreshDetourPanel();
				}
				return true;
			} else {
				gestureFlag.rotateActive = false;
				return false;
			}
		}

		@Override
		public void onRotateEnd(RotateDetector detector) {
			getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					gestureFlag.rotateHold = false;
				}

			}, 100);
		}

		@Override
		public boolean onRotateBegin(RotateDetector detector) {
			gestureFlag.rotateHold = true;
			// Records the angle at the start so rotationDelta holds a value before the first
			// onRotate.
			rotateFactor.rotationDelta = detector.getRotationDegrees();
			return true;
		}

	}

	/**
	 * Fling state shared by onMove, which sets it up and takes the first step, and TimerListener,
	 * which takes the later steps.
	 */
	private class TranslationFactor {
		public final PointF position = new PointF();
		public final PointF velocity = new PointF();
		public final PointF offset = new PointF();
		public int stepCount;

		public float deceleration;
		public float distance;
		public float initialVelocity;
		public int stepIndex;
		public float unitX;
		public float unitY;
		public boolean pendingStart;
		public int savedStepCount;
		public int savedStepIndex;
		public float totalDistance;
		public float decayFactor = 1343f;
	}

	private class MoveListener extends MoveDetector.MoveCallback {
		@Override
		public void onMove(MoveDetector detector) {

			if (gestureFlag.dominantMode() != GestureFlag.MODE_MOVE) {
				// it is not translating any more
				navEngine.redraw();
				return;
			}

			translationFactor.position.x = (int) detector.getFocusX();
			// The y position is stored bottom-up, as the panel expects.
			translationFactor.position.y = (int) (MobileApplication.screenHeight - detector.getFocusY());
			translationFactor.deceleration = 6000;
			translationFactor.velocity.x = detector.getVelocityX();
			translationFactor.velocity.y = detector.getVelocityY();

			// normalize speed (dpi)
			translationFactor.velocity.x *= displayMetrics.density * displayMetrics.densityDpi / displayMetrics.xdpi;
			translationFactor.velocity.y *= displayMetrics.density * displayMetrics.densityDpi / displayMetrics.ydpi;

			float currentSpeed = ((float) Math
					.sqrt(translationFactor.velocity.x * translationFactor.velocity.x
							+ translationFactor.velocity.y * translationFactor.velocity.y));
			setSpeedAverage((getSpeedAverage() + currentSpeed) / 2);

			if (currentSpeed > getSpeedCap()) {
				setSpeedCap(currentSpeed);
			}

			// simple speed factor of current speed
			float speedFactor = getSpeedAverage() + (getSpeedCap() - getSpeedAverage()) * 0.67f;
			float screenSize = (float) Math.sqrt((float) (Math.pow(MobileApplication.screenWidth, 2)
					+ Math.pow(MobileApplication.screenHeight, 2)));

			// Greatest fling length, sqrt(2 * 6000 * screen diagonal); a 1000 px diagonal gives
			// about 3464 px.
			float maxMove = (float) Math.sqrt(translationFactor.deceleration * 2 * screenSize);
			if (currentSpeed > 0) {
				translationFactor.unitX = translationFactor.velocity.x / currentSpeed;
				translationFactor.unitY = translationFactor.velocity.y / currentSpeed;
			} else {
				translationFactor.unitX = 0;
				translationFactor.unitY = 0;
			}
			// The fling length grows with speed relative to speedFactor and is clamped at maxMove;
			// speed 3180 against 6360 gives half of 3464, about 1732 px.
			float moveSpeed = (currentSpeed / speedFactor) * maxMove;
			translationFactor.distance = Math.max(0, Math.min(moveSpeed, maxMove));
			// Up to 27 steps in proportion to length, corrected by the dpi ratios, plus one. Half
			// of maxMove gives 13, and with ratios of 1 that becomes 14 steps.
			translationFactor.stepCount = (int) ((translationFactor.distance / maxMove) * 27.0f);
			translationFactor.stepCount = (int) (translationFactor.stepCount
					* (float) Math.sqrt((displayMetrics.densityDpi / displayMetrics.xdpi)
							* (displayMetrics.densityDpi / displayMetrics.ydpi)))
					+ 1;

			if (translationFactor.stepCount == 0) {
				translationFactor.stepCount = 1;
			}

			translationFactor.stepIndex = 1;
			// With 1732 px and 14 steps this is 1732 / 6000 / 14, about 0.0206.
			translationFactor.initialVelocity = translationFactor.distance / 6000f
					/ (translationFactor.stepCount);

			// Total travel over all steps under constant deceleration, d*n*v - 0.5*a*(n*v)^2. The
			// example above gives about 500 - 250 = 250 px. Flings under 2 px only redraw.
			float nextMoveDistancePx = (float) (translationFactor.distance * translationFactor.stepCount
					* translationFactor.initialVelocity
					- 0.5 * translationFactor.deceleration * Math.pow(translationFactor.stepCount * translationFactor.initialVelocity,
							2));

			// threshold
			if (nextMoveDistancePx < 2) {
				navEngine.redraw();
				return;
			}

			// The travel of step k is d*v - (2k-1)*0.5*a*v^2, and the steps from 1 to n add up to
			// the total above. In the example step 1 is about 35.7 - 1.3 = 34.4 px, and each later
			// step is about 2.6 px shorter.
			float nextMoveDelta = (float) (translationFactor.distance * translationFactor.initialVelocity
					- (2 * translationFactor.stepIndex - 1) * 0.5 * translationFactor.deceleration
							* Math.pow(translationFactor.initialVelocity, 2));

			translationFactor.offset.x = nextMoveDelta * translationFactor.unitX;
			translationFactor.offset.y = nextMoveDelta * translationFactor.unitY;
			translationFactor.stepIndex++;
			// x is negated on the way to PanMap, the same sign change onMoveBegin makes for a
			// direct drag.
			navEngine.getMapViewPanel().PanMap((int) -translationFactor.offset.x, (int) (translationFactor.offset.y));
			navEngine.setMapMoved(true);
			navEngine.redraw();
			// lastMoveTime lets the timer ticks measure how late they run and skip steps to match.
			gestureTimer.start();
			lastMoveTime = System.currentTimeMillis();
		}

		@Override
		public boolean onMoveBegin(MoveDetector detector) {
			gestureFlag.moveActive = true;
			gestureFlag.moveDistance = (float) Math.sqrt(detector.getFocusDelta().x * detector.getFocusDelta().x
					+ detector.getFocusDelta().y * detector.getFocusDelta().y);
			if (gestureFlag.dominantMode() != GestureFlag.MODE_MOVE) {
				// it is not translating any more
				translationFactor.pendingStart = true;
				return true;
			}

			if (translationFactor.pendingStart) {
				translationFactor.velocity.x = detector.getStartVelocityX();
				translationFactor.velocity.y = detector.getStartVelocityY();
				translationFactor.pendingStart = false;
			} else {
				translationFactor.offset.x = -detector.getFocusDelta().x;
				translationFactor.offset.y = detector.getFocusDelta().y;
				navEngine.getMapViewPanel().PanMap((int) translationFactor.offset.x, (int) translationFactor.offset.y);
				navEngine.setMapMoved(true);
				navEngine.redraw();
			}

			return true;
		}

		@Override
		public boolean onMoveEnd(MoveDetector detector) {
			if (gestureTimer != null && gestureTimer.isRunning()) {
				gestureTimer.stop();
			}
			((MobileApplication) getApplication()).stopIdleTimer();

			translationFactor.velocity.x = detector.getStartVelocityX();
			translationFactor.velocity.y = detector.getStartVelocityY();
			gestureFlag.moveActive = true;
			translationFactor.pendingStart = false;
			return true;
		}
	}

	/**
	 * Catches up when ticks arrive late by taking 1 + elapsed/40 steps, for example 95 ms gives 3.
	 * The jump is cut so stepIndex stays below stepCount. When no step is left the fling ends
	 * through refreshDetourPanel.
	 */
	private class TimerListener implements CountdownTimer.TimeoutListener {
		@Override
		public void onTimeout(CountdownTimer timer) {
			((MobileApplication) getApplication()).stopIdleTimer();

			int delta = (int) (System.currentTimeMillis() - lastMoveTime);
			lastMoveTime = System.currentTimeMillis();

			int approximated_jump = 1 + (delta / 40);

			if (translationFactor.stepIndex + approximated_jump >= translationFactor.stepCount) {
				approximated_jump = translationFactor.stepCount - 1 - translationFactor.stepIndex;
				if (approximated_jump <= 0) {
					refreshDetourPanel();
					return;
				}
			}
			float total = translationFactor.distance;
			float initialVelocity = translationFactor.initialVelocity;
			int ind = translationFactor.stepIndex;
			float deceleration = translationFactor.deceleration;
			float nextMoveDelta = 0;
			// The index ind is not advanced inside the loop, so every step of the jump adds the
			// delta for the same index, for example three times the step-2 delta.
			for (int i = 0; i < approximated_jump; i++) {
				nextMoveDelta += (float) (total * initialVelocity
						- (2 * ind - 1) * 0.5 * deceleration * Math.pow(initialVelocity, 2));
			}

			translationFactor.stepIndex = translationFactor.stepIndex + approximated_jump;

			translationFactor.offset.x = nextMoveDelta * translationFactor.unitX;
			translationFactor.offset.y = nextMoveDelta * translationFactor.unitY;

			navEngine.getMapViewPanel().PanMap((int) -translationFactor.offset.x, (int) (translationFactor.offset.y));
			navEngine.setMapMoved(true);

			navEngine.redraw();
			updateMarkPoint(true);
		}
	}

	/**
	 * Projects the mark to the screen with bottom-up y flipped to top-down. It counts as off
	 * screen when x is outside 0 to width, or y is above the action bar height or below the screen
	 * height. The point button or the popup follows from that.
	 */
	private void updateMarkPoint(boolean forceUpdate) {
		if (markPoint.x == notSetValue) {
			AppLogger.debug2("Point", "**** markPoint.x == NOT_SET_MAP_POINT ****");
			return;
		}

		screenHeight = MobileApplication.screenHeight;
		screenWidth = MobileApplication.screenWidth;

		final Polnav6.CMapViewPanel mapViewPanel = navEngine.getMapViewPanel();
		mapViewPanel.World2Dev(markPoint.x, markPoint.y, devXPtr, devYPtr);
		int x = devXPtr.get();
		int y = screenHeight - devYPtr.get();

		// Outside map
		boolean diff = (x < 0 || screenWidth < x || (viewHeight) > y || screenHeight < y);

		updatePointButtons(diff);

		if (!diff) {
			// The popup is moved only when the mark's screen position changed or an update is
			// forced. The previous position is stored even while the mark is off screen.
			if (prevMarkPoint.x != x || prevMarkPoint.y != y || forceUpdate) {
				positionPointPopup(x, y, forceUpdate, diff);
			}

		}
		prevMarkPoint.x = x;
		prevMarkPoint.y = y;

	}

	private void hideDetourViews() {
		eventInfoLayout.setVisibility(View.GONE);
		detourButtonLayout.setVisibility(View.GONE);
		pointPopupLayout.setVisibility(View.GONE);
		pointButton.setVisibility(View.GONE);
	}

	private void refreshMap() {
		resetView();
		refreshMarkAndCar();
	}

	private String scaleLabelText = "";

	/**
	 * The label shows formatDistance of 38 times the zoom scale. It returns early when the text is
	 * unchanged, so there is no layout pass on each timer tick.
	 */
	private void updateScaleLabel() {
		double zoomScale = navEngine.getMapViewPanel().GetZoomScale();
		String buffer = navEngine.formatDistance((float) (zoomScale * 38.0f));

		if (scaleLabelText.contentEquals(buffer)) {
			return;
		}
		scaleLabelText = buffer;

		scaleText.setText(scaleLabelText);
		scaleText.requestLayout();
		scaleText.invalidate();
	}

	/**
	 * Runs on the worker thread. The busy flag makes timerCallback skip its refresh while the
	 * event's avoid state flips and the route is recalculated. The home activity is launched
	 * afterwards.
	 */
	private void toggleDetour() {
		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				navEngine.getCommonConfigures().setBusy(true);
				((MobileApplication) getApplication()).stopIdleTimer();
				if (selectedEvent.isAvoided()) {
					selectedEvent.undoAvoid();
				} else {
					selectedEvent.avoid();
				}
				navEngine.getRoutePlanner().RecalculateRoute();
				commClient = ActivityLauncher.getInstance();
				commClient.startHomeActivity(EventMapActivity.this);
				navEngine.getCommonConfigures().setBusy(false);
				((MobileApplication) getApplication()).startIdleTimer();
			}

		});
	}

	private String lastCarIconName = "";
	private boolean carIconChanged = false;
	private Matrix mapMatrix = new Matrix();

	private void updateCarIcon(RotatableImageView iconView) {
		int state = navEngine.getMapViewPanel().GetHeadingState();

		// The car image keeps a fixed angle only with heading state 1 or 2 and the map locked. In
		// every other case applyCarIcon turns the image by the car's azimuth.
		boolean compactVisible = (state == 2 || state == 1);
		boolean visible = compactVisible && navEngine.getMapViewPanel().IsLock();

		String carName = null;
		// Config mode 0 uses the default icon, and mode 1 uses the "car_logo" setting. The chosen
		// name is prefixed with "naviview_car_".
		if (navEngine.getConfigMode() == 0) {
			carName = "navigation_icon_default";
		} else if (1 == navEngine.getConfigMode()) {
			carName = navEngine.findConfig("car_logo").getValue();
		}

		carIconChanged = !lastCarIconName.equals(carName);
		lastCarIconName = carName;
		String carIcon = "naviview_car_" + carName;
		applyCarIcon(visible, ResourceHelper.getInstance().getDrawableByName(carIcon), iconView, 1);
		// applyCarIcon is always passed state 1 here. After the first call only the angle, GPS
		// state or a changed icon trigger a redraw of the image.
		lastCarState = 1;
	}

	private void refreshCarIcon() {
		updateCarImage(carImageView);
	}

	private void updateCarImage(RotatableImageView iconView) {
		updateCarIcon(iconView);
		positionCarIcon(iconView);
	}

	private int lastCarAngle = -2;
	private int lastCarState = -2;
	private boolean lastGpsLost = false;

	/**
	 * When not visible, the angle is the car azimuth minus the map rotation, for example 120 - 30
	 * gives 90; otherwise it is 0. A GPS signal state of 0 adds a warning bitmap on top of the
	 * car.
	 */
	private void applyCarIcon(boolean visible, Drawable carImage, RotatableImageView imageView, int state) {
		int gpsSignalState = navEngine.getNaviEngine().GetGPSSignalState();
		boolean gpsLost = (gpsSignalState == 0);
		int azimuthDelta = 0;
		if (!visible) {
			azimuthDelta = navEngine.getNaviEngine().GetCarAzimuth() - navEngine.getMapViewPanel().GetRotate();
		}
		// update the car image only when angle, state, signal or icon has changed
		if (lastCarAngle != azimuthDelta || state != lastCarState || gpsLost != lastGpsLost || carIconChanged) {
			lastCarAngle = azimuthDelta;
			imageView.setImageDrawable(carImage);

			if (gpsLost) {
				imageView.setTopBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.naviview_icon_warning));
			} else {
				imageView.setTopBitmap(null);
			}

			imageView.setAngle(lastCarAngle);
			imageView.invalidate();
		}
		// Updated on every call, so the next call compares against the latest signal state.
		lastGpsLost = gpsLost;
	}

	/**
	 * Locked: the icon is placed from the tilt factor and the engine's height and width scales,
	 * and heading state 0 puts it at screenHeight * (1 - 0.5 * the height scale). Unlocked: it
	 * sits at the car's device position, flipped top-down and raised by 6/5 of its height.
	 */
	private void positionCarIcon(RotatableImageView view) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int w = size.x;
		int h = size.y;

		view.measure(w, h);

		boolean visible;
		int x;
		int y;

		visible = navEngine.getMapViewPanel().IsLock();

		screenHeight = MobileApplication.screenHeight;
		screenWidth = MobileApplication.screenWidth;

		if (visible) {

			int headingState = navEngine.getMapViewPanel().GetHeadingState();

			float hscalef = navEngine.getCommonConfigures().getTiltFactor();

			float dwidth = navEngine.getHeightScale();
			float dheight = navEngine.getWidthScale();
			float ddheight = (float) (1.0 - hscalef * dwidth);

			float offsetScaleX = (dheight * screenWidth - view.getMeasuredWidth()) / 2;
			float offsetScaleY = (screenHeight * ddheight) - view.getMeasuredHeight() / 2;

			if (headingState == 0) {
				offsetScaleY = (int) (screenHeight * (1.0 - 0.5 * dwidth) - (view.getMeasuredHeight() / 2));
			}
			x = (int) (offsetScaleX);
			y = (int) (offsetScaleY);

		} else {

			navEngine.getMapViewPanel().GetCurrentCarXY(devXPtr, devYPtr);
			x = devXPtr.get() - view.getMeasuredWidth() / 2;
			y = screenHeight - (devYPtr.get() + view.getMeasuredHeight() * 6 / 5);
		}
		// Hidden only when more than one screen beyond any edge.
		boolean hidden = (-screenWidth > x || (screenWidth * 2) < x || (-screenHeight) > y || (screenHeight * 2) < y);

		if ((params.leftMargin != x) || (params.topMargin != y)) {
			// The third and fourth setMargins arguments are the right and bottom margins. They are
			// derived so the view keeps its measured size.
			int leftMargin = (screenWidth - (x + view.getMeasuredWidth()));
			int bottomMargin = (screenHeight - (y + view.getMeasuredHeight()));

			params.setMargins(x, y, leftMargin, bottomMargin);
			if (!hidden) {
				view.requestLayout();
				view.invalidate();
			}
		}

		setViewVisibility(view, !hidden, false);
	}

	/**
	 * Centres on the event with north up and zoom 0.5, then fills the info texts. The icon is
	 * looked up from the event type.
	 */
	private void showEventOnMap() {
		navEngine.getMapViewPanel().SetCenterXY(centerX, centerY);
		navEngine.getMapViewPanel().SetRotate(0);
		navEngine.setZoomScale(0.5f);
		navEngine.redraw();

		final int type = selectedEvent.getType();
		eventIcon.setBackground(ResourceHelper.getInstance().getDrawableByName(tmcIconPrefix + type));

		eventTypeText.setText(selectedEvent.getName());
		eventLocationText.setText(selectedEvent.getAreaName());
		eventRangeText.setText(selectedEvent.getLocationText());

		String effectDist = getResources().getString(R.string.event_effect_dist) + " "
				+ selectedEvent.getDistanceText();
		pointInfoSubText.setText(effectDist);

		updateMarkPoint(true);
	}

	/**
	 * Centres the popup over x and raises it by twice its height plus 80 px. A mark at (500, 600)
	 * with a 200x60 popup puts it at (400, 400).
	 */
	private void positionPointPopup(int x, int y, boolean forceUpdate, boolean hidden) {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int w = size.x;
		int h = size.y;

		ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams) pointPopupLayout.getLayoutParams();

		pointPopupLayout.measure(w, h);
		int delta = pointPopupLayout.getMeasuredHeight() * 2;
		x = (int) x - pointPopupLayout.getMeasuredWidth() / 2;
		y = (int) y - (delta) - 80;

		int leftMargin = (screenWidth - (x + pointPopupLayout.getMeasuredWidth())) - 20;
		int bottomMargin = (screenHeight - (y + delta)) + 10;
		params.setMargins(x, y, leftMargin, bottomMargin);
		pointPopupLayout.invalidate();
		pointPopupLayout.requestLayout();
	}

	/**
	 * Without a location id every event view is hidden. Otherwise the point button shows when the
	 * mark is off screen, so the user can jump back to it, and the popup shows when the mark is on
	 * screen.
	 */
	private void updatePointButtons(boolean hidden) {
		if (!selectedEvent.hasLocationId()) {
			hideDetourViews();
		} else {
			boolean isUrgent = selectedEvent.isUrgent();
			if (!navEngine.getRoutePlanner().HasRoute() || !(isUrgent || selectedEvent.isAvoided())) {
				detourButtonLayout.setVisibility(View.INVISIBLE);
			} else {
				detourButtonLayout.setVisibility(View.VISIBLE);
			}
			if (hidden) {
				pointButton.setVisibility(View.VISIBLE);
				pointPopupLayout.setVisibility(View.INVISIBLE);
			} else {
				pointButton.setVisibility(View.INVISIBLE);
				pointPopupLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Stops a running fling, then returns the map to the event at zoom 0.5 with heading state 0
	 * and the lock released.
	 */
	private void resetView() {
		readScreenSize();

		if (isTimerRunning()) {
			refreshDetourPanel();
		}

		navEngine.getMapViewPanel().SetCenterXY(centerX, centerY);
		navEngine.setZoomScale(0.5f);
		navEngine.getMapViewPanel().SetHeadingState(0);
		if (navEngine.getMapViewPanel().IsLock()) {
			navEngine.getMapViewPanel().SetLock(false);
		}

		navEngine.redraw();
	}

	/**
	 * Flow is hidden once TrafficManager reports the map zoomed in enough; otherwise it follows
	 * the configured setting.
	 */
	private void refreshTrafficFlow() {
		if (TrafficManager.getInstance().isZoomedInEnough()) {
			navEngine.getNaviEngine().SetShowTrafficFlow(false);
		} else if (navEngine.getCommonConfigures().isTrafficFlowShown()) {
			navEngine.getNaviEngine().SetShowTrafficFlow(true);
		} else {
			navEngine.getNaviEngine().SetShowTrafficFlow(false);
		}

	}

	private void toggleVisibility(View view, boolean isVisible) {
		// if view is hidden and its visibility is set to true - we will show
		// the view
		if (!view.isShown() && isVisible) {
			view.setVisibility(View.VISIBLE);
		}
		// if the view is shown and its visibility is set to false - we will
		// hide the view
		if (view.isShown() && !isVisible) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Like toggleVisibility, but gone picks GONE or INVISIBLE; INVISIBLE keeps the view's space in
	 * the layout.
	 */
	private void setViewVisibility(View view, boolean isVisible, boolean gone) {
		// if view is hidden and its visibility is set to true - we will show
		// the view
		if (!view.isShown() && isVisible) {
			view.setVisibility(View.VISIBLE);
		}
		// if the view is shown and its visibility is set to false - we will
		// hide the view
		if (view.isShown() && !isVisible) {
			if (gone) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Static, holding only a weak reference, so a queued message does not keep a destroyed
	 * activity alive. Messages that arrive after it is gone are dropped.
	 */
	private static class DialogHandler extends Handler {
		private final WeakReference<EventMapActivity> activityRef;

		DialogHandler(EventMapActivity activity) {
			activityRef = new WeakReference<EventMapActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final EventMapActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// For message 1, arg1 is progress: 0 shows the dialog and a value above its maximum
			// dismisses it.
			if (msg.what == 1) {
				DialogHelper.ProgressDialog2 progressDialog = (DialogHelper.ProgressDialog2) msg.obj;
				progressDialog.setProgress(msg.arg1);
				if (msg.arg1 == 0) {
					DialogHelper.showDialog(activity, progressDialog);
				} else if (msg.arg1 > progressDialog.getMaxProgress()) {
					DialogHelper.dismissDialog(activity, progressDialog);
				}
			}
		}
	}

	private final CountdownTimer.TimeoutListener timerCallback = new CountdownTimer.TimeoutListener() {

		@Override
		public void onTimeout(CountdownTimer timer) {
			// Skips the refresh while toggleDetour is busy recalculating on the worker thread.
			if (navEngine.getCommonConfigures().isBusy()) {
				return;
			}
			updateScaleLabel();
			refreshCarIcon();
			refreshTrafficFlow();
		}
	};
	/**
	 * Posted to the worker handler in onCreate, so detourTimer is started from the worker thread.
	 */
	private final Runnable mapUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			detourTimer.start();
		}
	};
	private final DialogManager dialogManager = DialogManager.getInstance();
	private final Handler dialogHandler = new DialogHandler(this);
	private long lastMoveTime;

	private static final float scaleLimit = 2f;

	private void showSimulateDialog(int id) {
		// Only id 20 has a dialog; other ids do nothing.
		if (id == 20) {
			DialogHelper.showOneButtonDialog(this, R.string.dialog_stop_simulate_title,
					R.string.dialog_stop_simulate_context);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance, or an application that has not finished initializing, returns
		// before any layout or state is set up.
		if (savedInstanceState != null || !application.isInitialized()) {
			return;
		}
		setContentView(R.layout.event_map_activity);

		SurfaceView mapSurfaceView = (SurfaceView) findViewById(R.id.surfaceViewMain);
		surfaceHolder = mapSurfaceView.getHolder();
		surfaceHolder.addCallback(this);

		mapSurfaceView.setOnTouchListener(this);
		mapSurfaceView.setOnKeyListener(this);

		actionBar.setTitle(R.string.tre_event_info);

		final TrafficManager trafficManager = TrafficManager.getInstance();

		bindViews();
		// Must follow bindViews, because it writes to scaleText.
		updateScaleText();

		handlerThread2 = new HandlerThread("Handler msg");
		handlerThread2.start();
		workerHandler = new Handler(handlerThread2.getLooper());
		mainHandler2 = new Handler();

		initGestures();

		detourTimer = new CountdownTimer(timerInterval, timerCallback);

		workerHandler.post(mapUpdateRunnable);
		setupDialogs();

		int selectedIndex = -1;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			selectedIndex = extras.getInt("selected_index", selectedIndex);
		}

		final List<TrafficManager.TrafficEvent> events = trafficManager.getEvents();
		// The index must lie within the current event list; otherwise there is no event to show.
		if (selectedIndex >= 0 && selectedIndex < events.size()) {
			selectedEvent = events.get(selectedIndex);
		} else {
			finish();
			return;
		}

		centerX = selectedEvent.getPositionX();
		centerY = selectedEvent.getPositionY();
		markPoint.set(centerX, centerY);
	}

	@Override
	protected void onDestroy() {
		// The worker thread quits first, so no detour task or timer start runs on it after
		// destruction.
		if (handlerThread2 != null) {
			handlerThread2.quit();
		}
		super.onDestroy();

		if (detourTimer != null && detourTimer.isRunning()) {
			detourTimer.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When no surface exists yet, surfaceChanged attaches it later.
		if (surfaceReady) {
			navEngine.set_surface(null, surfaceHolder.getSurface());
			navEngine.start_graphics();
		}

		showDetourPanel();
		refreshCarIcon();
		resetView();

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		dispatchTouch(v, event);
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		AppLogger.trace2(logTag, "PolnavMapActivity::surfaceChanged format=" + format + ", width=" + width + ", height="
				+ height);
		navEngine.set_surface(null, holder.getSurface());
		navEngine.start_graphics();

		// The shared screen size is updated only when the surface size differs, followed by
		// rescaling the car marker and resizing the engine. refreshMap then restores the event
		// view and the mark and car positions.
		if ((MobileApplication.screenWidth != width) || (MobileApplication.screenHeight != height)) {
			MobileApplication.screenWidth = width;
			MobileApplication.screenHeight = height;
			navEngine.updateCarMarkerScale();
			navEngine.change_size(width, height);

		}
		navEngine.redraw();
		refreshMap();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		AppLogger.trace2(logTag, "PolnavMapActivity::surfaceCreated");
		surfaceReady = true;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Returning false leaves key handling to the default path.
		return false;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	public Handler getWorkerHandler() {
		return workerHandler;
	}

	public void refreshMarkAndCar() {
		updateMarkPoint(false);
		refreshCarIcon();
	}

	public void stopGestures() {
		// Resets only the move and rotate detectors; the scale detector keeps its state.
		moveDetector.reset();
		rotateDetector.reset();
	}

	public void updateScaleText() {
		double zoomScale = navEngine.getMapViewPanel().GetZoomScale();
		String buffer = navEngine.formatDistance((float) (zoomScale * 38.0f));

		if (scaleLabelText.contentEquals(buffer)) {
			return;
		}
		scaleLabelText = buffer;

		scaleText.setText(scaleLabelText);
		scaleText.requestLayout();
		scaleText.invalidate();
	}
}
