/*
 * Coordinates the map screen's overlay layers, switching which one is shown according to a mode
 * name and keeping the native map panel in step with that choice. Callers register layers with
 * addLayer under the mode constants, then change mode through setMapMode, which updates
 * currentMode, resizes the panel where needed and calls showCurrentView; that method reflectively
 * invokes the matching show method. Each show method sets the panel lock, hides every layer and
 * makes its own layer visible. Navigation state lives in viewState, pendingCenter and
 * lastActivityTime and is shared across calls. startNaviMode primes the state that
 * finishModeChange later consumes, and a countdown timer turns map following off after ten idle
 * seconds.
 */
package com.dorritec.polnav.mobile.map;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.PolnavMapActivity;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ItineraryTransferManager;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.manager.NavigationState;
import com.dorritec.polnav.mobile.map.layer.AlternativeRouteViewLayer;
import com.dorritec.polnav.mobile.map.layer.BasicLayer;
import com.dorritec.polnav.mobile.map.layer.MapViewLayer;
import com.dorritec.polnav.mobile.map.layer.MultiRouteViewLayer;
import com.dorritec.polnav.mobile.map.layer.NaviViewLayer;
import com.dorritec.polnav.mobile.map.layer.NearbyParkingViewLayer;
import com.dorritec.polnav.mobile.map.layer.TurnListViewLayer;
import com.dorritec.polnav.mobile.util.SdkUtil;
import com.dorritec.polnav.mobile.util.image.ImageLoader;

import app.guidance.AlertDetail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

/**
  * This class controls MapView, NaviView
  */
public class MapControl implements CountdownTimer.TimeoutListener {
	private static final String LOG_TAG = "com.dorritec.polnav.mobile.map.c";

	protected PolnavMapActivity activity;

	private MobileApplication	application;
	protected  PolnavAndroidApplication controller;
	protected  PoiMarker localStore;
	
	// Constants
	public static final String MAP_VIEW = "MapView";
	/**
	 * Each mode name serves two purposes: it is the key under which addLayer stores a layer, and
	 * showCurrentView appends it to "show" to find the method that displays it. For example,
	 * NAVI_VIEW selects showNaviView, so renaming either side breaks mode switching.
	 */
	public static final String NAVI_VIEW = "NaviView";
	public static final String FEATURE_VIEW = "FeatureView";
	public static final String FEATURE_VIEW_OPTION = "FeatureViewOption";
	public static final String FREE_RUN_VIEW = "FreeRunView";
	public static final String MULTI_ROUTE_VIEW = "MultiRouteView";
	public static final String ALTERNATIVE_ROUTE_VIEW = "AlternativeRouteView";
	public static final String NEARBY_PARKING_VIEW = "NearbyParkingView";
	public static final String TURN_LIST_VIEW = "TurnListView";

	// CurrentMode
	protected String currentMode = null;
	/**
	 * Written only by setRequestedMode, which also applies the mode at once. currentMode can move
	 * on afterwards through setMapMode while this keeps the last requested value.
	 */
	protected String requestedMode = null;

	/**
	 * Time of the last user activity in milliseconds since the epoch. onTimeout measures from
	 * it.
	 */
	public long lastActivityTime = 0;
	
	/**
	 * Makes setMapMode show the advertisement only the first time MAP_VIEW is entered during this
	 * object's life; after that the flag stays false.
	 */
	private boolean	needsInitialView	=	true;

	/**
	 * Mutable flags shared with callers through getViewState. Within this class, navigating,
	 * centerPending, panelCollapsed, needsRouteRefresh, naviTarget and turnIndex are written,
	 * while routeStarted and routeReady are only read.
	 */
	public class ViewState {
		public boolean routeStarted = false;
		public boolean navigating	=	false;
		public boolean centerPending = false;
		public boolean routeReady = false;
		public boolean panelCollapsed = false;
		public boolean needsRouteRefresh = false;
		public String naviTarget = "";
		/**
		 * Stays -1 until showTurnAtIndex stores a clamped turn index.
		 */
		public int turnIndex = -1;
		public boolean directionalVisible = false;
		public String directionalKey = "";
		public boolean bestFitMode = false;
	}

	protected ViewState viewState = null;

	/**
	 * Navi-view controls: shortcutsShown follows the shortcut rail, zoomEnabled lets
	 * NaviViewLayer.setZoomVisible show the zoom buttons.
	 */
	public class UiFlags {
		public boolean shortcutsShown = false;
		public boolean zoomEnabled = true;
	}

	/**
	 * Handed out by getUiFlags so other code can update it; this class only reads shortcutsShown,
	 * in isNaviHintVisible.
	 */
	private final UiFlags uiFlags = new UiFlags();
	
	/**
	 * Maps mode names to layers. Every lookup casts to the layer class expected for that key, so a
	 * layer registered under the wrong key fails with ClassCastException on first use.
	 */
	protected HashMap<String, BasicLayer> layers = null;

	private MapGestureController listener = null;

	/**
	 * Reused out-parameters for GetTurnCenter in showTurnAtIndex, so concurrent calls would share
	 * these buffers.
	 */
	private final IntPointer xPointer = new IntPointer();
	private final IntPointer yPointer = new IntPointer();
	/**
	 * Makes showFeatureView log and preconnect only on its first showing; showNaviView resets it
	 * when it locks the panel, so the next feature view logs again.
	 */
	private boolean featureViewShown = false;
	/**
	 * Set by startNaviMode and consumed once by the next setMapView or setFeatureView, which then
	 * centers the point with updatePointPosition(true) instead of false.
	 */
	private boolean pendingCenter = false;
	/**
	 * Cached from the map layer on each updatePointActions call, so they always refer to the views
	 * of the most recently shown feature view.
	 */
	private TextView pointActionText = null;
	private View pointActionLayout = null;
	private View startNaviLayout = null;
	/**
	 * Only stored here and returned by isEnabled; nothing in this class changes behaviour on it.
	 */
	private boolean enabled = true;
	/**
	 * Ticks onTimeout while navigating; showBestFit stops it.
	 */
	private final CountdownTimer autoReturnTimer = new CountdownTimer(1000, this);
	
