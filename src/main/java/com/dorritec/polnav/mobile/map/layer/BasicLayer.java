/*
 * Provides the shared base for map screen layers. The activity constructor inflates a layout into
 * the layer, attaches the layer to the activity's content at fill-parent size, and stores the
 * screen size and application controller that the other methods query. One simulate button is
 * driven as a small state machine by swapping among start, pause and resume listeners, while a
 * static speed factor picks the speed button's drawable by name. Other helpers keep the car icon,
 * compass, scale label and traffic button in step with the map panel and navigation engine,
 * skipping work when a cached value is unchanged. Subclasses override setCarPos, which
 * refreshCarImage calls after asking for a map refresh.
 */
package com.dorritec.polnav.mobile.map.layer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.PolnavMapActivity;
import com.dorritec.polnav.mobile.app.GpsSetup;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;

/**
 * Base layer that inflates a map screen layout onto the activity and handles
 * the shared car, compass, scale, traffic and simulation controls.
 */

public class BasicLayer extends RelativeLayout {

	/**
	 * Set only by the activity constructor; layers built through the Context constructors leave
	 * it, mainController and the screen size unset.
	 */
	protected PolnavMapActivity activity = null;
	private RelativeLayout.LayoutParams layoutParams = null;
	private View layoutView = null;
	protected PolnavAndroidApplication mainController = null;
	protected final ActivityLauncher commManager = ActivityLauncher.getInstance();
	protected final ToastManager settings = ToastManager.getInstance();
	protected final IntPointer scratchX = new IntPointer();
	protected final IntPointer scratchY = new IntPointer();
	/**
	 * Out-parameters filled by the map panel's GetCurrentCarXY and read back with get().
	 */
	protected final IntPointer carX = new IntPointer();
	protected final IntPointer carY = new IntPointer();
	private Bitmap carBitmap;

	/**
	 * Cache for updateCarIcon: the icon is redrawn only when the angle or layer index differs from
	 * these.
	 */
	private int lastRotation = -2, lastIndex = -2;

	private boolean lastVisible = false;
	private String lastText = "";
	private boolean forceRefresh = false;
	protected boolean animating = false;
	protected int screenHeight;
	protected int screenWidth;
	protected View view = null;
	protected View simulateButton = null;
	protected View simulateLayout = null;
	protected View simulateStopButton = null;
	protected View speedButton = null;

	private static final int SPEED_NORMAL = 1;
	private static final int SPEED_MAX = 8;

	private static final int ANIMATION_DURATION_MS = 1000;
	private static final int ANIMATION_OFFSET = 100;
	private static final String SIMULATE_BUTTON_SELECTOR = "map_navi_simulate_speed_button_selector";
	/**
	 * Static, so one speed factor is shared by every layer instance; setSimulateSpeed keeps it
	 * among 1, 2, 4 and 8.
	 */
	private static int simulateSpeed = SPEED_NORMAL;

	protected ImageView compassView;
	private int compassRotation = -1;
	protected TextView scaleText;
	/**
	 * Multiplied by the panel zoom scale to get the distance shown in the scale label.
	 */
	private static final float SCALE_BASE = 38F;

	public BasicLayer(Context context) {
		this(context, null);
	}

	public BasicLayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BasicLayer(Activity activity, int layout) {
		// Chains down to the RelativeLayout constructor before any field here is set.
		this(activity);
		this.screenHeight = MobileApplication.SCREEN_HEIGHT;
		this.screenWidth = MobileApplication.SCREEN_WIDTH;
		// The cast requires the host to be a PolnavMapActivity and throws ClassCastException
		// otherwise.
		this.activity = (PolnavMapActivity) activity;

		this.layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		MobileApplication mobileApplication = (MobileApplication) this.activity.getApplication();
		this.mainController = mobileApplication.getPolnavApplication();

		Resources res = this.getResources();
		carBitmap = BitmapFactory.decodeResource(res, R.drawable.map_car_icon0);

		// Inflation must come first, because addLayoutToActivity adds layoutView, which stays null
		// until setLayout runs.
		this.setLayout(layout);
		this.addLayoutToActivity();
	}

