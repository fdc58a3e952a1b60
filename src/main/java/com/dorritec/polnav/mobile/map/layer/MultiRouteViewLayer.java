/*
 * Shows alternative routes from MultiRouteManager in up to three option views over the map, lets
 * the user pick one to preview, and starts navigation either from the start button or when the
 * manager's countdown ends without being cancelled. The Activity constructor wires the action bar,
 * option views, buttons and dimensions, then takes the manager singleton. setMultiRouteMode hands
 * its argument to showRouteOptions as the build flag; that call fills the views, starts the
 * countdown, registers this layer with the manager and refits the map. The multiRouteMode flag
 * picks an option strip above the map or a column at its left, and both updateMapLayout and
 * setCarPos follow it.
 */
package com.dorritec.polnav.mobile.map.layer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.views.MultiRouteOptionView;

import java.util.ArrayList;

public class MultiRouteViewLayer extends BasicLayer {

	protected int actionBarHeight = 0;
	protected int startNaviLayoutHeight = 0;
	protected int multiRouteOptionHeight = 0;
	protected int multiRouteOptionWidth = 0;
	
	/**
	 * These lookups run right after the super constructor returns, so they find only views that
	 * already exist at that point.
	 */
	private final ImageView carImageView = (ImageView) this.findViewById(R.id.map_view_car_image_view);
	private final ActionBar actionBar = (ActionBar) this.findViewById(R.id.map_view_actionbar);
	private final View trafficButton = this.findViewById(R.id.map_view_trf_button);
	private final View startNaviButton = this.findViewById(R.id.map_view_start_navi_button);
	private final ImageView countDownImageView = (ImageView) this.findViewById(R.id.map_view_multi_route_count_down_image);
	private final MultiRouteManager.CountdownCallback routeListener = new MultiRouteListener();
	private final ArrayList<MultiRouteOptionView> routeOptionViews = new ArrayList<MultiRouteOptionView>();
	private MultiRouteManager routeManager = null;
	/**
	 * Clicks move the manager's preview index to the clicked view's index, then refresh only
	 * selection and dividers, not traffic visibility.
	 */
	private final View.OnClickListener optionClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MultiRouteOptionView view = (MultiRouteOptionView) v;
			MultiRouteManager routeManager = MultiRouteViewLayer.this.routeManager;
			MultiRouteOptionView optionView = view;
			routeManager.setPreviewRouteIndex(optionView.getIndex());
			MultiRouteViewLayer.this.refreshOptionViews(false, true);
		}
	};
	
	protected ActionBar.Action homeAction = new ActionBar.Action() {

		@Override
		public void performAction(View view) {
			MultiRouteViewLayer.this.activity.onBackPressed();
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
			MultiRouteViewLayer.this.activity.onBackPressed();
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
	
	private final View.OnClickListener startNaviClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startNavigation();
		}
	};
	
	/**
	 * Set only by the Activity constructor; the view-style constructors leave it false.
	 */
	private boolean multiRouteMode;
	

	public MultiRouteViewLayer(Context context) {
		this(context, null);
	}

	public MultiRouteViewLayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MultiRouteViewLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MultiRouteViewLayer(Activity activity, int layoutId, boolean multiRouteMode) {
		super(activity, layoutId);
		this.multiRouteMode = multiRouteMode;
		initActionBar();
		initOptionViews();
		bindButtons();
		initScaleText();
		loadDimensions();
		
		// Taken last; none of the init calls above use the manager.
		this.routeManager = MultiRouteManager.getInstance();
	}

	private void bindButtons() {
		this.trafficButton.setOnClickListener(this.exitClickListener);
		this.startNaviButton.setOnClickListener(this.startNaviClickListener);
	}

	private void initScaleText() {
		this.scaleText = (TextView) findViewById(R.id.map_view_scale_text);
	}

	/**
	 * With build true the three views are reset to GONE first. Views are paired with routes in
	 * order. With two routes, views 1 and 2 show them and view 3 is dropped from routeOptionViews,
	 * so later refreshes skip it. With more routes than views, the method returns once the views
	 * run out, skipping both the removal and the refresh.
	 */
	private void fillRouteOptions(boolean build) {
		if (build) {
			initOptionViews();
		}
		ArrayList<MultiRouteManager.RouteInfo> routes = this.routeManager.getRoutes(build);
		// A copy, so views can be taken from it during the loop while routeOptionViews stays whole
		// until the leftovers are removed below.
		ArrayList<MultiRouteOptionView> unusedViews = (ArrayList<MultiRouteOptionView>) routeOptionViews.clone();
		for (int index = 0, count = routes.size(); index < count; ++index) {
			if (unusedViews.size() == 0) {
				return;
			}

			MultiRouteManager.RouteInfo info = routes.get(index);
			MultiRouteOptionView view = unusedViews.remove(0);
			view.setRouteInfo(index, info.time, info.distance, info.realTimeDifference, info.fastest, info.shortest, info.algorithmAlternative);
			view.setVisibility(View.VISIBLE);
		}
		routeOptionViews.removeAll(unusedViews);

		this.refreshOptionViews(true, true);
	}

	private void showRouteOptions(boolean build) {
		fillRouteOptions(build);
		// Options are filled before the countdown starts, so the listener can only start
		// navigation once the views match the routes.
		this.routeManager.showCountdown(countDownImageView, routeListener);
		this.routeManager.setRouteLayer(this);
		this.updateMapLayout();
	}

	/**
	 * The traffic flag syncs each view with the traffic-flow setting; the normal flag updates
	 * selection, highlight and dividers from the preview index.
	 */
	private void refreshOptionViews(boolean traffic, boolean normal) {
		if (traffic) {
			boolean trafficVisible = this.mainController.getCommonConfigures().isTrafficFlowShown();

			for (MultiRouteOptionView view : routeOptionViews) {
				view.setTrafficVisible(trafficVisible);
			}
		}

		if (normal) {
			int previewIndex = this.routeManager.getPreviewRouteIndex();
			for (MultiRouteOptionView view : routeOptionViews) {
				int index = view.getIndex();
				boolean isPreview = previewIndex == index;

				view.setSelected(isPreview);
				view.setHighlighted(isPreview);
				// No divider after the last option or next to the selected one.
				view.setInternalDividerVisible(!(index == routeOptionViews.size() - 1 || isPreview || index == previewIndex - 1));
			}
		}
	}

	/**
	 * Always lists exactly three views, so at most three routes can be shown.
	 */
	protected void initOptionViews() {
		MultiRouteOptionView optionView1 = (MultiRouteOptionView) findViewById(R.id.map_view_multi_route_view_1);
		MultiRouteOptionView optionView2 = (MultiRouteOptionView) findViewById(R.id.map_view_multi_route_view_2);
		MultiRouteOptionView optionView3 = (MultiRouteOptionView) findViewById(R.id.map_view_multi_route_view_3);

		optionView1.setVisibility(View.GONE);
		optionView2.setVisibility(View.GONE);
		optionView3.setVisibility(View.GONE);

		routeOptionViews.clear();
		routeOptionViews.add(optionView1);
		routeOptionViews.add(optionView2);
		routeOptionViews.add(optionView3);

		for (MultiRouteOptionView view : routeOptionViews) {
			view.setOnClickListener(optionClickListener);
		}
	}

	protected void initActionBar() {
		actionBar.setBackAction(backAction);
		actionBar.setHomeAction(homeAction);
		actionBar.setGoHomeAction(activity);
		actionBar.setTitle(R.string.multi_route_title);
	}

	protected void loadDimensions() {
		actionBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
		startNaviLayoutHeight = getResources().getDimensionPixelSize(R.dimen.start_navi_layout_height);
		multiRouteOptionHeight = getContext().getResources().getDimensionPixelSize(R.dimen.multi_route_option_height);
		multiRouteOptionWidth = getContext().getResources().getDimensionPixelSize(R.dimen.multi_route_option_width);
	}

	/**
	 * Guarded because the view-style constructors never set routeManager.
	 */
	public void startNavigation() {
		if (this.routeManager != null) {
			this.routeManager.confirmRoute(this.activity);
		}
	}

	/**
	 * Computes the map area left free by the overlays and fits the route into it. In strip mode
	 * with screenHeight 1000, action bar 100, start layout 80 and option height 120, top is 200
	 * and height is 1000-100-80-120=700. In column mode, left is the option width and top is just
	 * the start layout height.
	 */
	public void updateMapLayout() {
		int top;
		int left;
		int width;
		int height;
		if (multiRouteMode) {
			top = startNaviLayoutHeight + multiRouteOptionHeight;
			left = 0;
			width = this.screenWidth;
			height = screenHeight - actionBarHeight - startNaviLayoutHeight - multiRouteOptionHeight;
		}
		else {
			top = startNaviLayoutHeight;
			left = multiRouteOptionWidth;
			width = this.screenWidth - left;
			height = screenHeight - actionBarHeight - top;
		}
		routeManager.fitRouteToBounds(left, top, width, height);
		this.mainController.redraw();
	}

	public void updateCarImage() {
		this.refreshCarImage(this.carImageView);
	}

	/**
	 * The route list must be no longer than routeOptionViews, because each route's position
	 * indexes that list directly.
	 */
	public void updateOptionCounts() {
		ArrayList<MultiRouteManager.RouteInfo> routes = this.routeManager.getRoutes(false);
		int size = routes.size();
		for (int index = 0; index < size; ++index) {
			MultiRouteManager.RouteInfo info = routes.get(index);
			this.routeOptionViews.get(index).setTrafficText(info.realTimeDifference);
		}
	}

	public void updateTrafficButton() {
		updateTrafficFlowView(this.trafficButton);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// While overlay updates are suspended, the scale text and car image are left as they are,
		// but children still draw.
		if (this.mainController.getCommonConfigures().isOverlayUpdateSuspended()) {
			super.dispatchDraw(canvas);
			return;
		}
		updateScaleText();
		updateCarImage();
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Any touch on the layer, buttons included, stops the countdown before normal dispatch, so
		// auto-start happens only if the user never touches the layer.
		this.routeManager.cancelCountdown();
		return super.dispatchTouchEvent(event);
	}

	private class MultiRouteListener implements MultiRouteManager.CountdownCallback {
		@Override
		public void onStopped(boolean cancelled) {
			// Only a countdown that ran out on its own starts navigation; a cancelled one does
			// nothing.
			if (!cancelled) {
				startNavigation();
			}
		}

		@Override
		public void onTick2() {
		}
	}

	@Override
	protected void updateTrafficButton(View trafficButton) {
		this.mainController.getNaviEngine().SetTrafficFlowDisableAboveScale(1052.6316F);
		TrafficManager.getInstance().setScaleMismatch(false);
        // Background level 2 marks traffic shown and level 1 hidden; hiding also cancels
        // TrafficManager's countdown.
        if(this.mainController.getCommonConfigures().isTrafficFlowShown()) {
            trafficButton.getBackground().setLevel(2);
            this.mainController.getNaviEngine().SetShowTrafficFlow(true);
        } else {
            trafficButton.getBackground().setLevel(1);
            this.mainController.getNaviEngine().SetShowTrafficFlow(false);
            TrafficManager.getInstance().cancelCountDown();
        }
	}

	@Override
	protected void handleNaviStart() {
		super.handleNaviStart();
		// Only traffic visibility is refreshed; selection stays as it was.
		refreshOptionViews(true, false);
	}

	/**
	 * X is shifted right by the option column in column mode; Y is measured up from a base line
	 * above the bottom overlays. In strip mode with screenHeight 1000, start layout 80 and option
	 * height 120 the base is 800, so carY 300 with a 40-pixel image gives 800-(300+20)=480. In
	 * column mode with column width 250, carX 200 gives 200-20+250=430.
	 */
	@Override
	protected void setCarPos(ImageView carImageView) {
		int carImageWidth = carImageView.getWidth();
		int carImageHeight = carImageView.getHeight();
		
		this.mainController.getMapViewPanel().GetCurrentCarXY(this.carX, this.carY);

		int viewYOffset;
		int viewXOffset;
		if (multiRouteMode) {
			viewXOffset = 0;
			viewYOffset = screenHeight - startNaviLayoutHeight
					- multiRouteOptionHeight;
		} else {
			viewXOffset = multiRouteOptionWidth;
			viewYOffset = screenHeight - startNaviLayoutHeight;
		}

		int carXPosition = carX.get() - (carImageWidth / 2) + viewXOffset;
		int carYPosition = viewYOffset - (carY.get() + (carImageHeight / 2));

		carImageView.setX(carXPosition);
		carImageView.setY(carYPosition);
		setViewVisibility(carImageView, true, false);
	}

	public void setMultiRouteMode(boolean multiRouteMode) {
		showRouteOptions(multiRouteMode);
	}
	
}
