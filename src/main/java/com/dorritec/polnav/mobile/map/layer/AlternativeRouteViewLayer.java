/*
 * Shows the alternative-route map screen on top of the shared layer. It wires an action bar whose
 * back and home actions both call the activity's back handling, a start-navigation button that
 * hands the route to the MultiRouteManager singleton, and a time-difference label.
 * setAlternativeRouteMode fills that label and calls relayout, which fits the route into the
 * screen less the action bar and start-navigation heights and then redraws. Before each draw,
 * unless an overlay is shown, the car icon is repositioned against the bottom of the area above
 * the start-navigation strip.
 */
package com.dorritec.polnav.mobile.map.layer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;

public class AlternativeRouteViewLayer extends BasicLayer {
	/**
	 * Pixel heights filled by loadDimensions; until it runs they are 0, and both relayout and
	 * setCarPos subtract them from the screen height.
	 */
	protected int actionBarHeight = 0;
	protected int startNaviLayoutHeight = 0;
	private final ImageView carImageView;
	private final ActionBar actionBar;
	private final View startNaviButton;
	private final TextView alternativeDiffTimeText;
	/**
	 * Assigned only by the activity constructor; relayout, setAlternativeRouteMode and the start
	 * button all dereference it.
	 */
	private MultiRouteManager routeHelper = null;

	protected ActionBar.Action homeAction = new ActionBar.Action() {

		@Override
		public void performAction(View view) {
			AlternativeRouteViewLayer.this.activity.onBackPressed();
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			return R.drawable.actionbar_home_selector;
		}

	};

	protected ActionBar.Action backAction = new ActionBar.Action() {

		@Override
		public void performAction(View view) {
			AlternativeRouteViewLayer.this.activity.onBackPressed();
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			return R.drawable.actionbar_back_selector;
		}

	};

	private void setupStartNaviButton() {
		startNaviButton.setOnClickListener(startNaviClickListener);

	}

	private final View.OnClickListener startNaviClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads the manager through the static accessor, then passes the activity and a true
			// flag to handleAlternativeRoute.
			MultiRouteManager routeMRG = getRouteHelper(AlternativeRouteViewLayer.this);

			routeMRG.handleAlternativeRoute(AlternativeRouteViewLayer.this.activity, true);
		}

	};

	public AlternativeRouteViewLayer(Context context) {
		this(context, null);
	}

	public AlternativeRouteViewLayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AlternativeRouteViewLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Same lookups as the activity constructor, but this path wires no action bar, button,
		// dimensions or route manager.
		carImageView = (ImageView) findViewById(R.id.map_view_car_image_view);
		actionBar = (ActionBar) findViewById(R.id.map_view_actionbar);
		startNaviButton = findViewById(R.id.map_view_start_navi_button);
		alternativeDiffTimeText = (TextView) findViewById(R.id.alternative_diff_time);
	}

	protected void setupActionBar() {
		actionBar.setBackAction(backAction);
		actionBar.setHomeAction(homeAction);
		actionBar.setGoHomeAction(activity);
		actionBar.setTitle(R.string.alternative_route_title);
	}

	static MultiRouteManager getRouteHelper(AlternativeRouteViewLayer layer) {
		return layer.routeHelper;
	}

	protected void loadDimensions() {
		actionBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
		startNaviLayoutHeight = getResources().getDimensionPixelSize(R.dimen.start_navi_layout_height);
	}

	public void relayout() {
		int startNaviHeight = startNaviLayoutHeight;
		int x = 0;
		int y = startNaviHeight;
		int w = screenWidth;
		// E.g. screen height 1920, action bar 96 and start strip 160 give h = 1920 - 96 - 160 =
		// 1664, with the box starting at y = 160.
		int h = screenHeight - actionBarHeight - startNaviHeight;
		routeHelper.fitAlternativeRoute(x, y, w, h);

		mainController.redraw();
	}

	public void updateCarImage() {
		refreshCarImage(carImageView);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// Both branches draw the children; only without an overlay is the car icon moved first so
		// it matches the current map.
		if (mainController.getCommonConfigures().isOverlayShown() == true) {
			super.dispatchDraw(canvas);
		} else {
			updateCarImage();
			super.dispatchDraw(canvas);
		}
	}

	public void setAlternativeRouteMode(boolean v) {
		// Only true changes the planner; false leaves its alternative-route flag as it is.
		if (v == true) {
			mainController.getRoutePlanner().SetShowAlternativeRoute(true);
		}

		alternativeDiffTimeText.setText(routeHelper.getTimeDifferenceText());

		// make sure the map view is properly fit.
		relayout();
	}

	public AlternativeRouteViewLayer(Activity activity, int resource, boolean isAlternativeMode) {
		super(activity, resource);
		carImageView = (ImageView) findViewById(R.id.map_view_car_image_view);
		actionBar = (ActionBar) findViewById(R.id.map_view_actionbar);
		startNaviButton = findViewById(R.id.map_view_start_navi_button);
		alternativeDiffTimeText = (TextView) findViewById(R.id.alternative_diff_time);

		// Views are looked up first because these setup calls use them; dimensions and the manager
		// must be set before relayout can run.
		setupActionBar();
		setupStartNaviButton();
		loadDimensions();
		routeHelper = MultiRouteManager.getInstance();
	}

	@Override
	protected void setCarPos(ImageView carImageView) {
		int carImageWidth = carImageView.getWidth();
		int carImageHeight = carImageView.getHeight();

		mainController.getMapViewPanel().GetCurrentCarXY(carX, carY);

		// Car y is measured up from the top of the start strip: screen 1920, strip 160, car y 300
		// and a 60-pixel icon give 1760 - 330 = 1430. No off-screen check is made, so the icon is
		// always shown.
		int screenY = screenHeight - startNaviLayoutHeight;

		int x = carX.get() - carImageWidth / 2;
		int y = screenY - (carY.get() + carImageHeight / 2);

		carImageView.setX(x);
		carImageView.setY(y);
		setViewVisibility(carImageView, true, false);
	}

}