	public final OnClickListener startSimulateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Starts only when a route exists; speed resets to 1 and the button switches to pause,
			// so the next tap reaches pauseSimulateClickListener.
			if (mainController.getRoutePlanner().HasRoute()) {
				mainController.startDemo(0);
				setSimulateSpeed(true);
				simulateButton.setBackgroundResource(R.drawable.map_navi_simulate_pause_button_selector);
				simulateButton.setOnClickListener(pauseSimulateClickListener);
			}
		}
	};

	private final OnClickListener pauseSimulateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The pause, resume and stop handlers all do nothing unless the engine is simulating,
			// so a tap after the demo ends leaves the button unchanged.
			if (mainController.getNaviEngine().IsSimulate()) {
				mainController.getNaviEngine().PauseDemo();
				simulateButton.setBackgroundResource(R.drawable.map_navi_simulate_play_button_selector);
				simulateButton.setOnClickListener(resumeSimulateClickListener);
			}

		}
	};

	private final OnClickListener resumeSimulateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mainController.getNaviEngine().IsSimulate()) {
				mainController.getNaviEngine().ResumeDemo();
				simulateButton.setBackgroundResource(R.drawable.map_navi_simulate_pause_button_selector);
				simulateButton.setOnClickListener(pauseSimulateClickListener);
			}

		}
	};

	public final OnClickListener stopSimulateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mainController.getNaviEngine().IsSimulate()) {
				// Speed resets before the demo stops; the itinerary is then recalculated and the
				// button goes back to the start listener.
				setSimulateSpeed(true);
				mainController.stopDemo();
				activity.recalculateItinerary();
				simulateButton.setBackgroundResource(R.drawable.map_navi_simulate_play_button_selector);
				simulateButton.setOnClickListener(startSimulateClickListener);
			}

		}
	};

	public final OnClickListener speedUpClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mainController.getNaviEngine().IsSimulate()) {
				// Steps the factor 1, 2, 4, 8 and back to 1; wrapping to 1 selects normal
				// playback, any higher factor speeds the engine up, and ResumeDemo then runs the
				// demo even if it was paused.
				setSimulateSpeed(false);
				if (getSimulateSpeed() == SPEED_NORMAL) {
					mainController.getNaviEngine().NormalPlayDemo();
				} else {
					mainController.getNaviEngine().SpeedUpDemo();
				}
				mainController.getNaviEngine().ResumeDemo();
			}
		}
	};

	private void requestMapRefresh() {
		MobileApplication.getInstance().refreshMap();
	}

	public BasicLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void updateCarIcon(boolean northup, Drawable bkg, ImageView w, int layer) {
		// Stays true when no GPS setup object exists, which makes the fallback car bitmap show.
		boolean noGpsLevel = true;

		GpsSetup gs = MobileApplication.GPS_SETUP;
		if (gs != null) {
			noGpsLevel = gs.isGpsSignalAvailable() != true;
		}

		int ang = 0;

		// North-up keeps the icon upright; otherwise the heading is relative to the map rotation,
		// e.g. azimuth 90 and map rotation 30 give 60 degrees.
		if (northup)
			ang = 0;
		else
			ang = mainController.getNaviEngine().GetCarAzimuth() - mainController.getMapViewPanel().GetRotate();

		// Redraws only on a change of angle, layer index or GPS state; the bitmap is set when no
		// signal is available and cleared otherwise, leaving only the background.
		if ((lastRotation != ang) || (layer != lastIndex) || (noGpsLevel != lastVisible) || forceRefresh) {
			lastRotation = ang;
			w.setBackground(bkg);
			if (noGpsLevel) {

				w.setImageBitmap(carBitmap);
			} else {
				w.setImageBitmap(null);
			}

			w.setRotation(ang);
			w.invalidate();
		}
		// Recorded on every call, even when nothing was redrawn.
		lastVisible = noGpsLevel;
	}

	private void updateSpeedButton() {

		int resourceId;
		// Speed 1 uses the base selector; other factors append a suffix, so 4 looks up
		// map_navi_simulate_speed_button_selector_4x.
		if (simulateSpeed == SPEED_NORMAL)
			resourceId = ResourceHelper.getInstance().getResourceId(SIMULATE_BUTTON_SELECTOR, "drawable");
		else {
			resourceId = ResourceHelper.getInstance().getResourceId((SIMULATE_BUTTON_SELECTOR + "_" + String.valueOf(simulateSpeed) + "x"),
					"drawable");
		}
		speedButton.setBackgroundResource(resourceId);
	}

	public void addLayoutToActivity() {
		// LayoutInflater.inflate with a root returns that root, so layoutView is this layer and
		// the layer itself becomes activity content.
		this.activity.addContentView(layoutView, layoutParams);
	}

	protected void updateTrafficButton(View trafficButton) {
		// Picks background level 0, 1 or 2: flow on gives 0, turns engine flow display off and
		// sets a fixed scale limit; otherwise 2 when flow is configured shown and 1 when not, the
		// latter also cancelling the traffic countdown.
		if (TrafficManager.getInstance().isTrafficFlowOn()) {
			TrafficManager.getInstance().setScaleMismatch(true);
			trafficButton.getBackground().setLevel(0);
			mainController.getNaviEngine().SetShowTrafficFlow(false);
			mainController.getNaviEngine().SetTrafficFlowDisableAboveScale(5.263158F);
		} else {
			TrafficManager.getInstance().setScaleMismatch(false);
			if (mainController.getCommonConfigures().isTrafficFlowShown()) {
				trafficButton.getBackground().setLevel(2);
				mainController.getNaviEngine().SetShowTrafficFlow(true);
			} else {
				trafficButton.getBackground().setLevel(1);
				mainController.getNaviEngine().SetShowTrafficFlow(false);
				TrafficManager.getInstance().cancelCountDown();
			}
		}
	}

	public void updateSimulateButton() {

		if (mainController.getNaviEngine().IsSimulate()) {
			if (!mainController.getNaviEngine().IsSimulatePause()) {
				simulateButton.setBackgroundResource(R.drawable.map_navi_simulate_pause_button_selector);
				simulateButton.setOnClickListener(pauseSimulateClickListener);
			} else {
				simulateButton.setBackgroundResource(R.drawable.map_navi_simulate_play_button_selector);
				simulateButton.setOnClickListener(resumeSimulateClickListener);
			}

			// derive the speed factor from the current GPS elapse
			int speed = mainController.getNaviEngine().GetGpsElapse();
			// Starts at 8 and halves with the elapse until the elapse is 40 or less: 80 gives 4,
			// 200 gives 1 after 100, 50 and 25, and 40 or less keeps 8.
			simulateSpeed = SPEED_MAX;
			while (speed > 40) {
				simulateSpeed = simulateSpeed / 2;
				speed = speed / 2;
			}

			updateSpeedButton();
		} else {
			// With no simulation running the factor returns to 1 and the speed button is redrawn.
			setSimulateSpeed(true);
		}
	}

	public void onActivate() {

	}

	public void onDeactivate() {

	}

	protected void handleNaviStart() {
		if (activity.isMovingInMapView())
			activity.restartIdleTimer();
		// Warning state 0 shows a status toast; state 3 toggles traffic flow, but only while the
		// network is connected.
		if (TrafficManager.getInstance().getWarningState() == 0) {
			TrafficManager.getInstance().showStatusToast(activity);
		} else if (TrafficManager.getInstance().getWarningState() == 3) {
			if (ConnectionUtils.isNetworkConnected(activity)) {
				TrafficManager.getInstance().toggleTrafficFlow();
			}
		}
	}

	public void onStatusText(String s) {

	}

	private String lastScaleText = "";

	public void updateScaleText() {
		// Returns early for layers without a scale label.
		if (scaleText == null)
			return;

		double scale = mainController.getMapViewPanel().GetZoomScale();
		// E.g. zoom scale 2.0 gives 38 x 2.0 = 76, which formatDistance turns into the label text.
		float dist = (float) (SCALE_BASE * scale);

		String text = mainController.formatDistance(dist);
		// Skipping an unchanged label avoids a layout pass on every update.
		if (lastScaleText.contentEquals(text)) {
			return;
		}

		lastScaleText = text;
		scaleText.setText(text);
		scaleText.requestLayout();
		scaleText.invalidate();
	}

	public void setChildrenClickable(ViewGroup v, boolean clickable) {
		v.setClickable(clickable);
		// Recurses so every nested group and every leaf view takes the same clickable state.
		for (int i = 0; i < v.getChildCount(); i++) {
			if (v.getChildAt(i) instanceof ViewGroup) {
				setChildrenClickable((ViewGroup) v.getChildAt(i), clickable);
			} else {
				v.getChildAt(i).setClickable(clickable);
			}
		}
	}

	protected final View.OnClickListener exitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			handleNaviStart();
		}
	};

	public void updateCompass() {
		// The compass turns opposite to the map: map rotation 45 gives 315; nothing happens when
		// the value is unchanged or there is no compass view.
		int rot = 360 - mainController.getMapViewPanel().GetRotate();
		if (compassRotation == rot || compassView == null) // the navi layer has no compass
			return;

		compassRotation = rot;
		compassView.setRotation(rot);
	}

	protected void updateSimulateControls() {
		if (!mainController.getNaviEngine().IsSimulate()) {
			setSimulateSpeed(true);
			simulateButton.setBackgroundResource(R.drawable.map_navi_simulate_play_button_selector);
			simulateButton.setOnClickListener(startSimulateClickListener);
		} else {
			if (!mainController.getNaviEngine().IsSimulatePause()) {
				// A pending demo-mode flag is consumed once: speed resets to 1 and the flag is
				// cleared.
				if (mainController.getCommonConfigures().isDemoMode()) {
					setSimulateSpeed(true);
					mainController.getCommonConfigures().setDemoMode(false);
				}
				simulateButton.setBackgroundResource(R.drawable.map_navi_simulate_pause_button_selector);
				simulateButton.setOnClickListener(pauseSimulateClickListener);
			} else {
				simulateButton.setBackgroundResource(R.drawable.map_navi_simulate_play_button_selector);
				simulateButton.setOnClickListener(resumeSimulateClickListener);
			}
		}
	}

	public void setViewVisible(View v, boolean visible) {
		// isShown also requires every ancestor to be visible, so a view under a hidden parent
		// reads as not shown and a request for visible still sets VISIBLE.
		if (v.isShown() != visible && visible)
			v.setVisibility(VISIBLE);

		if (v.isShown() != visible && !visible) {
			v.setVisibility(INVISIBLE);
		}
	}

	public void setViewVisibility(View v, boolean visible, boolean useGone) {
		if (v.isShown() != visible && visible)
			v.setVisibility(VISIBLE);

		// useGone picks GONE, which frees the layout space, over INVISIBLE, which keeps it.
		if (v.isShown() != visible && !visible)
			if (useGone)
				v.setVisibility(GONE);
			else
				v.setVisibility(INVISIBLE);
	}

	public void setAllVisibility(int visable) {

		// layoutView is this layer, so this hides or shows the whole layer.
		layoutView.setVisibility(visable);

	}

	protected void setCarPos(ImageView carImageView) {

		Display display = activity.getWindowManager().getDefaultDisplay();
		Point out = new Point();

		display.getSize(out);

		carImageView.measure(out.x, out.y);

		// check if car position is out of the screen.
		boolean oob = false;
		int x, y;

		boolean isLocked = mainController.getMapViewPanel().IsLock();
		int carImageWidth = carImageView.getWidth();
		int carImageHeight = carImageView.getHeight();

		// Locked mode puts the icon at a fixed screen point from the width and height scales;
		// otherwise it follows the car position from the map panel.
		if (isLocked) {
			// locked...

			int orien = mainController.getMapViewPanel().GetHeadingState();

			float pitch = mainController.getCommonConfigures().getTiltFactor();
			float hratio = mainController.getHeightScale();
			float wratio = mainController.getWidthScale();

			// Centres the icon on the scaled width, e.g. width 1080, ratio 1.0 and an 80-pixel
			// icon give x = 500.
			x = (int) (((screenWidth * wratio) - carImageWidth) / 2.0f);

			// Heading state 0 uses 0.5 instead of the tilt factor; height 1920, ratio 1.0 and a
			// 60-pixel icon give y = 960 - 30 = 930.
			if (orien == 0)
				y = (int) (screenHeight * (1.0 - 0.5 * hratio) - carImageHeight / 2);
			else
				y = (int) (screenHeight * (1.0f - pitch * hratio) - carImageHeight / 2);
		} else {

			mainController.getMapViewPanel().GetCurrentCarXY(carX, carY);

			x = carX.get() - carImageWidth / 2;
			// Panel y is measured up from the screen bottom, so it is flipped into view
			// coordinates around the icon centre.
			y = (screenHeight - (carY.get() + carImageHeight / 2));
		}

		// Out of bounds means more than one screen beyond any edge; such an icon becomes INVISIBLE
		// rather than GONE.
		if (x < -screenWidth || x > screenWidth * 2 || y < -screenHeight || y > screenHeight * 2) {
			oob = true;
		}

		carImageView.setX(x);
		carImageView.setY(y);
		setViewVisibility(carImageView, !oob, false);

	}

	public void reloadScreenSize() {
		// Layout and car math read these fields, so they must be reloaded after the application's
		// screen size changes.
		this.screenHeight = MobileApplication.SCREEN_HEIGHT;
		this.screenWidth = MobileApplication.SCREEN_WIDTH;
	}

	protected void updateTrafficFlowView(View trafficButton) {
		// Without a purchase the button is removed with GONE and nothing else is touched.
		if (!TrafficManager.getInstance().isTrafficPurchased()) {
			setViewVisibility(trafficButton, false, true);
			return;
		}

		setViewVisibility(trafficButton, true, false);
		if (TrafficManager.getInstance().isRouteBarOn()) {
			trafficButton.getBackground().setLevel(0);
		} else {
			// Outside the coverage zones the button shows level 0 and an area mismatch is
			// recorded; inside, the mismatch clears.
			if (!mainController.getMapViewPanel().CheckOverlapCoverageZones()) {
				trafficButton.getBackground().setLevel(0);
				TrafficManager.getInstance().setAreaMismatch(true);

			} else {
				TrafficManager.getInstance().setAreaMismatch(false);
				boolean hasTmcSubscription = TrafficManager.getInstance()
						.isTmcEnabled();
				boolean isSubOn = mainController.getCommonConfigures()
						.isTrafficEnabled();
				// A missing subscription or traffic disabled in settings forces level 0 and turns
				// engine flow display off without reaching updateTrafficButton.
				if (!hasTmcSubscription || !isSubOn) {
					trafficButton.getBackground().setLevel(0);
					mainController.getNaviEngine().SetShowTrafficFlow(false);
				} else {
					if (TrafficManager.getInstance().isRouteBarOn()) {
						trafficButton.getBackground().setLevel(0);
						mainController.getNaviEngine().SetShowTrafficFlow(false);
					} else {
						updateTrafficButton(trafficButton);
					}
				}
			}
		}
	}

	/** Setup the activity layout */
	public void setLayout(int layout) {
		// Inflating with this as root attaches the layout's views as children of the layer.
		this.layoutView = LayoutInflater.from(activity.getBaseContext()).inflate(layout, this);
	}

	static OnClickListener getPauseListener(BasicLayer layer) {
		return layer.pauseSimulateClickListener;
	}

	static OnClickListener getResumeListener(BasicLayer layer) {
		return layer.resumeSimulateClickListener;
	}

	/**
	 * reset sets 1; otherwise the factor doubles with 8 wrapping to 1, and the button drawable is
	 * refreshed either way.
	 */
	protected void setSimulateSpeed(boolean reset) {
		if (reset)
			simulateSpeed = SPEED_NORMAL;
		else {
			if (simulateSpeed == SPEED_MAX)
				simulateSpeed = SPEED_NORMAL;
			else
				simulateSpeed *= 2;
		}

		updateSpeedButton();
	}

	static int getSimulateSpeed() {
		return simulateSpeed;
	}

	public void animateView(View v, boolean visible, boolean useGone) {
		// The in set slides from 100 pixels above while fading in, the out set slides up 100
		// pixels while fading out, each over 1000 ms.
		TranslateAnimation animForward = new TranslateAnimation(0, 0, -ANIMATION_OFFSET, 0);
		animForward.setDuration(ANIMATION_DURATION_MS);

		TranslateAnimation animBack = new TranslateAnimation(0, 0, 0, -ANIMATION_OFFSET);
		animBack.setDuration(ANIMATION_DURATION_MS);

		AlphaAnimation animFadeIn = new AlphaAnimation(0.0f, 1.0f);
		animFadeIn.setDuration(ANIMATION_DURATION_MS);

		AlphaAnimation animFadeOut = new AlphaAnimation(1.0f, 0.0f);
		animFadeOut.setDuration(ANIMATION_DURATION_MS);

		AnimationSet in = new AnimationSet(false);
		AnimationSet out = new AnimationSet(false);

		in.addAnimation(animForward);
		in.addAnimation(animFadeIn);

		out.addAnimation(animBack);
		out.addAnimation(animFadeOut);

		in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animating = true;
			}
		});

		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		// Acts only when the shown state differs from the request; the out set starts only for a
		// view now shown, and visibility is changed right after.
		if (v.isShown() != visible && visible) {
			v.setVisibility(VISIBLE);
			v.startAnimation(in);
		}

		if (v.isShown() != visible && !visible) {
			if (v.isShown())
				v.startAnimation(out);

			if (useGone)
				v.setVisibility(GONE);
			else
				v.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Only asks the application to refresh the map; the icon position is left as is.
	 */
	protected void onCarUpdate(ImageView carImageView) {
		requestMapRefresh();
	}

	protected void refreshCarImage(ImageView carImageView) {

		// Refreshes the map, then repositions the icon through setCarPos, which subclasses may
		// override.
		requestMapRefresh();
		setCarPos(carImageView);
	}
}