	/**
	 * The activity must be a PolnavMapActivity, or the cast throws. Layers start empty, so no view
	 * shows anything until callers register them with addLayer.
	 */
	public MapControl(Activity activity) {
		this.activity = (PolnavMapActivity) activity;
		application =  (MobileApplication) this.activity.getApplicationContext();
		controller = application.getPolnavApplication();

		localStore = new PoiMarker();
		
		this.viewState = new ViewState();
		layers = new HashMap<String, BasicLayer>();

		this.controller.updateCarMarkerScale();
		
		ItineraryTransferManager.getInstance().attachNaviSession(this.controller);
	}

	/**
	 * HashMap.put replaces any layer already stored under the same key.
	 */
	public void addLayer(String k, BasicLayer l) {
		layers.put(k, l);
	}

	public void setListener(MapGestureController m) {
		listener = m;
	}

	/**
	 * Used only by finishModeChange, and only when the parking view is the current mode.
	 */
	private void clearNearbyParking() {
		NearbyParkingViewLayer l = (NearbyParkingViewLayer) layers.get(NEARBY_PARKING_VIEW);
		if (l != null) {
			l.onDeactivate();
		}
	}
	private void clearAlternativeRoute()	{
		AlternativeRouteViewLayer l = (AlternativeRouteViewLayer) layers.get(ALTERNATIVE_ROUTE_VIEW);
		if (l != null)	{
			l.relayout();			
		}
	}
	private void clearMultiRoute()	{
		MultiRouteViewLayer l = (MultiRouteViewLayer) layers.get(MULTI_ROUTE_VIEW);
		if (l != null)	{
			l.updateMapLayout();
		}
	}

	/**
	 * Lays out the map layer for plain map and turn-list modes. It sets every view to i, then
	 * hides the point, destination and navigation panels and keeps the zoom controls. In truck
	 * mode it re-shows the more-options panel and leaves the title untouched. It also hides event
	 * info unless an event POI is selected and event info exists.
	 */
	private void setMapView(int i) {
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
		if (l != null)	{
			l.setAllVisibility(i);
			boolean isTruckMode = activity.getIntentExtras().getBoolean("is_truck_mode");
			
			if (l.isTitleFixed() == false) { 
				// currentMode is TURN_LIST_VIEW when showTurnListView calls this, so the title
				// then reads as the turn list title.
				boolean is_turn_list_view = TURN_LIST_VIEW.equals(currentMode);
				if (!isTruckMode) {
					if (is_turn_list_view) {
						l.setActionBarTitle(R.string.map_turn_list_display_title);
					} else {
						l.setActionBarTitle(R.string.map_view);
					}
				}
			}

			l.setActionBarVisibility(View.GONE);
			l.setViewVisible(l.findViewById(R.id.map_view_zoom_layout), true);
			l.setViewVisibility(l.findViewById(R.id.map_view_add_destination_layout), false, true);
			l.setViewVisibility(l.findViewById(R.id.map_view_edit_add_destination_layout), false, true);
			l.setViewVisibility(l.findViewById(R.id.map_view_start_navi_layout), false, true);
			l.setViewVisibility(l.findViewById(R.id.map_view_point_popup_layout), false, true);
			l.setViewVisibility(l.findViewById(R.id.map_view_more_option_layout), false, true);

			if (isTruckMode) {
				l.setViewVisibility(l.findViewById(R.id.map_view_more_option_layout), true, true);
			}
			
			l.updatePointPosition(false);
			
			// Event info stays visible only when both conditions hold; if either is false the
			// container is hidden.
			if (!activity.isEventPoiSelected() || !NavigationState.getInstance().hasEventInfo()) {
				l.setViewVisible(l.findViewById(R.id.event_info_container_layer), false);
			}

			// The first updatePointPosition(false) above runs regardless, so a pending center
			// costs a second positioning call.
			if (pendingCenter == true) {
				pendingCenter = false;
				Log.d("test1121", "MapControl::setMapView() -> MapViewLayer.goCenter()");
				l.updatePointPosition(true);
			} else {
				l.updatePointPosition(false);
			}
		}
	}

	
	/**
	 * View Setting for Feature View
	 * @param i
	 */
	protected void setFeatureView(final int i)	{
		// Chooses between two layouts. When event information exists or an event POI is selected,
		// it shows the event panel with its own title and hides point actions and buttons.
		// Otherwise it shows the point popup and image and lets updatePointActions set the buttons
		// for the current itinerary mode.
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
		if (l != null)	{
			l.setAllVisibility(i);

			if (NavigationState.getInstance().hasEventInfo() || activity.isEventPoiSelected()) {
				l.setViewVisible(l.findViewById(R.id.map_view_zoom_layout), true);
				l.setViewVisible(l.findViewById(R.id.map_view_point_popup_layout), false);
				l.setViewVisible(l.findViewById(R.id.map_view_point_image), false);
				l.setViewVisible(l.findViewById(R.id.map_view_more_option_layout), false);
				l.setViewVisible(l.findViewById(R.id.map_view_add_destination_layout), false);
				l.setViewVisible(l.findViewById(R.id.map_view_best_fit_button), false);
				l.setViewVisible(l.findViewById(R.id.map_view_trf_button), false);
				l.setViewVisible(l.findViewById(R.id.map_view_start_navi_layout), false);
				l.setViewVisible(l.findViewById(R.id.map_view_compass_layout), false);
				l.setViewVisible(l.findViewById(R.id.event_info_container_layer), true);
				l.setActionBarTitle(R.string.event_point_of_information_title);
				l.updatePointInfo();
			} else {
				l.setActionBarVisibility(View.GONE);
				updatePointActions(l);
				l.setViewVisible(l.findViewById(R.id.map_view_point_popup_layout), true);
				l.setViewVisible(l.findViewById(R.id.map_view_point_image), true);
				l.findViewById(R.id.map_view_more_option_layout);

				l.updatePointInfo();
				if (pendingCenter == true) {
					pendingCenter = false;
					Log.d("test1121", "MapControl::setFeatureView() -> MapViewLayer.goCenter()");
					l.updatePointPosition(true);
				} else {
					l.updatePointPosition(false);
				}
				l.setViewVisible(l.findViewById(R.id.event_info_container_layer), false);
			}
		}
	}



	//=============================================
	// Navi View
	//=============================================
	/**
	 * Show the change view of Polnav
	 * 
	 */
	private void setNaviVisibility(final int i) {
		// Does nothing when no navi layer has been registered.
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		if (l != null) {
			l.setAllVisibility(i);
		} 
	}
		

	public void setRequestedMode(String s) {
		requestedMode = s;
		setMapMode(s);
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	/**
	 * m must not be null, because m.equals runs first. The state-changing block runs only when the
	 * mode actually changes, but showCurrentView at the end runs on every call and so re-applies
	 * the layer visibility even for the same mode.
	 */
	public void setMapMode(String m) {
		Log.d(LOG_TAG, "20260616 setMapMode = " + m);
		if (!m.equals(currentMode)) {
			MapViewLayer map = (MapViewLayer) layers.get(MAP_VIEW);
			NaviViewLayer navi = (NaviViewLayer) layers.get(NAVI_VIEW);
			currentMode = m;

			// Both map and navi layers must be registered for the navi entry steps. With either
			// missing, centerPending is not set and following is not started.
			if (map != null && navi != null) {
				if (NAVI_VIEW.equals(currentMode)) {
					viewState.centerPending = true;
					map.hidePointButtons();
					navi.updateSimulateButton();
					// Following is switched on only when the navi zoom controls are hidden.
					// lastActivityTime is reset at the same point so the auto-return timer
					// measures from entry into navigation.
					if (!isNaviZoomShown()) {
						setNaviFollowing(true);
						lastActivityTime = System.currentTimeMillis();
					}
				}
			}
			// POI names are hidden only in NAVI_VIEW with a registered navi layer. With no navi
			// layer this passes false, so names stay shown.
			setShowPoiNameOnMap((navi == null) ? false : currentMode.equals(NAVI_VIEW));
			if (map != null) {
				// The panel height ratio excludes the action bar. For example, a 1920-pixel screen
				// with a 160-pixel action bar gives (1920 - 160) / 1920 = 0.9167 of the height for
				// the map.
				if (MAP_VIEW.equals(currentMode) || FEATURE_VIEW.equals(currentMode) || TURN_LIST_VIEW.equals(currentMode)) {
					int     panelHeightP = MobileApplication.screenHeight;
					float   ratioYP      = (float) (panelHeightP - map.getActionbarHeight()) / panelHeightP;
					controller.setForceChangeMapSize(true);
					controller.setMapViewPanelSize(0, 0, 1, ratioYP);

					if(MAP_VIEW.equals(currentMode) && needsInitialView)	{
						map.showAdvertisement();
						needsInitialView	=	false;
					}
				}
			}
		}

		showCurrentView();
	}

	/** Current Map Mode Get **/
	public String getCurrentMode() {
		return currentMode;
	}

	public String getRequestedMode() {
		return requestedMode;
	}

	/**
	 * Show Current View
	 */
	public void showCurrentView() {
		// A null or empty mode shows nothing.
		if (currentMode != null && !currentMode.isEmpty()) {

			// getMethod finds only public methods, including those of a subclass through getClass.
			// A mode with no public no-argument show method ends in NoSuchMethodException, which
			// is printed, and the visible layers stay as they were.
			try {
				// looked up by name: show + mode, e.g. showMapView
				Method m = getClass().getMethod("show" + currentMode);
				// An exception thrown inside the show method arrives here wrapped in
				// InvocationTargetException and is only printed.
				m.invoke(this);
			} 
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			} 
			catch (SecurityException e) {
				e.printStackTrace();
			} 
			catch (IllegalAccessException e) {
				e.printStackTrace();
			} 
			catch (InvocationTargetException e) {
				e.printStackTrace();
			} 
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	public void showAlternativeRouteView() {
		// Navigation is the only mode that keeps the map panel locked, so every other show method
		// unlocks it and redraws before changing layers.
		if (controller.getMapViewPanel().IsLock())	{
			controller.getMapViewPanel().SetLock(false);
			controller.redraw();
		}

		hideAllLayers();

		AlternativeRouteViewLayer layer = (AlternativeRouteViewLayer) layers.get(ALTERNATIVE_ROUTE_VIEW);
		if (layer != null) {
			layer.setAllVisibility(View.VISIBLE);			
		}
	}

	public void setFromPoiList(boolean fromPoiList) {
		MapViewLayer mapViewLayer = (MapViewLayer) layers.get(MAP_VIEW);
		if (mapViewLayer != null) {
			mapViewLayer.setFromSelectPoiList(fromPoiList);
		}
	}

	/**
	 * The first showing since the last navi view logs the layer and preconnects the image loader.
	 */
	public void showFeatureView() {
		if (featureViewShown == false) {
			LoggerManager.getInstance().logLayer("FeatureViewLayer");
			featureViewShown = true;
			ImageLoader.preconnect();
		}
		if (controller.getMapViewPanel().IsLock())	{
			controller.getMapViewPanel().SetLock(false);
			controller.redraw();
		}

		hideAllLayers();

		setFeatureView(View.VISIBLE);
	}

	/**
	 * Leaving the locked state also reloads the icon size from the "icon_size" configuration,
	 * which must parse as an integer.
	 */
	public void showMapView() {
		if (controller.getMapViewPanel().IsLock()) {
			controller.getMapViewPanel().SetLock(false);
			controller.setIconSize(Integer.parseInt(controller.findConfig("icon_size").getValue()));
			controller.redraw();
		}

		hideAllLayers();

		setMapView(View.VISIBLE);
	}

	public void showMultiRouteView() {
		if (controller.getMapViewPanel().IsLock())	{
			controller.getMapViewPanel().SetLock(false);
			controller.redraw();
		}
		hideAllLayers();
		MultiRouteViewLayer layer = (MultiRouteViewLayer) layers.get(MULTI_ROUTE_VIEW);
		if (layer != null) {
			layer.setAllVisibility(View.VISIBLE);
		}
	}

	/**
	 * Locking and the icon-size reload happen only when the panel was unlocked, so repeated calls
	 * in navi mode skip the redraw and the logging.
	 */
	public void showNaviView() {
		if (!controller.getMapViewPanel().IsLock()) {
			controller.getMapViewPanel().SetLock(true);
			controller.setIconSize(Integer.parseInt(controller.findConfig("icon_size").getValue()));
			controller.redraw();

			featureViewShown = false;
			LoggerManager.getInstance().logLayer("NaviViewLayer");
		}

		hideAllLayers();

		setNaviVisibility(View.VISIBLE);
	}

	/**
	 * Unlike the other show methods, this uses the parking layer without a null check, so that
	 * layer must be registered before the mode is shown. The panel is resized with the same
	 * action-bar ratio used in setMapView.
	 */
	public void showNearbyParkingView() {
		if (controller.getMapViewPanel().IsLock()) {
			controller.getMapViewPanel().SetLock(false);
			controller.redraw();
		}
		hideAllLayers();

		NearbyParkingViewLayer layer = (NearbyParkingViewLayer) layers.get(NEARBY_PARKING_VIEW);
		int     panelHeightP = MobileApplication.screenHeight;
		float   ratioYP      = (float) (panelHeightP - layer.getActionbarHeight()) / panelHeightP;
		controller.setForceChangeMapSize(true);
		controller.setMapViewPanelSize(0, 0, 1, ratioYP);
		controller.redraw();

		layer.setAllVisibility(View.VISIBLE);
	}

	/**
	 * Shows two layers at once: the turn list layer, and then the map layer through setMapView,
	 * because hideAllLayers has just hidden both.
	 */
	public void showTurnListView() {
		if (controller.getMapViewPanel().IsLock())	{
			controller.getMapViewPanel().SetLock(false);
			controller.redraw();
		}
		hideAllLayers();
		TurnListViewLayer turnListviewer = (TurnListViewLayer) layers.get(TURN_LIST_VIEW);
		if (turnListviewer != null) {
			turnListviewer.setAllVisibility(View.VISIBLE);
		}

		setMapView(View.VISIBLE);
	}

	public CountdownTimer getAutoReturnTimer() {
		return autoReturnTimer;
	}

	/**
	 * The move arrows are shown only in the plain map view.
	 */
	public boolean isMoveMode() {
		return MAP_VIEW.equals(currentMode);
	}

	public MapGestureController getListener() {
		return listener;
	}

	public ViewState getViewState() {
		return viewState;
	}

	public UiFlags getUiFlags() {
		return uiFlags;
	}

	/** The navi hint is the shortcut rail of the navi layer; it needs that layer. */
	public boolean isNaviHintEnabled() {
		return layers.get(NAVI_VIEW) != null;
	}

	public boolean isNaviHintVisible() {
		return uiFlags.shortcutsShown;
	}

	/**
	 * The second argument is false here, while resetNaviView and setNaviFollowing pass true.
	 * uiFlags.shortcutsShown is not changed by this method.
	 */
	public void setNaviHintVisible(boolean visible) {
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		if (l != null) {
			l.setShortcutsExpanded(visible, false);
		}
	}

	/** Shows or hides the shortcut rail itself (the quick actions) in the navi layer. */
	public void setQuickActionVisible(boolean visible) {
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		if (l != null) {
			l.findViewById(R.id.shortcuts_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/** The user confirmed routing to a point off the planar network (dialog 47). */
	public void confirmNonPlanarRoute() {
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
		if (l != null) {
			l.routeToPoint();
		}
	}

	/** The user confirmed adding a point off the planar network to the itinerary (dialog 48). */
	public void confirmNonPlanarDestination() {
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
		if (l != null) {
			l.openMyItinerary();
		}
	}

	/** The car screen is gone: the phone's layers are sized and drawn again. */
	public void onCarDisplayEnded(boolean redraw) {
		// Screen sizes are reloaded for every layer. The redraw reaches only the map or navi
		// layer, because refreshActiveLayer ignores other modes.
		resetLayers();
		if (redraw) {
			refreshActiveLayer();
		}
	}

	/**
	 * Makes the point image visible before handing the point to the layer; showMapViewPointLong
	 * does the same for a long point value.
	 */
	public void showMapViewPoint(int i) {
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
		
		setPointImageVisible(true);
		if (l != null) {
			l.setMapViewPoint(i);
		}
	}

	public void showMapViewPointLong(long i) {
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
		
		setPointImageVisible(true);
		if (l != null) {
			l.setMapViewPoint(i);
		}
	}

	private void setPointImageVisible(boolean bVisible) {
		MapViewLayer  l = (MapViewLayer) layers.get(MAP_VIEW);
		
		if (l != null)
		{
			if (bVisible == false) {
				l.findViewById(R.id.map_view_point_image).setVisibility(View.GONE);
			}
			else {
				l.findViewById(R.id.map_view_point_image).setVisibility(View.VISIBLE);
				
			}
		}		
	}
	
	/**
	 * Inverts its argument, so true hides POI names on the map and false shows them.
	 */
	private void setShowPoiNameOnMap(boolean isNavi) {
		Log.d(LOG_TAG, "20260616 showPoiNameOnMap = " + !isNavi);
		controller.getConfigManager().SetShowPoiNameOnMap(!isNavi);
	}

	/** 모든 Layer 숨기기 **/
	public void hideAllLayers() {
		// Every show method calls this first, so only the layers it turns back on stay visible.
		Collection<BasicLayer> c = layers.values();
		for (BasicLayer l : c) {
			l.setAllVisibility(View.GONE);
		}
	}

	public void resetMapViewLayout()	{
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
		if (l != null) {
			l.computeLayoutOrientation();
		}
	}
	
	public void hideMapOverlays()	{
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
		if(l != null)	{
			l.setAllVisibility(View.GONE);
		}
		
	}
	/**
	 * Equivalent to a lookup of currentMode in the map. The result is null when no layer is
	 * registered under the current mode's key, and then stopCurrentLayer, finishCurrentLayer and
	 * updateCompass do nothing.
	 */
	private BasicLayer getCurrentLayer() {
		BasicLayer l = null;

		if (currentMode != null) {
			for (Map.Entry<String, BasicLayer> e : layers.entrySet()) {
				String key = e.getKey();

				if (currentMode.equals(key)) {
					l = e.getValue();
					break;
				}
			}
		}

		return	l;
	}

	public void refreshMapOverlays() {
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
		if(l != null)	{
			l.invalidate();
		}
	}

	public void refreshMapLayer() {
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
		if (l != null) {
			l.invalidate();
		}
	}
	
	/**
	 * stopCurrentLayer deactivates the current layer, and finishCurrentLayer below activates it;
	 * both act only on that one layer.
	 */
	public void stopCurrentLayer()	{
		BasicLayer l = getCurrentLayer();
		if (l != null)	{
			l.onDeactivate();
		}
	}

	public void finishCurrentLayer()	{
		BasicLayer l = getCurrentLayer();
		if (l != null)	{
			l.onActivate();
		}
	}

	/**
	 * Only the map and navi modes are redrawn here; every other mode is a no-op.
	 */
	public void refreshActiveLayer() {
		if (MAP_VIEW.equals(currentMode)) {
			BasicLayer l = (MapViewLayer) layers.get(MAP_VIEW);
			if (l != null) {
				l.invalidate();
			}
		} else if (NAVI_VIEW.equals(currentMode)) {
			BasicLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
			if (l != null) {
				l.invalidate();
			}
		}
	}

	/**
	 * Refreshes the traffic button of whichever layer owns it in the current mode. The map layer
	 * serves map, feature and turn-list modes; alternative-route and parking modes have no branch
	 * here.
	 */
	public void refreshCurrentLayer() {
		if (MAP_VIEW.equals(currentMode) || FEATURE_VIEW.equals(currentMode) || TURN_LIST_VIEW.equals(currentMode)) {
			MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
			if (l != null) {
				l.updateTrfButton();
			}
		} else if (NAVI_VIEW.equals(currentMode)) {
			NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
			if (l != null) {
				l.refreshTrafficButton();
			}
		} else if (MULTI_ROUTE_VIEW.equals(currentMode)) {
			MultiRouteViewLayer l = (MultiRouteViewLayer) layers.get(MULTI_ROUTE_VIEW);
			if (l != null) {
				l.updateTrafficButton();
			}
		}
	}

	/**
	 * Every registered layer reloads its screen size before the car marker is rescaled, so the
	 * scale follows the new sizes.
	 */
	public void resetLayers() {
		BasicLayer layer;

		for (Map.Entry<String, BasicLayer> e : layers.entrySet()) {
			layer = e.getValue();
			layer.reloadScreenSize();
		}

		controller.updateCarMarkerScale();
	}

	/**
	 * Update Layer State
	 */
	public void updateLayerState() {
		// The map layer handles MAP_VIEW, FEATURE_VIEW and FEATURE_VIEW_OPTION. Navi and turn-list
		// modes fall through every branch and change nothing.
		if (MAP_VIEW.equals(currentMode) || FEATURE_VIEW.equals(currentMode) || FEATURE_VIEW_OPTION.equals(currentMode)) {
			MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
			if (l != null) {
				l.updatePointPosition(false);
				l.updateCarImage();
			}
		} else if (MULTI_ROUTE_VIEW.equals(currentMode)) {
			MultiRouteViewLayer l = (MultiRouteViewLayer) layers.get(MULTI_ROUTE_VIEW);
			if (l != null) {
				l.updateCarImage();
			}
		} else if (ALTERNATIVE_ROUTE_VIEW.equals(currentMode)) {
			AlternativeRouteViewLayer l = (AlternativeRouteViewLayer) layers.get(ALTERNATIVE_ROUTE_VIEW);
			if (l != null) {
				l.updateCarImage();
			}
		} else if (NEARBY_PARKING_VIEW.equals(currentMode)) {
			NearbyParkingViewLayer l = (NearbyParkingViewLayer) layers.get(NEARBY_PARKING_VIEW);
			if (l != null) {
				l.updatePoiPositions();
				l.refreshCarIcon();
			}
		}
	}

	public PoiMarker getSelectedRecord() {
		return localStore;
	}

	public void doNothing() {
		// DO NOTHING
	}

	public void doNothingInt(int i) {
		// DO NOTHING
	}

	@Override
	public void onTimeout(CountdownTimer timer) {
		long delta = System.currentTimeMillis() - lastActivityTime;

		if (delta >= 10000) {
			this.setNaviFollowing(false);
			timer.stop();
		}

	}

	//=============================================
	// Navi View
	//=============================================

	/** Refresh Navi View Layer **/
	public void refreshNaviView() {
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		if (l != null) {
			l.setupShoppingButton();
		}
	}

	public void setNaviOverlayVisible(boolean visible) {
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		if (l != null) {
			l.updateTrafficBarVisibility(visible);
		}
	}

	public void hideNaviOverlay() {
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		if (l != null) {
			l.updateDayNightStyle();
		}
	}

	/**
	 * Applies only while in NAVI_VIEW; in other modes the call is dropped.
	 */
	public void setNaviAudio(boolean visible) {
		if (NAVI_VIEW.equals(currentMode)) {
			NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
			if (l != null) {
				l.setProhibitMotorVisible(visible);
			}
		}
	}

	/**
	 * Runs only in navi mode and only while the route is not locked. The current-street check runs
	 * first, then the truck warning for what lies ahead, then the ready hook.
	 */
	public void updateNaviStreets() {
		if (NAVI_VIEW.equals(currentMode)) {
			if (!controller.getCommonConfigures().isRouteLocked()) {
				NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
				if (l != null) {
					updateNaviStreet(l);
					updateTruckWarning(l);
					onNaviLayerReady(l);
				}
			}
		}
	}

	public void updateNaviFlag(boolean b) {
		if (NAVI_VIEW.equals(currentMode)) {
			NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		}
	}

	public void setNaviSpeed(int i) {
		if (NAVI_VIEW.equals(currentMode)) {
			NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
			if (l != null) {
				l.onTripInfoChanged(i);
			}
		}
	}

	public void resetNaviLayer() {
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		if (l != null) {
			l.showProhibitOperation();
		}
	}

	/**
	 * Records whether an advertisement was showing before dismissing it, so finishModeChange can
	 * reload it for viewState.naviTarget and then clear the flag.
	 */
	public void updateNaviRouteState() {
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);

		if (l != null) {
			viewState.needsRouteRefresh = l.isAdvertisingShowing();

			if (viewState.needsRouteRefresh) {
				l.dismissAdvertising();
			}
		}
	}

	public void resumeNavi() {
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		if (l != null) {
			l.refreshShortcuts();
		}
	}

	public void resumeMapView() {
		MapViewLayer mapViewLayer = (MapViewLayer) layers.get(MAP_VIEW);
		if (mapViewLayer != null) {
			mapViewLayer.syncOrientation();
		}
	}

	public void restoreNaviState(Bundle bundle) {
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		if (l != null) {
			l.restoreTrafficBar(bundle);
		}
	}

	public void resumeNaviRoute() {
		if (NAVI_VIEW.equals(currentMode)) {
			NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
			if (l != null)
				l.updateApproachingWaypoint();
		}
	}

	/**
	 * Only y is tested; x is ignored. A touch counts when y is at most the trip info height, and
	 * the result is always false without a navi layer.
	 */
	public boolean isBelowTripInfo(int x, int y) {
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		return l != null && y <= l.getTripInfoHeight();
	}

	/**
	 * panelCollapsed becomes false only when following is false and the navi zoom controls are
	 * shown; every other case sets it true. The zoom controls are then shown or hidden to match
	 * following.
	 */
	public void setNaviFollowing(boolean following) {
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		if (l != null) {
			if (following || !isNaviZoomShown()) {
				viewState.panelCollapsed = true;
			} else if (isNaviZoomShown()) {
				viewState.panelCollapsed = false;
			}

			l.setZoomVisible(following);

			// The shortcut rail is collapsed while the shortcuts are visible and the panel is not
			// collapsed.
			if (l.findViewById(R.id.shortcuts_layout).isShown() && !viewState.panelCollapsed) {
				l.setShortcutsExpanded(false, true);
			}
		}
	}

	/**
	 * View.isShown also needs every ancestor to be visible, so this reads false whenever the whole
	 * navi layer is hidden.
	 */
	public boolean isNaviZoomShown() {
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		return (l != null) ? l.findViewById(R.id.map_navi_zoom_layout).isShown() : false;
	}

	public boolean isNaviStarted() {
		return viewState.routeStarted;
	}

	public void onNaviLayerReady(NaviViewLayer layer) {
		
	}

	/**
	 * Navi 뷰를 다시 준비한다.
	 */
	public void resetNaviView() {
		// The shortcut rail is collapsed at the end, after the quick menu and buttons are rebuilt.
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		if (l != null) {
			l.updateQuickMenu();
			l.setupRouteButton();
			l.setupShoppingButton();
			l.setShortcutsExpanded(false, true);
		}
	}
	/**
	 * Start Navi
	 */
	public void startNaviMode() {
		// The order matters. State and the timer are primed first, then following and the shortcut
		// rail are set from viewState, then any route-choice mode is left, and finally the route
		// and shopping buttons are rebuilt. navigating and pendingCenter are consumed later by
		// finishModeChange and by setMapView or setFeatureView.
		resetNaviView();

		viewState.navigating = true;
		pendingCenter = true;
		lastActivityTime = System.currentTimeMillis();
		autoReturnTimer.start();

		// A collapsed panel turns following on. Otherwise following is turned off only while the
		// zoom controls are shown, and nothing changes when they are hidden.
		if (viewState.panelCollapsed) {
			setNaviFollowing(true);
		} else {
			if (isNaviZoomShown()) {
				setNaviFollowing(false);
			}
		}
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		if (l != null) {
			// The shortcut rail expands only when the route is ready and the panel is collapsed.
			l.setShortcutsExpanded(viewState.routeReady && viewState.panelCollapsed, true);
		}

		// Only the layer of the current route-choice mode is taken out of its selection mode;
		// other modes skip this step.
		if (MULTI_ROUTE_VIEW.equals(currentMode)) {
			MultiRouteViewLayer layer = (MultiRouteViewLayer) layers.get(MULTI_ROUTE_VIEW);
			if (layer != null) {
				layer.setMultiRouteMode(false);
			}
		} else if (ALTERNATIVE_ROUTE_VIEW.equals(currentMode)) {
			AlternativeRouteViewLayer layer = (AlternativeRouteViewLayer) layers.get(ALTERNATIVE_ROUTE_VIEW);
			if (layer != null) {
				layer.setAlternativeRouteMode(false);
			}
		}
		resetNaviRoute();
		refreshNaviView();
	}

	public void startAlternativeRoute()	{
		AlternativeRouteViewLayer layer = (AlternativeRouteViewLayer) layers.get(ALTERNATIVE_ROUTE_VIEW);
		if (layer != null) {
			layer.setAlternativeRouteMode(true);
		}
	}

	public void restoreNearbyParking(Bundle state) {
		NearbyParkingViewLayer l = (NearbyParkingViewLayer) layers.get(NEARBY_PARKING_VIEW);
		if (l != null) {
			l.updatePoiList(state, true);
		}
	}

	public void pauseNaviGuidance() {
		if (NAVI_VIEW.equals(currentMode)) {
			NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
			if (l != null) {
				l.updateFeedbackView();
			}
		}
	}

	public void pauseNavi() {
		if (NAVI_VIEW.equals(currentMode)) {
			NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
			if (l != null) {
				l.showAlternativeRoute();
			}
		}
	}

	public void resetNaviRoute() {
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		if (l != null) {
			l.setupRouteButton();
		}
	}

	public void stopNaviRoute() {
		if (NAVI_VIEW.equals(currentMode)) {
			NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
			if (l != null) {
				l.updateNearbyParkingButton();
			}
		}
	}

	public void updateNaviView() {
		NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
		if (l != null) {
			l.dismissAdvertising();
		}
	}

	/**
	 * Clamps the index to the route's turns. With 5 turns, 7 becomes min(7, 4) = 4 and -2 becomes
	 * max(0, -2) = 0. With no turns, min gives -1 and max raises it to 0. The map is then centered
	 * on that turn's center, zoomed and rotated to the turn's orientation before one redraw.
	 */
	public void showTurnAtIndex(int index) {
		Polnav6.sdkTurnInfoId p = null;

		int count = controller.getRoutePlanner().GetTurnInfoCount();

		viewState.turnIndex = Math.max(0, Math.min(index, count - 1));

		p = controller.getRoutePlanner().GetNextTurn(viewState.turnIndex);
		controller.getRoutePlanner().GetTurnCenter(p, xPointer, yPointer);
		controller.getMapViewPanel().SetCenterXY(xPointer.get(), yPointer.get());
		controller.setZoomScale(.2f);
		controller.getMapViewPanel().SetRotate(controller.getRoutePlanner().GetTurnOrientation(p));

		controller.redraw();
	}

	/**
	 * Returns true only when the target was passed to a registered navi layer in navi mode; only
	 * then is it kept for later reloads in finishModeChange.
	 */
	public boolean setNaviTarget(String target) {
		if (NAVI_VIEW.equals(currentMode)) {
			NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
			if (l != null) {
				l.loadAdvertising(target);

				viewState.naviTarget = target;
				return true;
			}
		}

		return false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * The layout work runs only after startNaviMode has set navigating. It resizes the map panel
	 * for map-like modes or resets the route-choice or parking layer, reloads a dismissed
	 * advertisement, and updates layer state. navigating is cleared on every call, so a second
	 * call does nothing until navigation starts again.
	 */
	public void finishModeChange() {
		if (viewState.navigating) {
			if (viewState.routeStarted) {
				resetMapViewLayout();
			}

			NaviViewLayer l = (NaviViewLayer) layers.get(NAVI_VIEW);
			if (l != null) {
				l.updateSimulateButton();
			}

			if (MAP_VIEW.equals(currentMode) || FEATURE_VIEW.equals(currentMode) || TURN_LIST_VIEW.equals(currentMode)) {
				MapViewLayer layer = (MapViewLayer) layers.get(MAP_VIEW);
				if (layer != null) {
					if(activity != null && activity.getResources() != null) {
						int     panelHeightP = MobileApplication.screenHeight;
						float   ratioYP      = (float) (panelHeightP - layer.getActionbarHeight()) / panelHeightP;
						controller.setMapViewPanelSize(0, 0, 1, ratioYP);
					}
				}
			} else if (MULTI_ROUTE_VIEW.equals(currentMode)) {
				clearMultiRoute();
			} else if (ALTERNATIVE_ROUTE_VIEW.equals(currentMode)) {
				clearAlternativeRoute();
			} else if (NEARBY_PARKING_VIEW.equals(currentMode)) {
				clearNearbyParking();
			}

			if (l != null) {
				if (viewState.needsRouteRefresh) {
					l.loadAdvertising(viewState.naviTarget);
					viewState.needsRouteRefresh = false;
				}
			}

			updateLayerState();
		}

		viewState.navigating = false;

		// centerPending is set on entering NAVI_VIEW and cleared only by centerMapView, so point
		// buttons keep being hidden on each call until centering happens.
		if (viewState.centerPending) {
			MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
			if (l != null) {
				Log.d("viewPoint", "MapViewLayer:: clearPointRecord()");
				l.hidePointButtons();
			}
		}
	}

	/**
	 * Registered layers are discarded, so callers must add layers again before switching modes.
	 * viewState, currentMode and the timer carry over unchanged.
	 */
	public void attachActivity(Activity activity) {
		this.activity = (PolnavMapActivity) activity;
		application = (MobileApplication) this.activity.getApplicationContext();
		controller = application.getPolnavApplication();
		if (layers == null) {
			layers = new HashMap<String, BasicLayer>();
		} else {
			layers.clear();
		}
	}

	/**
	 * Nulls controller and activity, so any method that reaches them throws until attachActivity
	 * runs again.
	 */
	public void detachActivity() {
		controller = null;
		application = null;
		activity = null;

		layers.clear();
	}

	/**
	 * Clears centerPending even when no map layer is registered.
	 */
	public void centerMapView() {
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);

		viewState.centerPending = false;

		if (l != null) {
			Log.d("test1121", "2. MapControl:: MapViewLayer.goCenter()");
			l.updatePointPosition(true);
		}
	}

	public boolean isTrafficVisible()	{
		return false;
	}

	// Multi Route

	public void enableMultiRouteMode() {
		MultiRouteViewLayer layer = (MultiRouteViewLayer) layers.get(MULTI_ROUTE_VIEW);
		if (layer != null) {
			layer.setMultiRouteMode(true);
		}
	}

	public void showBestFit() {
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
		if (l != null) {
			l.showBestFit();
		}
	}

	/**
	 * Only the layer registered under the current mode's key gets the update, so modes without
	 * their own layer skip the compass.
	 */
	public void updateCompass() {
		BasicLayer l = getCurrentLayer();
		if (l != null) {
			l.updateCompass();
		}
	}

	public void disableBestFitMode() {
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
		if(l!=null) {
			l.setBestFitMode(false);
		}
	}

	public void showMapActionBar() {
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);
		if (l!=null) {
			l.setActionBarVisibility(View.VISIBLE);
		}
	}

	public void updateMapViewTitle() {
		MapViewLayer l = (MapViewLayer) layers.get(MAP_VIEW);

		if (l != null) {
			boolean isTruckMode = activity.getIntentExtras().getBoolean("is_truck_mode");

			if (!isTruckMode) {
				l.setActionBarTitle(R.string.map_view);
			}
		}
	}

	/**
	 * The buttons depend on the itinerary mode from ItineraryManager. Modes 0 to 2 show the point
	 * action, unless in truck mode, along with its text, listener, more-options panel and action
	 * bar. Modes 3 and 4 only hide panels. Any other value leaves the more-options panel hidden
	 * and the other views as they were.
	 */
	private void updatePointActions(MapViewLayer l) {
		pointActionText = (TextView) l.findViewById(R.id.featureview_point_action);
		pointActionLayout = l.findViewById(R.id.featureview_point_action_layout);
		startNaviLayout = l.findViewById(R.id.map_view_start_navi_layout);

		int mode = ItineraryManager.getInstance().getSelectedMode();

		boolean isTruckMode = activity.getIntentExtras().getBoolean("is_truck_mode", false);

		l.setViewVisible(l.findViewById(R.id.map_view_more_option_layout), false);

		switch (mode) {
			case 0:
				l.setViewVisible(pointActionLayout, !isTruckMode);
				pointActionText.setText(R.string.start_navi);
				l.setPointActionClickListener(mode);
				l.setViewVisible(l.findViewById(R.id.map_view_start_navi_layout), false);
				l.setViewVisible(l.findViewById(R.id.map_view_zoom_layout), false);
				l.setViewVisible(l.findViewById(R.id.map_view_more_option_layout), true);
				showMapActionBar();
				break;
			case 1:
				pointActionText.setText(R.string.itinerary_choose_point);
				l.setPointActionClickListener(mode);
				l.setViewVisible(pointActionLayout, !isTruckMode);
				l.setViewVisible(l.findViewById(R.id.map_view_add_destination_layout), false);
				l.setViewVisible(l.findViewById(R.id.map_view_zoom_layout), false);
				l.setViewVisible(l.findViewById(R.id.map_view_more_option_layout), true);
				showMapActionBar();
				break;
			case 2:
				pointActionText.setText(R.string.itinerary_choose_point);
				l.setPointActionClickListener(mode);
				l.setViewVisible(pointActionLayout, !isTruckMode);
				l.setViewVisible(l.findViewById(R.id.map_view_edit_add_destination_layout), false);
				l.setViewVisible(l.findViewById(R.id.map_view_zoom_layout), false);
				l.setViewVisible(l.findViewById(R.id.map_view_more_option_layout), true);
				showMapActionBar();
				break;
			case 3:
				l.setViewVisible(pointActionLayout, false);
				l.setViewVisible(l.findViewById(R.id.map_view_start_navi_layout), false);
				break;
			case 4:
				l.setViewVisible(pointActionLayout, false);
				l.setViewVisible(l.findViewById(R.id.map_view_edit_add_destination_layout), false);
				break;
		}
	}

	public void restoreBottomBar() {
		MapViewLayer mapLayer = (MapViewLayer) layers.get(MAP_VIEW);
		if (mapLayer != null) {
			mapLayer.setViewVisible(mapLayer.findViewById(R.id.map_view_start_navi_layout), true);
		}
	}

	// static

	private static Unit applyStreetCallback(NaviViewLayer naviLayer, String n, String l, AlertDetail d) {
		// Used as the truck-forbidden callback for the current street; the name and distance
		// arguments are ignored and only the alert detail reaches the layer.
		naviLayer.updateDriveOnTruckForbidden(d);
		return null;
	}

	/**
	 * On a route the alert marks a forbidden street ahead on that route. Off route it names the
	 * street and distance to the danger street, which updateTruckWarning filled in.
	 */
	private static Unit applyTruckStreetCallback(boolean truckRoute, NaviViewLayer naviLayer, String n, String l, AlertDetail d) {
		if (truckRoute) {
			naviLayer.updateHeadingOnRoute(d);
		} else {
			naviLayer.headingToTruckForbidden(n, l, d);
		}

		return null;
	}
		/** 네비 스트리트의 정보를 갱신한다. **/
	public void updateNaviStreet(NaviViewLayer naviLayer) {
		// With no current street id nothing changes. When a street exists but checkTruckForbidden
		// reports nothing, the forbidden-street display is cleared by passing null.
		Polnav6.sdkStreetId p = null;

		p = controller.getNaviEngine().GetCurrentStreetId();
		if (naviLayer == null)
			return;
		if ((p != null) && !SdkUtil.checkTruckForbidden(controller.getDbFinder(), null, null, p, (n, l, d) -> applyStreetCallback(naviLayer, n, l, d))) {
			naviLayer.updateDriveOnTruckForbidden(null);
		}

	}

	/** 현재 경로의 트럭 금지 링크를 갱신한다 **/
	public void updateTruckWarning(NaviViewLayer naviLayer) {
		if (naviLayer == null)
			return;

		Polnav6.sdkStreetId p = null;
		IntPointer d = new IntPointer();
		// navi상태이면 route로 체크한다.
		boolean truckRoute = controller.getNaviEngine().IsNavi() && controller.getRoutePlanner().HasRoute();

		// During navigation with a route, the check looks along the route. Otherwise the engine
		// reports the nearest danger street and writes its distance into d.
		if (truckRoute) {
			p = controller.getRoutePlanner().GetTruckForbiddenStreetAheadAlongRoute();
		} else {
			p = controller.getNaviEngine().GetDangerStreetForTruck(d);
		}

		if (p != null) {
			String distance = null;
			String street = null;
			// Street name and formatted distance are computed only off route; along a route they
			// are passed as null.
			if (!truckRoute) {
				street = controller.getDbFinder().GetStreetName(p).getString();
				distance = SdkUtil.formatDistance(controller.getConfigManager(), d.get());
			}
			
			boolean found = SdkUtil.checkTruckForbidden(controller.getDbFinder(), street, distance, p, (n, l, ad) -> applyTruckStreetCallback(truckRoute, naviLayer, n, l, ad));

			// The heading view is hidden only when a street was found but the check reports
			// nothing; with no street at all the view is left as it is.
			if (!found) {
				naviLayer.hideHeadingView();
			}

		}
	}

	/**
	 * A touch is inside the action bar when it lies in the rectangle from the top-left corner to
	 * the bar's measured width and height. In turn-list mode, touches in the bottom band covered
	 * by the turn list display also count as inside. With no map layer, every point counts as
	 * outside.
	 */
	public boolean isOutsideActionBar(int x, int y) {
		MapViewLayer mapLayer = (MapViewLayer) layers.get(MAP_VIEW);
		if (mapLayer != null) {
			View actionBar = mapLayer.findViewById(R.id.map_view_actionbar_layout);
	
			int actionBarWidth = actionBar.getMeasuredWidth();
			int actionBarHeight = actionBar.getMeasuredHeight();
			if (TURN_LIST_VIEW.equals(currentMode)) {
				TurnListViewLayer turnListLayer = (TurnListViewLayer) layers.get(TURN_LIST_VIEW);
				if (turnListLayer != null) {
					View deliveryLayout = turnListLayer.findViewById(R.id.map_turn_list_view_display_layout);
					int height = deliveryLayout.getMeasuredHeight();
	
					DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
					int windowHeight = metrics.heightPixels;
	
					// For example, with a 2000-pixel window and a 300-pixel display layout, any y
					// from 1700 up returns false.
					if (y >= windowHeight - height) {
	
						return false;
					}
				}
			}
	
			return !(y <= actionBarHeight && x <= actionBarWidth);
		}
		return true;
	}
	
}
