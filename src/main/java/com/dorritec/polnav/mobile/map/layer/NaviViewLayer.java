/*
 * Keeps the on-map navigation overlay in step with the native navigation engine. Each dispatchDraw
 * that is not suspended polls the route planner, navigation engine and map panel reached through
 * mainController, then refreshes the widgets before the children are drawn: speed, speed limit,
 * camera and shoulder alerts, junction view, lane markings, highway info, road name, ETA and turn
 * icons. Several refreshers remember what they last applied (lane panel, highway road state,
 * junction image, constraint inputs, speed-limit anchoring) and return early when nothing changed,
 * which keeps per-frame work and transitions down. Shortcut slots are filled from the quick_menu
 * setting and tagged with snake_case names, which ShortcutClickListener turns into show… method
 * names and calls by reflection. The main constructor builds views, popups and listeners in a
 * fixed order; the Context-only constructor skips all of that.
 */
package com.dorritec.polnav.mobile.map.layer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.LocaleList;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.widget.TextViewCompat;
import androidx.transition.TransitionManager;
import androidx.transition.AutoTransition;

import com.googlecode.javacpp.BoolPointer;
import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.logObject.RoadLinkInfo;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.FeatureGate;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ItineraryTransferManager;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.manager.MapSelectionManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.ParkingLotManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.AdBannerView;
import com.dorritec.polnav.mobile.views.DriveOnTruckForbiddenView;
import com.dorritec.polnav.mobile.views.ETAView;
import com.dorritec.polnav.mobile.views.HeadingToTruckForbiddenOnRouteView;
import com.dorritec.polnav.mobile.views.HeadingToTruckForbiddenView;
import com.dorritec.polnav.mobile.views.HighwayInfoView;
import com.dorritec.polnav.mobile.views.ShortcutRailView;
import com.dorritec.polnav.mobile.views.TrafficRouteBarView;

import app.guidance.AlertDetail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * mainController, activity, settings, screenWidth, screenHeight, scratchX/scratchY, carX/carY and
 * the simulate controls are not declared here; they come from the BasicLayer hierarchy and are
 * shared with it.
 */
public class NaviViewLayer extends BasicLayer {
    private final String logTag = "NaviViewLayer";
    /**
     * Base timeout in milliseconds for both countdown timers below: the shortcut collapse timer
     * uses it as is (5000 ms), and the alternative-route prompt doubles it.
     */
    private final long timeoutMillis = 5000;
    /**
     * Number of shortcut slots probed by updateQuickMenu. The ids map_navi_shortcuts_button_0 to
     * map_navi_shortcuts_button_5 are resolved by name, so the layout must declare a view for
     * every index below this count.
     */
    private final int maxQuickMenuItems = 6;
    /**
     * Read only in the large layout, where the junction image is made as tall as 60% of the screen
     * width, e.g. 1080 px wide gives 648 px high.
     */
    private final double heightRatio = 0.6f; // 高度 60%
    /**
     * Filled from a dimension resource at the end of the main constructor; stays 0 when the
     * Context-only constructor is used.
     */
    int tripInfoHeight = 0; // trip_info_layout 的高度
    /**
     * Because it starts at 0, a first reported state of 0 counts as unchanged, and
     * updateViaductState leaves the viaduct button as the layout defined it.
     */
    private int lastHlRoadState = 0; // 记录上一次的 highway 狀態值

    private final ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
    /**
     * A single listener instance is attached to every shortcut slot; it remembers the last clicked
     * view so showCancelNavigation can disable that button.
     */
    protected ShortcutClickListener shortcutClickListener = new ShortcutClickListener();

    /**
     * Captured once at construction and used for every dp-to-pixel step in scaleDp, initViews and
     * the pre-Oreo road-name sizing.
     */
    private final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

    /**
     * These lookups run as field initializers, after super(...) returns and before the constructor
     * body, so the layer's views must already be in place when BasicLayer's constructor finishes.
     * They also run for the Context-only constructor.
     */
    private final Button debugButton = (Button) findViewById(R.id.debug_1);

    /**
     * Picks between the two layout variants. It changes junction view sizing, highway info sizing,
     * speed-limit anchoring, road-name width and the whole constraint branch in updateConstraints.
     * Only the main constructor sets it.
     */
    private boolean useLargeLayout = false;
    /**
     * Guards the one-time activity.checkIncompleteRoute() call after the first draw that is not
     * suspended.
     */
    private boolean shownLogged = false;
    /**
     * Both spaces are assigned in initViews; the small layout uses them as constraint anchors, and
     * the pre-Oreo road-name sizing uses rightPanelSpace's width.
     */
    private View leftSpace = null;
    private View rightPanelSpace = null;
    private final HighwayInfoView highwayInfoView = (HighwayInfoView) findViewById(R.id.navi_highway_info_view);
    private final TextView highwayAlertText = (TextView) findViewById(R.id.navi_highway_alert_text_view);
    private final ImageView carImage = (ImageView) findViewById(R.id.map_navi_car_image_view);
    private final View carImageSpace = findViewById(R.id.car_image_space);
    private final Button highwayInfoButton = (Button) findViewById(R.id.map_navi_highway_info_button);
    private final ConstraintLayout turnInfoLayout = (ConstraintLayout) findViewById(R.id.map_navi_turn_info_layout);
    private final Button trafficButton = (Button) findViewById(R.id.map_navi_trf_button);
    private final View zoomLayout = findViewById(R.id.map_navi_zoom_layout);

    private final View zoomInButton = findViewById(R.id.map_navi_zoom_in_button);
    private final View zoomOutButton = findViewById(R.id.map_navi_zoom_out_button);
    private final ShortcutRailView shortcutRail = (ShortcutRailView) findViewById(R.id.shortcuts_layout);
    private final View bottomLayout = findViewById(R.id.map_navi_bottom_layout);
    private final View informationBackground = findViewById(R.id.information_background);
    private final ConstraintLayout viewLayerLayout = (ConstraintLayout) findViewById(R.id.map_navi_view_layer_constraint);
    private final View shoppingButton = findViewById(R.id.map_navi_shopping_button);
    private final View findButton = findViewById(R.id.navi_view_find);
    private final View routeButton = findViewById(R.id.map_navi_route_button);
    private final View settingButton = findViewById(R.id.map_navi_setting_button);
    private final TextView currentRoadText = (TextView) findViewById(R.id.navi_current_road);

    private final TextView nextStreetText = (TextView) findViewById(R.id.map_navi_next_street_name_text);
    private final TextView limitSpeedText = (TextView) findViewById(R.id.map_navi_limit_speed_text);
    private final View speedCameraLayout = findViewById(R.id.map_navi_limit_speed_camera_layout);
    private final ConstraintLayout speedInfoContainer = (ConstraintLayout) findViewById(R.id.speed_info_container);
    private final TextView currentSpeedText = (TextView) findViewById(R.id.navi_current_speed_text);
    private final TextView currentSpeedUnit = (TextView) findViewById(R.id.navi_current_speed_unit);
    private final ImageView mainTurnImage = (ImageView) findViewById(R.id.map_navi_main_turn_image);
    private final ImageView nextTurnImage = (ImageView) findViewById(R.id.map_navi_next_turn_image);
    private final TextView turnDistanceText = (TextView) findViewById(R.id.map_navi_turn_distance_text);
    private final LinearLayout laneMarkingLayout = (LinearLayout) findViewById(R.id.map_navi_lane_marking_layout);
    private final ImageView junctionViewImage = (ImageView) findViewById(R.id.map_navi_junction_view_image);
    private final ImageView prohibitOperationImage = (ImageView) findViewById(R.id.map_navi_prohibit_operation_image_view);
    private final View viaductButton = findViewById(R.id.map_navi_viaduct_button);
    private final View maskImage = findViewById(R.id.map_navi_mask_image_view);
    private final View parkingButton = findViewById(R.id.map_navi_point_nearby_parking_button);
    private final View parkingButtonBackground = findViewById(R.id.nearby_parking_button_background);
    private final View nearbyParkingGroup = findViewById(R.id.nearby_parking_group);
    /**
     * Created once in initViews and added as child 0, so it draws under the other children. Its
     * visible banner height feeds the bottom offset in updateConstraints.
     */
    private AdBannerView feedbackView = null;
    /**
     * Built lazily by ensureApproachingWaypointView on the first updateApproachingWaypoint call;
     * the container wraps the bar and is added to viewLayerLayout once.
     */
    private View approachingWaypointView = null;
    private RelativeLayout approachingWaypointContainer = null;
    private final View alternativeRouteLayout = findViewById(R.id.map_navi_alert_alternative_route_layout);
    private final View prohibitMotorLayout = findViewById(R.id.prohibit_motor_layout_root);
    TrafficRouteBarView trafficRouteBar = (TrafficRouteBarView) findViewById(R.id.map_navi_traffic_route_bar_view);
    /**
     * Both are created in initViews; loadAdvertising fills the web view, and showAdvertisingPopup
     * and dismissAdvertising drive the popup.
     */
    private PopupWindow advertisingPopup = null;
    private WebView advertisingWebView = null;
    private final HeadingToTruckForbiddenOnRouteView headingOnRouteView = (HeadingToTruckForbiddenOnRouteView) findViewById(R.id.heading_to_truck_forbidden_on_route);
    private final HeadingToTruckForbiddenView headingView = (HeadingToTruckForbiddenView) findViewById(R.id.heading_to_truck_forbidden);
    private final DriveOnTruckForbiddenView driveOnTruckView = (DriveOnTruckForbiddenView) findViewById(R.id.drive_on_truck_forbidden);
    /**
     * One output struct is reused by GetNextNHighwayInfo in updateHighwayInfo and by
     * GetHighwayInfo in updateRoadName. Each call overwrites what the other wrote, so read it
     * right after the call that filled it.
     */
    private Polnav6.sdkHighwayInfo_S highwayInfo = new Polnav6.sdkHighwayInfo_S();
    // 捷徑列展開後 5 秒自動收起
    private final CountDownTimer shortcutCollapseTimer = new CountDownTimer(timeoutMillis, timeoutMillis) {
        @Override
        public void onFinish() {
            // Collapses the rail without refreshing the map view's last activity time, so an
            // automatic collapse does not count as user activity.
            setShortcutsExpanded(false, false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };
    // 替代路線提示顯示 10 秒
    private final CountDownTimer alternativeRouteTimer = new CountDownTimer(timeoutMillis * 2, 1000) {
        @Override
        public void onFinish() {
            // Running out of time is handled like the cancel button: the alternative is declined
            // with no activity passed, then the banner hides.
            MultiRouteManager.getInstance().handleAlternativeRoute(null, false);
            alternativeRouteLayout.setVisibility(View.GONE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };
    /**
     * Snapshot of the last lane panel rendered, or null before the first render;
     * updateLaneMarkings compares against it to avoid rebuilding the lane images every frame.
     */
    private LaneMarkingsPanel laneMarkingState = null;
    /**
     * Radius and result cap passed to ParkingLotManager.searchPois by the nearby-parking button.
     */
    private final int searchRadius = 500;
    private final int nearbySearchRadius = 500;

    private final int nearbyMaxResults = 10;
    private final boolean disabledFlag = false;
    /**
     * Reused across calls; updateConstraints re-clones it from the live layout before each edit,
     * so edits never build on a stale copy.
     */
    private final ConstraintSet constraintSet = new ConstraintSet();

    private int lastBottomOffset = -1; // 初始為不可能值

    /**
     * These are the values stored into lastNaviState, while the early-return check in
     * updateConstraints compares against literal 1 and 0, so they must keep those values.
     */
    private final int visibleValue = 1;
    private final int hiddenValue = 0;
    /**
     * With -1 here, and lastNaviState later holding only 0 or 1, the first updateConstraints call
     * cannot take the early return and always applies a full constraint set.
     */
    private int lastHeadingState = -1;
    private int lastNaviState = -1;

    /**
     * Attached to currentRoadText, so tapping the road name switches between road-name and
     * city-name display.
     */
    private final View.OnClickListener roadNameListener = this::onMapModeClick;

    /**
     * Runs for every touch event of the gesture, not only ACTION_UP. The page-opening flag is what
     * stops DOWN, MOVE and UP from each launching the list page.
     */
    public final View.OnTouchListener findTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // While the map is locked the touch is not consumed here, which leaves it to the
            // view's own touch handling.
            if (mainController.getCommonConfigures().isMapLocked()) {
                return false;
            }
            // The flag is set here and is not cleared in this listener, so the page must be closed
            // or the flag reset elsewhere before another launch can happen.
            if (!MobileApplication.getInstance().isPageOpening()) {
                MobileApplication.getInstance().setPageOpening(true);
                ActivityLauncher launcher = ActivityLauncher.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("TopActionBarId", R.string.home_where_you_go_n);
                bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.whereToGoContextName);
                launcher.startActivityForTask(activity, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
            }
            return true;
        }
    };

    /**
     * Follows the same page-opening guard as the find listener and opens the shopping cart screen
     * rooted at the Root/Purchase element pair.
     */
    public final View.OnTouchListener shoppingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (!MobileApplication.getInstance().isPageOpening()) {
                MobileApplication.getInstance().setPageOpening(true);
                ActivityLauncher launcher = ActivityLauncher.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("TopActionBarId", R.string.purchase_menu);
                bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.purchaseContextName);
                bundle.putString("element_group_name", "Root");
                bundle.putString("element_pair_name", "Purchase");
                launcher.startActivityForTask(activity, bundle, ActivityLauncher.SHOPPING_CART_CLASS_NAME);
            }
            return true;
        }
    };

    /**
     * Opens the route function screen with a raw flag value passed straight to ActivityLauncher,
     * behind the same page-opening guard.
     */
    public final View.OnTouchListener routeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (!MobileApplication.getInstance().isPageOpening()) {
                MobileApplication.getInstance().setPageOpening(true);
                activityLauncher.startActivityWithFlags(activity, ActivityLauncher.ROUTE_FUNCTION_CLASS_NAME, 16777216);
            }
            return true;
        }
    };

    private final View.OnClickListener configClickListener = this::onConfigClick;

    /**
     * Attached to the setting button. When the device is online and an auth token is stored, a
     * progress dialog covers a server token refresh and the configuration page opens from the
     * callback. Otherwise the page opens at once.
     */
    private final View.OnTouchListener settingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (!MobileApplication.getInstance().isPageOpening()) {
                MobileApplication.getInstance().setPageOpening(true);
                CloudMemberManager memberManager = CloudMemberManager.getInstance();
                if (ConnectionUtils.isNetworkConnected(activity) && !memberManager.getAuthToken().equals("")) {
                    Dialog dialog = DialogHelper.createProgressDialog(activity, R.string.member_please_wait);
                    DialogHelper.showDialog(activity, dialog);
                    memberManager.fetchServerTokenWith((jsonObject) -> {
                        int status = jsonObject.optInt("status");
                        // A status of 3 in the token response logs the member out before the page
                        // opens; any other status keeps the session.
                        if (status == 3) {
                            memberManager.logout();
                        }
                        DialogHelper.dismissDialog(activity, dialog);
                        showConfigurationPage();
                    });
                    // In the online path the page is opened later by the callback, so nothing is
                    // launched synchronously here.
                    return false;
                }
                showConfigurationPage();
            }
            return true;
        }
    };

    /**
     * Method references are captured once as fields, so the same listener objects are attached in
     * bindClickListeners and initViews.
     */
    private final View.OnClickListener zoomInListener = this::onZoomInClick;
    private final View.OnClickListener zoomOutListener = this::onZoomOutClick;
    private final View.OnClickListener tripListListener = this::onTripListClick;
    private final View.OnClickListener alternativeRouteListener = this::onAlternativeRouteClick;
    private final View.OnClickListener alternativeCancelListener = this::onAlternativeCancelClick;
    private final View.OnClickListener nearbyParkingListener = this::onNearbyParkingClick;
    private final View.OnClickListener viaductListener = this::onViaductClick;
    private final View.OnClickListener dismissAdListener = this::onDismissAdClick;
    private final View.OnTouchListener advertisingTouchListener = this::onAdvertisingTouch;

    /**
     * Starts true, so a first frame without a limit counts as a change and re-anchors
     * limitSpeedText, while a first frame with a limit leaves the XML constraints untouched.
     */
    private boolean speedLimitVisible = true;
    /**
     * Flipped by the debug button through toggleDebugMode.
     */
    boolean debugMode = false;

    public int getTripInfoHeight() {
        return tripInfoHeight;
    }

    /**
     * The order matters: initViews assigns the simulate buttons that bindClickListeners then
     * wires, and resetConstraints snapshots the layout after the views exist. The quick menu and
     * the shopping and route buttons are set up last.
     */
    public NaviViewLayer(Activity activity, int layerIndex, boolean useLargeLayout) {
        super(activity, layerIndex);

        this.useLargeLayout = useLargeLayout;

        mainController.getDbFinder().ResetTopPriorityPOI();

        initViews();
        //bind click listeners
        bindClickListeners();
        //init constraints
        resetConstraints();
        // Filled here once so the shortcut slots show correct icons before the first draw; later
        // changes come through refreshShortcuts and the shortcut actions.
        updateQuickMenu();
        setupShoppingButton();
        setupRouteButton();

        // 获取 trip_info_layout 的高度
        tripInfoHeight = getResources().getDimensionPixelSize(R.dimen.trip_info_layout_height);
    }

    /**
     * Only the superclass setup and the field initializers run; initViews, listener binding and
     * the constraint snapshot are skipped, so advertisingPopup, the feedback view and the
     * approaching-waypoint bar remain null.
     */
    public NaviViewLayer(Context context) {
        super(context);
    }

    /**
     * Config mode 0 gets the simple-configuration title and any other mode the advanced one; the
     * rest of the bundle opens the Root/Configuration element pair with the quick action bar
     * allowed.
     */
    private void showConfigurationPage() {
        ActivityLauncher launcher = ActivityLauncher.getInstance();
        Bundle bundle = new Bundle();
        if (mainController.getConfigMode() == 0) {
            bundle.putInt("TopActionBarId", R.string.configuration_simple);
        } else {
            bundle.putInt("TopActionBarId", R.string.configuration_advanced);
        }
        bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.configurationContextName);
        bundle.putString("element_group_name", "Root");
        bundle.putString("element_pair_name", "Configuration");
        bundle.putBoolean("not_display_quick_actionbar", false);

        launcher.startActivityForTask(activity, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
    }

    // ---------------------------------------------------
    // Junction View
    // ---------------------------------------------------
    private Polnav6.fiImagePointer lastJunctionImage = null;

    /**
     * When the planner says a junction view is due, it asks for an image sized to the target,
     * wraps it in a rounded drawable and moves the map car to leave room for it. It hides the view
     * when none is due or no image comes back.
     */
    private void updateJunctionView() {
        // While the layer is suspended the view keeps whatever state it had; nothing is hidden or
        // fetched.
        if (mainController.getCommonConfigures().isLayerSuspended()) {
            return;
        }
        // 沒有轉彎
        if (!mainController.getRoutePlanner().IsTimeToShowJunctionView()) {
            if (junctionViewImage.isShown()) junctionViewImage.setVisibility(View.GONE);
            return;
        }

        Point size = new Point();

        // In the large layout the image spans the screen width at 60% of it in height; in the
        // small layout it is 2 px smaller than the measured view on each axis, e.g. 402×302 gives
        // a 400×300 request.
        if (useLargeLayout) {
            size.x = screenWidth;
            size.y = (int) (size.x * heightRatio);
        } else {
            size.x = junctionViewImage.getMeasuredWidth() - 2;
            size.y = junctionViewImage.getMeasuredHeight() - 2;
        }

        Polnav6.fiImagePointer img = mainController.getRoutePlanner().GetJunctionViewImage(size.x, size.y);
        if (img != null) {
            if (!junctionViewImage.isShown()) {
                junctionViewImage.setVisibility(View.VISIBLE);
            }

            // This compares the wrapper by reference, not the image contents, so the bitmap
            // conversion and the car repositioning run only when GetJunctionViewImage hands back a
            // different object.
            if (img != lastJunctionImage) {
                lastJunctionImage = img;

                Bitmap iBmp = mainController.toBitmap(img);
                Bitmap views = junctionViewImage.getDrawingCache();
                if (views != null) {
                    views.recycle();
                }

                RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getResources(), iBmp);
                // The radius is in pixels, so the rounding looks smaller on denser screens.
                roundDrawable.setCornerRadius(45f);
                junctionViewImage.setImageDrawable(roundDrawable);
                float carWidthRate;
                // Modify the map position when show junction view
                if (useLargeLayout) {
                    // Turns the sky on so the map above the car has room under the full-width
                    // junction view.
                    mainController.getMapViewPanel().SetSkyEnable(true);
                    int carY = size.y;
                    if (turnInfoLayout.isShown())
                        carY += turnInfoLayout.getMeasuredHeight();

                    // Worked example: screenHeight 1920, junction image 648 px and turn info 300
                    // px give carY 948 and a rate of (1920 − 948) / 1920 ≈ 0.506, pushing the car
                    // into the lower half.
                    carWidthRate = (float) (this.screenHeight - carY) / this.screenHeight;
                } else {
                    // The small layout keeps the sky off and the full rate 1.0, so the junction
                    // image overlays the map without moving the car.
                    mainController.getMapViewPanel().SetSkyEnable(false);
                    carWidthRate = 1.0f;
                }
                updateMapCarPosition(carWidthRate);
            }
        } else {
            if (junctionViewImage.isShown()) {
                junctionViewImage.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Works out how many waypoints are already visible, makes the next one visible, pushes the
     * updated list into ItineraryManager and the route planner, restarts the route and marks every
     * destination up to the new one as visited.
     */
    private void onArriveWaypointClick(android.view.View view) {
        var newItineraries = new ArrayList<RouteItem>();
        // The count of visible items is used as an index, so this assumes the visible items form a
        // leading run of the list. Example: three items with only the first visible gives 1, so
        // item 1 becomes visible and indices 0 and 1 are marked visited.
        var visitedWaypoints = 0;
        for(var childItinerary : ItineraryManager.getInstance().getWorkingItinerary().getItems()) {
            if (childItinerary.getVisible()) {
                visitedWaypoints++;
            }
            newItineraries.add(childItinerary);
        }

        // With every item already visible there is no next waypoint and nothing changes.
        if(visitedWaypoints < newItineraries.size()) {
            newItineraries.get(visitedWaypoints).setVisible(Boolean.TRUE);
            ItineraryManager.getInstance().replaceItineraryDestinations(newItineraries);
            ItineraryManager.getInstance().syncRoutePlanner(newItineraries);
            // The replace, sync and restart calls run before the destination is set and before
            // destinations are marked visited, so the marks apply to the restarted route.
            ItineraryManager.getInstance().restartRoute();
            activity.setDestinationByThreadHandler();

            for (int i = 0; i <= visitedWaypoints; i++) {
                ItineraryManager.getInstance().markDestinationVisited(i);
            }
        }
    }

    /**
     * Needs no layer state, so it is static and bound with a static method reference; it only
     * stops the pending transfer prompt.
     */
    private static void onCloseWaypointClick(android.view.View view) {
        ItineraryTransferManager.getInstance().suppressTransfer();
    }

    private void onDebugClick(android.view.View view) {
        toggleDebugMode();
    }

    /**
     * Looks for the first upcoming turn of type 7 or 8, uses its centre as the search point, and
     * opens the map in nearby-parking mode if any parking result is found there; otherwise a toast
     * says there is none.
     */
    private void onNearbyParkingClick(android.view.View view) {
        var turnCount = mainController.getRoutePlanner().GetTurnInfoCount();
        // If no turn matches, both coordinates stay 0 and the search and map launch use 0, 0.
        var longitude = 0;
        var latitude = 0;
        for (int i = 0; i < turnCount; i++) {
            var turnId = mainController.getRoutePlanner().GetNextTurn(i);
            var turnType = mainController.getRoutePlanner().GetTurnType(turnId);
            if (turnType == 7 || turnType == 8) {
                // The turn centre comes back through the shared scratch pointers, so it is read
                // right away before another call can overwrite them.
                mainController.getRoutePlanner().GetTurnCenter(turnId, scratchX, scratchY);
                longitude = scratchX.get();
                latitude = scratchY.get();
                break;
            }
        }
        // The same parking category value is used by the showParking shortcut.
        int parkingType = mainController.getLastHexDigit(21);
        var nearbyList = ParkingLotManager.getInstance().searchPois(1,
                parkingType,
                longitude, latitude, searchRadius, nearbyMaxResults);

        // Both null and empty search results lead to the no-parking toast.
        if (nearbyList != null && nearbyList.size() > 0) {
            ParkingLotManager.getInstance().requestLotsAtLocation(activity, longitude, latitude);
            ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
            Bundle b = new Bundle();
            b.putBoolean("map_nearby_parking_mode", true);
            // The bundle keys, including the spelling of point_longtitude, must match what the map
            // activity reads.
            b.putInt("point_longtitude", longitude);
            b.putInt("point_latitude", latitude);
            activityLauncher.startPolnavMapActivity(activity, b);
        } else {
            settings.showResToastWithDuration(activity, R.string.nearby_parking_no_parking_toast, Toast.LENGTH_SHORT);
        }
    }

    /**
     * When FeatureGate is active the switch is refused with a localized toast; otherwise the
     * planner toggles between the high and low road, the button refreshes, and the road link info
     * is logged.
     */
    private void onViaductClick(android.view.View view) {
        if (FeatureGate.getInstance().isActive()) {
            ToastManager.getInstance().showTextToast(activity, ResourceHelper.getInstance().getLocalizedString("not_support_in_simulation"), Toast.LENGTH_SHORT);
            return;
        }


        mainController.getRoutePlanner().DoHLSwitch();

        // Refreshes the button now instead of waiting for the next draw; it still does nothing if
        // GetHLRoadState reports the cached value.
        updateViaductState();

        try {
            // A JSON failure only prints a stack trace; the toggle has already happened either
            // way.
            LoggerManager.getInstance().logStatus("ToggleViaduct", RoadLinkInfo.create().toJson().toString());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    private void onDismissAdClick(android.view.View view) {
        dismissAdvertising();
    }

    /**
     * Consumes every touch on the advertising web view by returning true, so the WebView does not
     * run its own touch handling. Only ACTION_UP acts: it passes the click to the activity when
     * online, otherwise it shows a no-internet toast.
     */
    private boolean onAdvertisingTouch(android.view.View view, android.view.MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (ConnectionUtils.isNetworkConnected(activity)) {
                activity.handleAdvertisementClick();
            } else {
                ToastManager.getInstance().showResToastWithDuration(activity, R.string.no_internet, Toast.LENGTH_SHORT);
            }
        }

        return true;
    }

    /**
     * Tapping the road name switches the display mode that updateRoadName reads on the next draw.
     */
    private void onMapModeClick(android.view.View view) {
        if (FeatureGate.getInstance().isActive()) {
            MultiRouteManager.getInstance().playNmeaCommand("20260723");
        }

        // 在路名 (1) 與城市名 (2) 之間切換
        if (mainController.getCommonConfigures().getRoadNameMode() == 1) {
            mainController.getCommonConfigures().setRoadNameMode(2);
        } else {
            mainController.getCommonConfigures().setRoadNameMode(1);
        }
    }

    /**
     * Same steps as the callback inside settingTouchListener: status 3 logs out, the progress
     * dialog is dismissed, then the configuration page opens whatever the status.
     */
    private void onConfigLoginResult(CloudMemberManager cloudMemberManager, Dialog showDialog, JSONObject jsonObject) {
        int status = jsonObject.optInt("status");
        if (status == 3) {
            cloudMemberManager.logout();
        }

        DialogHelper.dismissDialog(activity, showDialog);

        showConfigurationPage();
    }

    /**
     * Shows a progress dialog and refreshes the server token only when online with a stored auth
     * token; the result continues in onConfigLoginResult. Otherwise the configuration page opens
     * directly.
     */
    private void onConfigClick(android.view.View view) {
        CloudMemberManager memberManager = CloudMemberManager.getInstance();
        if (ConnectionUtils.isNetworkConnected(activity) && !memberManager.getAuthToken().equals("")) {
            Dialog dialog = DialogHelper.createProgressDialog(activity, R.string.member_please_wait);

            DialogHelper.showDialog(activity, dialog);

            memberManager.fetchServerTokenWith((jsonObject) -> onConfigLoginResult(memberManager, dialog, jsonObject));
        } else {
            showConfigurationPage();
        }
    }

    /**
     * Puts the zoom cursor on the current map centre, so the zoom keeps that point fixed.
     * GetCenterXY fills the scratch pointers with world coordinates and World2Dev turns them into
     * device coordinates in carX/carY, and both pairs go to SetCursorXY.
     */
    private void onZoomInClick(android.view.View view) {
        mainController.getMapViewPanel().GetCenterXY(scratchX, scratchY);

        mainController.getMapViewPanel().World2Dev(scratchX.get(), scratchY.get(), carX, carY);

        mainController.getMapViewPanel().SetCursorXY(scratchX.get(), scratchY.get(), carX.get(), carY.get());

        mainController.getMapViewPanel().ZoomIn();

        // Redraws at once so the new scale text and zoom button alpha are computed from the new
        // zoom level.
        mainController.redraw();

        updateScaleText();

        // Both timestamps are refreshed so idle timers count from this zoom; the engine is told a
        // manual zoom is in progress.
        activity.getMapView().lastActivityTime = System.currentTimeMillis();
        mainController.getCommonConfigures().setLastZoomTime(System.currentTimeMillis());

        mainController.getNaviEngine().SetDuringManualZoom(true);
    }

    /**
     * Mirror of onZoomInClick with ZoomOut; the cursor set-up must stay before the zoom call for
     * the centre to stay fixed.
     */
    private void onZoomOutClick(android.view.View view) {
        mainController.getMapViewPanel().GetCenterXY(scratchX, scratchY);
        mainController.getMapViewPanel().World2Dev(scratchX.get(), scratchY.get(), carX, carY);
        mainController.getMapViewPanel().SetCursorXY(scratchX.get(), scratchY.get(), carX.get(), carY.get());
        mainController.getMapViewPanel().ZoomOut();
        mainController.redraw();
        updateScaleText();

        activity.getMapView().lastActivityTime = System.currentTimeMillis();
        mainController.getCommonConfigures().setLastZoomTime(System.currentTimeMillis());

        mainController.getNaviEngine().SetDuringManualZoom(true);
    }

    /**
     * Opens the turn list screen with the direction-with-event list context; it is bound to the
     * turn info panel.
     */
    private void onTripListClick(android.view.View view) {
        ActivityLauncher launcher = ActivityLauncher.getInstance();
        Bundle data = new Bundle();
        data.putInt("TopActionBarId", R.string.trip_list);

        data.putString("list_item_adapter_context_name", ListItemAdapterContext.directionWithEventContextName);

        launcher.startActivityForTask(activity, data, ActivityLauncher.TURN_LIST_CLASS_NAME);
    }

    /**
     * Accepts the alternative route only if MultiRouteManager still has one, then hides the banner
     * either way.
     */
    private void onAlternativeRouteClick(android.view.View view) {
        if (MultiRouteManager.getInstance().hasAlternativeRoute()) {
            MultiRouteManager.getInstance().handleAlternativeRoute(activity, true);
        }

        alternativeRouteLayout.setVisibility(View.GONE);
        // Cancelling the timer stops its onFinish, which would otherwise decline the route after
        // the user already accepted it.
        alternativeRouteTimer.cancel();
    }

    /**
     * Declines the alternative, hides the banner and stops the timer, so the decline is not sent a
     * second time on timeout.
     */
    private void onAlternativeCancelClick(android.view.View view) {
        MultiRouteManager.getInstance().handleAlternativeRoute(null, false);
        alternativeRouteLayout.setVisibility(View.GONE);
        alternativeRouteTimer.cancel();
    }

    /**
     * Fades in the mask under the popup, then shows the popup centred in the window that carImage
     * belongs to. loadAdvertising calls it 200 ms after starting the page load.
     */
    private void showAdvertisingPopup() {
        Animation alphaIn = AnimationUtils.loadAnimation(activity, R.anim.alpha_in);
        setViewVisible(maskImage, true);
        maskImage.startAnimation(alphaIn);
        advertisingPopup.showAtLocation(carImage, Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the engine's speed limit next to the current speed and, when the limit appears or
     * disappears, re-anchors limitSpeedText with an animated ConstraintSet change.
     */
    private void updateSpeedLimit() {
        // 车道限速
        BoolPointer laneLimit = new BoolPointer((byte) 1);
        BoolPointer bVisible = new BoolPointer((byte) 1);
        int nSpdLimit = mainController.getNaviEngine().GetCurrentSpdLimit(laneLimit, bVisible);
        // Shown only when the limit is positive and the engine leaves bVisible false. For example,
        // 60 with bVisible false shows "60", while 0 or bVisible true hides it.
        boolean limitSpeedVisible = (nSpdLimit > 0) && !bVisible.get();

        if (limitSpeedVisible) {
            limitSpeedText.setText(String.format(Locale.US, "%d", nSpdLimit));
        }

        limitSpeedText.setVisibility(limitSpeedVisible ? View.VISIBLE : View.GONE);

        // Constraints change only when the visibility flips; dispatchDraw calls this every frame,
        // and re-applying would start a new transition each time.
        if (speedLimitVisible != limitSpeedVisible) {
            // Construct a ConstraintSet that contains the current constraints.
            final ConstraintLayout constraintLayout = (ConstraintLayout) limitSpeedText.getParent();

            // currentSpeedText is excluded so only the limit badge slides while the speed text
            // stays still.
            TransitionManager.beginDelayedTransition(constraintLayout, new androidx.transition.ChangeBounds()
                    .excludeTarget(currentSpeedText.getId(), true));

            // Apply the changes to the current constraint set.
            // 錨點：3 上、4 下、6 起始、7 結尾
            ConstraintSet set = new ConstraintSet();
            // The set is cloned from the live parent so the edit keeps every other constraint as
            // it is.
            set.clone(constraintLayout);
            // When shown, the large layout stacks the limit above the current speed (bottom to
            // top) and the small layout places it after it (start to end).
            if (limitSpeedVisible) {
                if (useLargeLayout) {
                    set.connect(limitSpeedText.getId(), 4, currentSpeedText.getId(), 3);
                } else {
                    set.connect(limitSpeedText.getId(), 6, currentSpeedText.getId(), 7);
                }
            } else {
                // When hidden, the limit is pinned edge to edge onto the current speed, so it
                // collapses behind it for the slide-out.
                if (useLargeLayout) {
                    set.connect(limitSpeedText.getId(), 4, currentSpeedText.getId(), 4, 0);
                } else {
                    set.connect(limitSpeedText.getId(), 6, currentSpeedText.getId(), 6, 0);
                }
            }
            set.applyTo(constraintLayout);

            // Recorded after applyTo, so the next frame compares against what is now on screen.
            speedLimitVisible = limitSpeedVisible;
        }
    }


    /**
     * Fills the camera badge, with a speed camera first, else a traffic enforcement camera, else
     * an open highway shoulder when not in truck mode. With none of these the badge is hidden.
     */
    private void updateSpeedCamera() {
        IntPointer distance = new IntPointer();
        IntPointer cameraType = new IntPointer();
        IntPointer speedLimit = new IntPointer();
        IntPointer limitPosStartDist = new IntPointer();
        IntPointer limitPosEndDist = new IntPointer();
        WCharPointer strSpeed = new WCharPointer(24);
        WCharPointer strUnit = new WCharPointer(24);

        // The speed is rounded up, e.g. 59.2 becomes 60, so a crawling car never reads as 0 and
        // the over-speed check below matches the displayed speed.
        double currentSpeed = Math.ceil(mainController.getNaviEngine().GetCurrentSpeed());
        mainController.getConfigManager().GetSpeedFormat(
                currentSpeed,
                strSpeed, strUnit);

        // An over-speed alert is ignored while the rounded speed is 0.
        boolean bOverSpeedAlert = mainController.getNaviEngine().IsSpeedAlert() && currentSpeed != 0;

        // Both queries write the same distance and limit-position pointers, so the later call can
        // overwrite what the earlier one wrote.
        boolean bTrafficSignalCamera = mainController.getNaviEngine().IsTrafficEnforcementCameraAhead(distance, limitPosStartDist, limitPosEndDist);
        boolean bSpeedCamera = mainController.getNaviEngine().IsSpeedCameraAhead(distance, speedLimit, limitPosStartDist, limitPosEndDist, cameraType);
        boolean bHighwayShoulder = mainController.getNaviEngine().IsHighwayShoulderOpenNow() && !mainController.getRoutePlanner().IsTruckMode();

        if (!bTrafficSignalCamera && !bSpeedCamera && !bHighwayShoulder) {
            speedCameraLayout.setVisibility(View.GONE);
        }

        //If the speed limit camera is valid, take precedence and display the limit camera information
        if (bSpeedCamera) {
            speedCameraLayout.setVisibility(View.VISIBLE);
            speedCameraLayout.setBackground(ResourceHelper.getInstance().getDrawable(R.drawable.navi_view_speed_camera_background));
            int markImageId = R.drawable.naviview_speed_limit_camera_mark;
            // Types 1 and 2 switch to other mark drawables and 0 keeps the default. Type 3 hides
            // the badge; the rest of this branch still updates its children, but nothing below
            // makes it visible again this frame.
            switch (cameraType.get()) {
                case 0 -> {
                }
                case 1 -> markImageId = R.drawable.naviview_speed_limit_camera_portable_mark;
                case 2 -> markImageId = R.drawable.naviview_speed_limit_camera_interval_mark;
                case 3 -> speedCameraLayout.setVisibility(View.GONE);
            }
            // formatDistance must return a value and a unit separated by a space, e.g. "300 m"
            // splits into "300" and "m". Without a space, index 1 does not exist and an
            // ArrayIndexOutOfBoundsException is thrown.
            String[] distanceStr = mainController.formatDistance(distance.get()).split(" ");

            TextView camera_text = (TextView) findViewById(R.id.map_navi_limit_speed_camera_text);
            camera_text.setVisibility(View.VISIBLE);
            camera_text.setText(distanceStr[0]);
            // 單位以一半字級顯示
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // The builder joins value and unit without the space, e.g. "300m", and the span from 3
            // to 4 covers only the unit.
            builder.append(distanceStr[0]);
            int start = distanceStr[0].length();
            int end = distanceStr[0].length() + distanceStr[1].length();
            builder.append(distanceStr[1]);
            RelativeSizeSpan whiteSpan = new RelativeSizeSpan(0.5f);
            builder.setSpan(whiteSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            camera_text.setText(builder);

            // Over speed, the distance turns white against the blinking background; otherwise it
            // uses the camera yellow.
            if (bOverSpeedAlert) {
                camera_text.setTextColor(Color.WHITE);
            } else {
                camera_text.setTextColor(ContextCompat.getColor(getContext(), R.color.speed_camera_yellow));
            }

            ImageView limitSpeedCameraImage = (ImageView) findViewById(R.id.map_navi_limit_speed_camera_image);

            Drawable foreground = getContext().getDrawable(R.drawable.speed_cam_foreground);
            // The overlay foreground is fully opaque for speed cameras, while the traffic-camera
            // branch sets alpha 0, so one image view serves both.
            foreground.setAlpha(255);
            limitSpeedCameraImage.setForeground(foreground);
            limitSpeedCameraImage.setVisibility(View.VISIBLE);
            limitSpeedCameraImage.setImageResource(markImageId);

            if (bOverSpeedAlert) {
                speedCameraLayout.setActivated(true);
                long currentTime = System.currentTimeMillis();
                // Blinks from the wall clock: milliseconds past the second above 500 pick level 0,
                // otherwise level 1, e.g. .700 gives 0 and .300 gives 1. It only alternates as
                // often as the layer redraws.
                if (currentTime % 1000 > 500) {
                    speedCameraLayout.getBackground().setLevel(0);
                } else {
                    speedCameraLayout.getBackground().setLevel(1);
                }
            } else {
                speedCameraLayout.setActivated(false);
                // Without an alert, the level follows day (0) or night (1) mode of the background
                // drawable.
                boolean isDayMode = mainController.getConfigManager().IsDayMode();
                speedCameraLayout.getBackground().setLevel(isDayMode ? 0 : 1);
            }

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) speedCameraLayout.getLayoutParams();
            // Camera badges use a 3:4 box, while the shoulder sign below uses 3:5, so the ratio
            // must be reset in every branch.
            layoutParams.dimensionRatio = "H,3:4";
            speedCameraLayout.setLayoutParams(layoutParams);
        } else if (bTrafficSignalCamera) { // If there are no valid speed limit cameras, check if there are any traffic light cameras
            speedCameraLayout.setVisibility(View.VISIBLE);
            speedCameraLayout.setBackground(ResourceHelper.getInstance().getDrawable(R.drawable.navi_view_speed_camera_background_yellow));
            String[] distanceStr = mainController.formatDistance(distance.get()).split(" ");

            TextView camera_text = (TextView) findViewById(R.id.map_navi_limit_speed_camera_text);
            camera_text.setVisibility(View.VISIBLE);
            camera_text.setText(distanceStr[0]);
            // 單位以一半字級顯示
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(distanceStr[0]);
            int start = distanceStr[0].length();
            int end = distanceStr[0].length() + distanceStr[1].length();
            builder.append(distanceStr[1]);
            RelativeSizeSpan whiteSpan = new RelativeSizeSpan(0.5f);
            builder.setSpan(whiteSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            camera_text.setText(builder);
            camera_text.setTextColor(Color.BLACK);

            ImageView limitSpeedCameraImage = (ImageView) findViewById(R.id.map_navi_limit_speed_camera_image);
            Drawable foreground = getContext().getDrawable(R.drawable.speed_cam_foreground);
            foreground.setAlpha(0);
            limitSpeedCameraImage.setForeground(foreground);
            limitSpeedCameraImage.setVisibility(View.VISIBLE);
            limitSpeedCameraImage.setImageResource(R.drawable.naviview_traffic_enforcement_camera_mark);

            speedCameraLayout.setActivated(false);

            boolean isDayMode = mainController.getConfigManager().IsDayMode();
            speedCameraLayout.getBackground().setLevel(isDayMode ? 0 : 1);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) speedCameraLayout.getLayoutParams();
            layoutParams.dimensionRatio = "H,3:4";
            speedCameraLayout.setLayoutParams(layoutParams);
        } else if (bHighwayShoulder) {

            int markImageId = R.drawable.highway_shoulder_open_en;

            String currentLanguage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? LocaleList.getDefault().get(0).getLanguage()
                    : "zh";

            if (currentLanguage.equals("zh")) {
                markImageId = R.drawable.highway_shoulder_open_zh;
            }

            speedCameraLayout.setVisibility(View.VISIBLE);
            speedCameraLayout.setBackground(ResourceHelper.getInstance().getDrawable(markImageId));
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) speedCameraLayout.getLayoutParams();
            layoutParams.dimensionRatio = "H,3:5";
            speedCameraLayout.setLayoutParams(layoutParams);

            TextView camera_text = findViewById(R.id.map_navi_limit_speed_camera_text);
            // INVISIBLE rather than GONE keeps the text and mark taking their space, so the 3:5
            // layout stays stable while the sign image sits in the background.
            camera_text.setVisibility(View.INVISIBLE);

            ImageView limitSpeedCameraImage = findViewById(R.id.map_navi_limit_speed_camera_image);
            limitSpeedCameraImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a horizontal bar with a label filling the leftover width and two 60 dp buttons whose
     * clicks only show toasts; the returned view is not attached here.
     */
    private View createNextWaypointView(Context context) {
        // 創建水平 LinearLayout
        LinearLayout horizontalLayout = new LinearLayout(context);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setGravity(Gravity.CENTER_VERTICAL);
        horizontalLayout.setClickable(true);
        // 設置背景漸變
        int[] colors = {Color.parseColor("#434343"), Color.BLACK};
        GradientDrawable layoutDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        horizontalLayout.setBackground(layoutDrawable);

        // 設置內邊距
        int padding = dpToPx(context, 16);
        horizontalLayout.setPadding(padding, padding, padding, padding);


        // 創建 TextView
        TextView textView = new TextView(context);
        textView.setText("前往下一中途點");
        textView.setTextColor(Color.WHITE);
        // The label text scales between 12 and 36 sp in 1 sp steps to fit the height the weighted
        // parameters give it.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 12, 36, 1, TypedValue.COMPLEX_UNIT_SP);
        // 使用 LinearLayout.LayoutParams 設置 TextView 的權重
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, // width = 0，以便依據權重分配寬度
                LinearLayout.LayoutParams.FILL_PARENT, // height = MATCH_PARENT
                1.0f // weight = 1，佔滿剩餘寬度
        );

        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(textParams);
        // 確定按鈕
        int[] successColors = {Color.parseColor("#00FF00"), Color.parseColor("#32CD32")};
        GradientDrawable successThemeDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, successColors);
        successThemeDrawable.setCornerRadius(dpToPx(getContext(), 6));
        successThemeDrawable.setStroke(dpToPx(getContext(), 1), Color.WHITE);
        // 危險色
        int[] cancelColors = {Color.parseColor("#F01E2C"), Color.parseColor("#D1001F")};
        GradientDrawable dangerThemeDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cancelColors);
        dangerThemeDrawable.setCornerRadius(dpToPx(getContext(), 6));
        dangerThemeDrawable.setStroke(dpToPx(getContext(), 1), Color.WHITE);


        // This replaces the 16 dp padding set above, leaving 12 dp on the left and right and none
        // on the top and bottom.
        horizontalLayout.setPadding(dpToPx(getContext(), 12), 0, dpToPx(getContext(), 12), 0);
        LinearLayout.LayoutParams terParams = new LinearLayout.LayoutParams(dpToPx(getContext(), 60), ViewGroup.LayoutParams.MATCH_PARENT);
        terParams.setMargins(dpToPx(getContext(), 20), dpToPx(getContext(), 10), 0, dpToPx(getContext(), 10)); // Left Top Right Bottom
        Button btnA = new Button(context);
        btnA.setText("確定");
        btnA.setTextColor(Color.WHITE);
        btnA.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        btnA.setBackground(createButtonBackground("#00FF00", "#32CD32"));
        btnA.setLayoutParams(terParams);
        btnA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(), "點擊了按鈕 A", Toast.LENGTH_SHORT).show();
            }
        });
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnA, 10, 24, 1, TypedValue.COMPLEX_UNIT_SP);

        LinearLayout.LayoutParams quadParams = new LinearLayout.LayoutParams(dpToPx(getContext(), 60), ViewGroup.LayoutParams.MATCH_PARENT);
        quadParams.setMargins(dpToPx(getContext(), 20), dpToPx(getContext(), 10), 0, dpToPx(getContext(), 10)); // Left Top Right Bottom
        Button btnB = new Button(context);
        btnB.setText("取消");
        btnB.setTextColor(Color.WHITE);
        btnB.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        btnB.setBackground(createButtonBackground("#00FF00", "#32CD32"));
        btnB.setLayoutParams(quadParams);
        btnB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(), "點擊了按鈕 B", Toast.LENGTH_SHORT).show();
            }
        });
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnB, 10, 24, 1, TypedValue.COMPLEX_UNIT_SP);

        // 添加到 LinearLayout
        horizontalLayout.addView(textView);
        horizontalLayout.addView(btnA);
        horizontalLayout.addView(btnB);

        return horizontalLayout;
    }

    /**
     * Reads the name of the next turn (index 0), adds a localized "towards" prefix when the
     * planner sets that flag, then lets resolveTurnName swap in waypoint, destination or
     * home/office names.
     */
    private void updateNextTurnName() {
        WCharPointer pstrStreetName = new WCharPointer(128);
        WCharPointer pstrContinuedStreetName = new WCharPointer(128);
        BoolPointer continuedStreetTowards = new BoolPointer((byte) 1);

        // The outputs are cleared first, so a field GetTurnName leaves unwritten reads as empty
        // instead of uninitialized buffer contents.
        pstrStreetName.putString("");
        pstrContinuedStreetName.putString("");
        continuedStreetTowards.put(false);

        Polnav6.sdkTurnInfoId turnId = mainController.getNaviEngine().GetRoutePlanner().GetNextTurn(0);
        mainController.getNaviEngine().GetRoutePlanner().GetTurnName(turnId, pstrStreetName, pstrContinuedStreetName, continuedStreetTowards);
        String targetName = continuedStreetTowards.get() ? String.format("%s %s", getContext().getString(R.string.towards), mainController.adjustRoadName(pstrStreetName)) : mainController.adjustRoadName(pstrStreetName);

        String street = resolveTurnName(targetName, turnId);
        nextStreetText.setText(street);
    }

    /**
     * Builds the approaching-waypoint bar: an arrive button and a close button at a 2:1 weight
     * split on a background with rounded top corners. The buttons are wired to
     * onArriveWaypointClick and onCloseWaypointClick.
     */
    private View createArrivedWaypointView(Context context) {
        // 創建水平 LinearLayout

        LinearLayout horizontalLayout = new LinearLayout(getContext());
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setGravity(Gravity.CENTER_VERTICAL);
        horizontalLayout.setClickable(true);
        horizontalLayout.setFocusable(true);

        int[] colors = {Color.parseColor("#434343"), Color.BLACK};
        GradientDrawable layoutDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        // 設置上方圓角背景
        horizontalLayout.setBackground(createRoundedBackground(16));

        // 設置內邊距
        horizontalLayout.setPadding(0, 0, 0, 0);


        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, // width = 0，以便依據權重分配寬度
                LinearLayout.LayoutParams.FILL_PARENT, // height = MATCH_PARENT
                2.0f // weight = 2，佔滿 2/3 剩餘寬度
        );
        // The arrive button carries these text parameters, so it takes two thirds of the width
        // left after margins, e.g. 300 px leftover gives 200 px to it and 100 px to close.
        textParams.setMargins(dpToPx(getContext(), 10), dpToPx(getContext(), 10), dpToPx(getContext(), 20), dpToPx(getContext(), 10)); // Left Top Right Bottom

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                0, // width = 0，以便依據權重分配寬度
                LinearLayout.LayoutParams.FILL_PARENT, // height = MATCH_PARENT
                1.0f // weight = 1，佔滿 1/3 剩餘寬度
        );
        btnParams.setMargins(0, dpToPx(getContext(), 10), dpToPx(getContext(), 10), dpToPx(getContext(), 10)); // Left Top Right Bottom

        int[] successColors = {Color.parseColor("#00a600"), Color.parseColor("#007200")};
        GradientDrawable successThemeDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, successColors);
        successThemeDrawable.setCornerRadius(dpToPx(getContext(), 6));
        successThemeDrawable.setStroke(dpToPx(getContext(), 1), Color.WHITE);

        Button btnA = new Button(getContext());
        btnA.setText("抵達中途點");
        btnA.setTextColor(Color.WHITE);
        btnA.setPadding(0, 0, 0, 0);
        // The state-list background darkens the same gradient to 75% when pressed or focused.
        btnA.setBackground(createButtonBackground("#00a600", "#007200"));

        btnA.setLayoutParams(textParams);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnA, 10, 24, 1, TypedValue.COMPLEX_UNIT_SP);

        // 危險色
        int[] cancelColors = {Color.parseColor("#F01E2C"), Color.parseColor("#AA0000")};
        GradientDrawable dangerThemeDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cancelColors);
        dangerThemeDrawable.setCornerRadius(dpToPx(getContext(), 6));
        dangerThemeDrawable.setStroke(dpToPx(getContext(), 1), Color.WHITE);


        Button btnB = new Button(getContext());
        btnB.setText("關閉");
        btnB.setTextColor(Color.WHITE);
        btnB.setPadding(0, 0, 0, 0);
        btnB.setBackground(createButtonBackground("#F01E2C", "#AA0000"));
        btnB.setLayoutParams(btnParams);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnB, 10, 24, 1, TypedValue.COMPLEX_UNIT_SP);

        // The arrive action needs layer state and uses a bound reference; close only touches
        // ItineraryTransferManager and uses the static one.
        btnA.setOnClickListener(this::onArriveWaypointClick);
        btnB.setOnClickListener(NaviViewLayer::onCloseWaypointClick);

        // 添加到 LinearLayout
        horizontalLayout.addView(btnA);
        horizontalLayout.addView(btnB);

        return horizontalLayout;
    }

    /**
     * 繪製帶有文字的圖片轉彎指示符號。
     *
     * @param drawable   要繪製的圖片
     * @param distNumber 要在圖片中央繪製的文字
     * @return 繪製後的圖片
     */
    private Drawable drawTurnSymbolText(Drawable drawable, String distNumber) {
        // 取得圖片的寬度和高度
        int width = drawable.getIntrinsicWidth();
        // The drawable must report a positive intrinsic size; Bitmap.createBitmap throws
        // IllegalArgumentException for 0 or -1, as returned by drawables without a fixed size.
        int height = drawable.getIntrinsicHeight();
        // 創建一個新的 Bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        // 創建一個新的 ShapeDrawable
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        // 設定形狀、顏色、字體等屬性...
        shapeDrawable.setShape(new RectShape());
        shapeDrawable.getPaint().setColor(Color.WHITE);
        shapeDrawable.getPaint().setFakeBoldText(true);
        // The number is 40% of the image height, e.g. 200 px high gives 80 px text.
        shapeDrawable.getPaint().setTextSize((float) height / 2.5f);
        shapeDrawable.getPaint().setTextAlign(Paint.Align.CENTER);
        // 創建一個新的 Canvas
        Canvas canvas = new Canvas(bitmap);
        // 清除畫布
        canvas.drawColor(0x00000000);
        // 繪製圖片
        drawable.setBounds(0, 0, width, height);
        // After the base image, the number is centred horizontally; its baseline is height/1.8
        // minus half of (ascent + descent), which puts the glyphs' middle at about 56% of the
        // height, e.g. about 111 px on a 200 px image.
        drawable.draw(canvas);
        // 繪製文字
        canvas.drawText(distNumber, width / 2, (float) height / 1.8f - (shapeDrawable.getPaint().descent() + shapeDrawable.getPaint().ascent()) / 2, shapeDrawable.getPaint());
        // 返回繪製後的圖片
        return new BitmapDrawable(getResources(), bitmap);

    }

    /**
     * Creates the bar and its full-size RelativeLayout container once, bottom-aligning the 50 dp
     * bar, and adds the container to viewLayerLayout hidden. A later call returns at once, so the
     * container is never added twice.
     */
    private void ensureApproachingWaypointView() {
        if (approachingWaypointView != null) {
            return;
        }

        approachingWaypointView = createArrivedWaypointView(getContext());

        if (approachingWaypointContainer == null) {
            approachingWaypointContainer = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams approachingParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(getContext(), 50)
            );

            approachingParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            approachingWaypointContainer.addView(approachingWaypointView, approachingParams);
        }

        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        viewLayerLayout.addView(approachingWaypointContainer, containerParams);

        approachingWaypointView.setVisibility(View.GONE);
    }

    /**
     * 将像素值转换为密度无关像素 (dp)
     *
     * @param context 上下文
     * @param pxValue 像素值
     * @return 转换后的 dp 值
     */
    private static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }


    /**
     * Refreshes day/night styling and the feedback banner every draw, then re-centres the map car
     * when neither the highway info nor the junction view owns the space, since those two set the
     * car position themselves.
     */
    private void refreshLayoutAfterTripInfo() {
        updateDayNightStyle();
        updateFeedbackView();
        boolean bSuspended = mainController.getCommonConfigures().isLayerSuspended();

        if (bSuspended == true) {
            return;
        }

        // Called after updateJunctionView and updateHighwayInfo in dispatchDraw, so these
        // visibility checks see this frame's result.
        boolean needLayout = !highwayInfoView.isShown() && !junctionViewImage.isShown();

        if (needLayout) {
            float carWidthRate = 1.0f;

            int carY = 0;
            if (turnInfoLayout.isShown())
                carY += turnInfoLayout.getMeasuredHeight();

            if (useLargeLayout) {
                // Example: screenHeight 1920 and a 300 px turn info panel give (1920 − 300) / 1920
                // = 0.84375; the small layout keeps 1.0.
                carWidthRate = (float) (this.screenHeight - (carY)) / this.screenHeight;
            }
            updateMapCarPosition(carWidthRate);
        }
    }

    /**
     * The car offset is half the car image height plus the spacer below it, e.g. an 80 px car over
     * a 40 px spacer gives 80 px. onCarUpdate then syncs the map's car with carImage.
     */
    private void updateCarPosition() {
        //調整車的位置
        mainController.getCommonConfigures().setCarOffset((float) carImage.getHeight() / 2 + carImageSpace.getHeight());

        onCarUpdate(carImage);
    }

    /**
     * Smaller variant of drawTurnSymbolText for the next-turn icon. The text is height/8.3 and is
     * drawn left of centre at width/2.4 with its middle at about height/2.3, e.g. a 120 px image
     * gets text about 14.5 px tall.
     */
    private Drawable drawSmallTurnSymbolText(Drawable drawable, String distNumber) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(new RectShape());
        shapeDrawable.getPaint().setColor(Color.WHITE);
        shapeDrawable.getPaint().setFakeBoldText(true);
        shapeDrawable.getPaint().setTextSize((float) height / 8.3f);
        shapeDrawable.getPaint().setTextAlign(Paint.Align.CENTER);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x00000000);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        canvas.drawText(distNumber, width / 2.4f, (float) height / 2.3f - (shapeDrawable.getPaint().descent() + shapeDrawable.getPaint().ascent()) / 2, shapeDrawable.getPaint());


        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Horizontal car position as a share of the screen: half the car width plus the spacer width,
     * divided by screenWidth. For example (100/2 + 130) / 1080 ≈ 0.167.
     */
    private float computeCarWidthRate() {
        float w_rate = ((float) carImage.getWidth() / 2 + (float) carImageSpace.getWidth()) / screenWidth;
        return w_rate;
    }

    /**
     * Builds a snapshot of the engine's lane data and rebuilds the lane images only when it
     * differs from the last rendered snapshot in lane count, taken flags or marking types.
     */
    private void updateLaneMarkings() {
        var laneMarkingsInfo = new Polnav6.sdkLaneMarkingsInfo_S();
        var nLanes = mainController.getNaviEngine().GetLaneMarkingsInfo(laneMarkingsInfo);
        var panelState = new LaneMarkingsPanel(nLanes, laneMarkingsInfo);
        if (this.laneMarkingState == null || (this.laneMarkingState.matches(panelState) == false)) {
            panelState.render(laneMarkingLayout);
            this.laneMarkingState = panelState;
        }

    }


    // 創建按鈕背景（支援按下狀態與不同方向的漸變）
    private StateListDrawable createButtonBackground(String startColor, String endColor) {
        // A StateListDrawable uses the first state that matches, so the pressed and focused
        // entries must come before the empty catch-all. Both use the gradient darkened to 75%,
        // e.g. "#00FF00" becomes "#00BF00".
        StateListDrawable stateListDrawable = new StateListDrawable();
        // 預設狀態的背景
        GradientDrawable defaultBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor(startColor), Color.parseColor(endColor)}
        );
        defaultBackground.setCornerRadius(dpToPx(getContext(), 6));
        defaultBackground.setStroke(dpToPx(getContext(), 1), Color.WHITE);

        // 按下狀態的背景（稍微變暗的效果）
        GradientDrawable pressedBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor(darkenColor(startColor, 0.75f)), Color.parseColor(darkenColor(endColor, 0.75f))}
        );
        pressedBackground.setCornerRadius(dpToPx(getContext(), 6));
        pressedBackground.setStroke(dpToPx(getContext(), 1), Color.WHITE);

        // 將狀態背景添加到 StateListDrawable
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedBackground);  // 按下狀態
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pressedBackground); // 聚焦狀態
        stateListDrawable.addState(new int[]{}, defaultBackground); // 默認狀態

        return stateListDrawable;
    }

    // 創建上方圓角背景
    private GradientDrawable createRoundedBackground(int radius) {
        GradientDrawable backgroundDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#434343"), Color.BLACK}
        );
        float cornerRadius = dpToPx(getContext(), radius);
        backgroundDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                0, 0, 0, 0});
        return backgroundDrawable;
    }

    // 創建車道標記圖標的輔助函數
    private ImageView createLaneMarkingImage(int markType, int exitNum, boolean filed) {
        ImageView imgLaneMarkPicture = new ImageView(getContext());
        Bitmap markImageBitmap;
        int markSquareSideLength = (int) getResources().getDimension(R.dimen.land_mark_height);
        int imgHeight = (int) getResources().getDimension(R.dimen.land_mark_height);
        // 無標記的車道只佔四分之一寬度
        int imgWidth = markType == -1 ? markSquareSideLength / 4 : markSquareSideLength;
        imgLaneMarkPicture.setLayoutParams(new LinearLayout.LayoutParams(
                imgWidth,
                imgHeight));

        if (markType != -1) {
            // The image name depends on the taken flag; see getLaneMarkingResId.
            int img = getLaneMarkingResId(markType, filed);
            markImageBitmap = BitmapFactory.decodeResource(getResources(), img);

            // The decoded mark is upscaled 10×, e.g. 24×24 px becomes 240×240, and then shrunk to
            // the cell by the ImageView.
            float imgResizingRatio = 10;
            int scaledWidth = Math.round(markImageBitmap.getWidth() * imgResizingRatio);
            int scaledHeight = Math.round(markImageBitmap.getHeight() * imgResizingRatio);
            Bitmap scaledMarkImage = MobileApplication.scaleBitmap(markImageBitmap, scaledWidth, scaledHeight);

            // The canvas is a square with the scaled height as its side; a mark wider than tall
            // gets a negative x offset and is cropped equally on both sides.
            Bitmap mutableMarkImage = Bitmap.createBitmap(scaledHeight, scaledHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mutableMarkImage);
            canvas.drawBitmap(scaledMarkImage, (mutableMarkImage.getWidth() - scaledMarkImage.getWidth()) / 2, 0, null);

            // render passes the laneline drawable id for every lane but the last, and this id
            // check is what decides whether a divider is drawn.
            if (exitNum == R.drawable.lanemarkingdrawable_laneline) {
                Paint paint = new Paint();
                int carColor = Color.argb(229, 96, 96, 96);
                paint.setColor(carColor);
                paint.setStrokeWidth(mutableMarkImage.getWidth() * 0.075f);
                paint.setAntiAlias(true);
                // The line runs at x = bitmap width, and a stroke is centred on its path, so only
                // the left half (3.75% of the width) lands inside the image; it spans the middle
                // two thirds vertically.
                canvas.drawLine(
                        mutableMarkImage.getWidth(),
                        mutableMarkImage.getHeight() / 6,
                        mutableMarkImage.getWidth(),
                        mutableMarkImage.getHeight() - mutableMarkImage.getHeight() / 6,
                        paint
                );
            }
            imgLaneMarkPicture.setImageBitmap(mutableMarkImage);
        }
        imgLaneMarkPicture.setVisibility(View.VISIBLE);

        return imgLaneMarkPicture;
    }

    /**
     * Shows the rounded-up speed and its unit, then paints the container as a pill: red-style
     * over-limit colour when the alert is on and speed is not 0, otherwise the day or night
     * colour.
     */
    private void updateCurrentSpeed() {
        //目前時速
        WCharPointer strSpeed = new WCharPointer(24), strUnit = new WCharPointer(24);
        double currentSpeed = Math.ceil(mainController.getNaviEngine().GetCurrentSpeed());
        mainController.getConfigManager().GetSpeedFormat(currentSpeed, strSpeed, strUnit);

        currentSpeedText.setText(strSpeed.getString());
        currentSpeedUnit.setText(strUnit.getString());

        int currentSpeedColor;

        boolean bOverSpeedAlert = mainController.getNaviEngine().IsSpeedAlert() && currentSpeed != 0;

        if (bOverSpeedAlert) {
            currentSpeedColor = R.color.current_speed_over_limit;
        } else {
            currentSpeedColor = mainController.getConfigManager().IsDayMode() ? R.color.current_speed_day : R.color.current_speed_night;
        }

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ContextCompat.getColor(getContext(), currentSpeedColor));
        // A radius of half the height makes the ends round; before the first layout the height is
        // 0 and the corners stay square until a later draw.
        shape.setCornerRadius(speedInfoContainer.getHeight() / 2f);
        speedInfoContainer.setBackground(shape);
    }

    /**
     * Example: "#F01E2C" at 0.75 gives F0→B4, 1E→16 and 2C→21, so "#B41621". The alpha is kept, so
     * a translucent input comes back as #AARRGGBB while an opaque one uses the short #RRGGBB form.
     */
    public static String darkenColor(String hexColor, float percent) {
        // 確保 percent 在 0~1 範圍內
        percent = Math.max(0f, Math.min(1f, percent));
        // 若沒有 # 前綴則補上
        if (!hexColor.startsWith("#")) {
            hexColor = "#" + hexColor;
        }

        try {
            int color = Color.parseColor(hexColor);
            int a = Color.alpha(color);
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);

            // 每個通道乘以 percent 來變暗
            r = Math.max(0, (int)(r * percent));
            g = Math.max(0, (int)(g * percent));
            b = Math.max(0, (int)(b * percent));

            // 組回十六進制字串，不透明時省略透明通道
            return a == 255
                    ? String.format("#%02X%02X%02X", r, g, b)
                    : String.format("#%02X%02X%02X%02X", a, r, g, b);
        } catch (IllegalArgumentException e) {
            // A string Color.parseColor cannot read falls back to opaque black instead of throwing
            // to the caller.
            e.printStackTrace();
            return "#000000"; // 預設黑色
        }
    }


    public boolean isAdvertisingShowing() {
        return advertisingPopup.isShowing();
    }

    private void toggleDebugMode() {
        debugMode = !debugMode;
    }

    /**
     * Restarts the 10-second timer only when the banner goes from hidden to shown; calls while it
     * is already visible neither restart nor extend it.
     */
    public void showAlternativeRoute() {
        if (alternativeRouteLayout.getVisibility() == View.GONE) {
            alternativeRouteLayout.setVisibility(View.VISIBLE);
            alternativeRouteTimer.cancel();
            alternativeRouteTimer.start();
        }
    }

    // 回饋界面顯示與否
    public void updateFeedbackView() {
        // Hides the banner first, so each early return below leaves it hidden: in
        // picture-in-picture, while a route exists, or while AndroidAutoManager reports a
        // connection.
        if (feedbackView == null) {
            return;
        }

        feedbackView.setVisibility(View.GONE);

        boolean bInPip = activity.isInPictureInPictureMode();
        if (bInPip == true) {
            return;
        }

        boolean navi = mainController.getRoutePlanner().HasRoute();
        if (navi == true) {
            return;
        }

        boolean isConnect = AndroidAutoManager.getInstance().isConnected2();
        if (isConnect == true) {
            return;
        }

        // Options named Basemap are skipped; any other option with camera, enhanced camera,
        // junction view or turn TTS functions stops the search and hides the ads.
        boolean siChecked = false;
        int optionCount = MapSelectionManager.getInstance().getOptionCount();
        for (int i = 0; i < optionCount; i++) {
            Polnav6.MapFunctionalOption_S mapFunctionalOption = MapSelectionManager.getInstance().getFunctionalOptionAt(i);
            if (mapFunctionalOption.getName().equals("Basemap")) {
                continue;
            }
            if (mapFunctionalOption.bCameraFunction() ||
                    mapFunctionalOption.bEnhanceCameraFunction() ||
                    mapFunctionalOption.bJunctionViewFunction() ||
                    mapFunctionalOption.bTTSforTurnFunction()) {
                siChecked = true;
                break;
            }
        }

        // Expects the purchase list to contain an entry named advanced_mode; holding its item type
        // 7 also hides the ads.
        PurchaseInfo vlaVehicle = PurchaseInfoManager.getInstance().getPurchaseInfo().findByName("advanced_mode");

        if (siChecked == true || vlaVehicle.hasItemType(7) == true) {
            this.feedbackView.hideAds();
            return;
        }

        // The banner is made visible only when none of these purchases is held; holding any one of
        // them hides the ads instead.
        if (PurchaseInfoManager.getInstance().hasPremiumForever() == false
                && PurchaseInfoManager.getInstance().isFeature22Purchased() == false
                && PurchaseInfoManager.getInstance().isFeature5Purchased() == false
                && PurchaseInfoManager.getInstance().isAnyPurchased() == false
                && TrafficManager.getInstance().isTrafficPurchased() == false
                && PurchaseInfoManager.getInstance().getPurchaseInfo().hasItemType(3) == false
                && PurchaseInfoManager.getInstance().hasTtsPurchase() == false
                && PurchaseInfoManager.getInstance().hasTaiwanMapPurchase() == false) {
            this.feedbackView.setVisibility(View.VISIBLE);
            return;
        }

        this.feedbackView.hideAds();
    }

    public void onTripInfoChanged(int form) {
    }

    /**
     * Levels 0 and 1 on the background drawables select day and night. The shortcut rail
     * background is restyled on every call, so it is rebuilt each time the layer redraws.
     */
    public void updateDayNightStyle() {
        boolean dayMode = mainController.getConfigManager().IsDayMode();
        if (useLargeLayout) {
            highwayInfoView.setDayMode(dayMode);
            informationBackground.getBackground().setLevel(dayMode ? 0 : 1);
        } else {
            bottomLayout.getBackground().setLevel(dayMode ? 0 : 1);
        }

        // RenderEffect needs Android 12 (API 31), so older versions fall back to a plain day/night
        // colour with no blur.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 建立模糊效果
            RenderEffect blurEffect = RenderEffect.createBlurEffect(20f, 20f, Shader.TileMode.CLAMP);
            shortcutRail.findViewById(R.id.shortcut_background).setRenderEffect(blurEffect);
            // The backgrounds are posted so they are set after the current pass. All four shortcut
            // buttons share one GradientDrawable instance, so changing that drawable later would
            // change all four.
            shortcutRail.findViewById(R.id.shortcut_background).post(new Runnable() {

                @Override
                public void run() {
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(Color.argb(0xf2, 0x42, 0x42, 0x42));
                    shortcutRail.findViewById(R.id.shortcut_background).setBackground(drawable);

                    drawable = new GradientDrawable();
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setColor(Color.argb(127, 110, 110, 110));

                    drawable.setCornerRadius(40);

                    shortcutRail.findViewById(R.id.navi_view_find).setBackground(drawable);
                    shortcutRail.findViewById(R.id.map_navi_route_button).setBackground(drawable);
                    shortcutRail.findViewById(R.id.map_navi_setting_button).setBackground(drawable);
                    shortcutRail.findViewById(R.id.map_navi_shopping_button).setBackground(drawable);
                }
            });
        } else {
            int color = ContextCompat.getColor(getContext(), dayMode ? R.color.shortcut_side_view_day_background : R.color.shortcut_side_view_night_background);
            shortcutRail.findViewById(R.id.shortcut_background).setBackgroundColor(color);
        }
    }

    /**
     * A null detail hides the view. Otherwise the planner renders the image for the first reason
     * code, which must be an Integer because of the cast.
     */
    public void updateDriveOnTruckForbidden(AlertDetail alertDetail) {
        if (driveOnTruckView == null) {
            return;
        }

        AppLogger.trace2("InitialLog", "NaviViewLayer:updateDriveOnTruckForbidden: " + alertDetail);
        if (alertDetail != null) {
            // getReason().getFirst() needs at least one reason in the detail.
            Bitmap forbiddenReasonBitmap = mainController.toBitmap(mainController.getRoutePlanner().GetTruckForbiddenReasonImage((Integer) alertDetail.getReason().getFirst()));
            driveOnTruckView.setVisibility(View.VISIBLE);
            driveOnTruckView.setReasonImage(forbiddenReasonBitmap);
        } else {
            driveOnTruckView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the nearby-parking button while navigating within 500 of the next waypoint, in the
     * planner's distance units.
     */
    public void updateNearbyParkingButton() {
        boolean navigationState = mainController.getNaviEngine().IsNavi() && mainController.getRoutePlanner().HasRoute();
        boolean IsDistToWaypoint = mainController.getRoutePlanner().GetTripInfoDistToWaypoint() <= 500;

        if (navigationState && IsDistToWaypoint) {
            // The fade animation starts only on the hidden-to-shown change, so it is not restarted
            // each frame; hiding clears it first so it stops.
            if (nearbyParkingGroup.getVisibility() == View.GONE) {
                nearbyParkingGroup.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.parking_button_fade_out);
                parkingButton.startAnimation(animation);
            }
        } else {
            if (nearbyParkingGroup.getVisibility() == View.VISIBLE) {
                parkingButton.clearAnimation();
                nearbyParkingGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills up to six shortcut slots from the comma-separated quick_menu setting, taking the
     * summary in config mode 0 and the value otherwise. Entries whose action is unavailable get a
     * _disable suffix, which picks a disabled icon and also becomes the click tag.
     */
    public void updateQuickMenu() {
        String[] menuItems;
        if (mainController.getConfigMode() == 0) {
            menuItems = mainController.findConfig("quick_menu").getSummary().split(",");
        } else {
            menuItems = mainController.findConfig("quick_menu").getValue().split(",");
        }

        boolean navigationState = mainController.getRoutePlanner().HasRoute();

        for (int i = 0; i < maxQuickMenuItems; i++) {
            // Missing or empty entries hide their slot, e.g. "find,,route" hides slot 1 and slots
            // 3 to 5.
            boolean canSetQuickMenus = i < menuItems.length && !menuItems[i].isEmpty();
            int resourceId = ResourceHelper.getInstance().getResourceId("map_navi_shortcuts_button_" + String.valueOf(i), "id");
            ImageView button = null;

            if (useLargeLayout) {
                // The large layout looks the button up across the whole layer, the small one only
                // inside shortcutRail, so each variant must host the ids where it looks.
                button = findViewById(resourceId);
            } else {
                button = shortcutRail.findViewById(resourceId);
            }

            if (canSetQuickMenus) {
                if (menuItems[i].equals("cancel_navigation")) {
                    if (!navigationState) {
                        // A tag ending in _disable turns into a show…Disable method name that
                        // ShortcutClickListener does not define, so a tap there only logs.
                        menuItems[i] += "_disable";
                    }
                } else if (menuItems[i].equals("simulate_navigation")) {
                    if (!navigationState) {
                        menuItems[i] += "_disable";  // navigation false, simulate component disable
                    } else {
                        if (mainController.getNaviEngine().IsSimulate()) {
                            // During simulation the tag becomes stop_simulate_navigation, so the
                            // same slot calls showStopSimulateNavigation.
                            menuItems[i] = "stop_simulate_navigation";
                        }
                    }
                } else if (menuItems[i].equals("pass_waypoint")) {
                    // setEnabled and the icon suffix must agree; both are derived from
                    // hasUpcomingWaypoint.
                    button.setEnabled(activity.hasUpcomingWaypoint());
                    if (!activity.hasUpcomingWaypoint()) menuItems[i] += "_disable";
                } else if (menuItems[i].equals("vehicles_setting")) {
                    boolean vehicle = PurchaseInfoManager.getInstance().isFeature22Purchased();
                    boolean motor = PurchaseInfoManager.getInstance().isAnyPurchased();

                    button.setEnabled(vehicle || motor);
                    if (!vehicle && !motor) {
                        menuItems[i] += "_disable";
                    }
                }

                // The icon name is built from the final tag, e.g.
                // naviview_shortcuts_cancel_navigation_disable, so every tag variant needs a
                // matching drawable.
                String imageName = "naviview_shortcuts_" + menuItems[i];
                button.setImageResource(ResourceHelper.getInstance().getResourceId(imageName, "drawable"));
                button.setTag(menuItems[i]);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(shortcutClickListener);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both heading views must exist before anything is shown. With all three arguments present,
     * the on-route view is hidden and the off-route view is bound; any null argument hides only
     * the off-route view.
     */
    public void headingToTruckForbidden(String startName, String endName, AlertDetail alertDetail) {
        if (headingView == null || headingOnRouteView == null) {
            return;
        }

        if (alertDetail != null && startName != null && endName != null) {
            AppLogger.trace2("InitialLog", "NaviViewLayer:headingToTruckForbidden: " + startName + "," + endName + "," + alertDetail);
            if (headingOnRouteView.isShown()) {
                headingOnRouteView.setVisibility(View.GONE);
            }
            Bitmap forbiddenReason = mainController.toBitmap(mainController.getRoutePlanner().GetTruckForbiddenReasonImage((Integer) alertDetail.getReason().getFirst()));

            headingView.setVisibility(View.VISIBLE);
            headingView.bind(startName, endName, alertDetail, forbiddenReason);
        } else {
            headingView.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the traffic button, then re-checks the route bar; the argument to
     * updateTrafficBarVisibility does not affect the result.
     */
    public void refreshTrafficButton() {
        updateTrafficFlowView(trafficButton);
        updateTrafficBarVisibility(false);
    }

    /**
     * Rebuilds the slots, then records whether the rail is on screen in the map view's UI flags.
     */
    public void refreshShortcuts() {
        updateQuickMenu();
        activity.getMapView().getUiFlags().shortcutsShown = shortcutRail.isShown();
    }

    /**
     * Mirror of headingToTruckForbidden for the on-route variant: showing it hides the off-route
     * view, so at most one of them is shown at a time from these two methods.
     */
    public void updateHeadingOnRoute(AlertDetail alertDetail) {
        if (headingView == null || headingOnRouteView == null) {
            return;
        }

        if (alertDetail != null) {
            AppLogger.trace2("InitialLog", "NaviViewLayer:headingToTruckForbiddenOnRoute: " + alertDetail);
            if (headingView.isShown()) {
                headingView.setVisibility(View.GONE);
            }
            Bitmap forbiddenReason = mainController.toBitmap(mainController.getRoutePlanner().GetTruckForbiddenReasonImage((Integer) alertDetail.getReason().getFirst()));

            headingOnRouteView.setVisibility(View.VISIBLE);
            headingOnRouteView.bind(alertDetail, forbiddenReason);
        } else {
            headingOnRouteView.setVisibility(View.GONE);
        }
    }

    /**
     * The keys must match those used when the traffic bar state was saved.
     */
    public void restoreTrafficBar(Bundle savedInstanceState) {
        trafficRouteBar.setSegmentColors(savedInstanceState.getIntArray("key_traffic_route_bar_color_array"));
        trafficRouteBar.setSelectedIndex(savedInstanceState.getInt("key_traffic_route_bar_car_grid_position"));
    }

    /**
     * Shown only when traffic data is purchased, TMC is enabled and the engine is navigating a
     * route.
     */
    public void updateTrafficBarVisibility(boolean permission) {
        boolean naviState = mainController.getNaviEngine().IsNavi() && mainController.getRoutePlanner().HasRoute();
        boolean trafficPurchased = TrafficManager.getInstance().isTrafficPurchased();
        boolean isTrafficOptionOn = TrafficManager.getInstance().isTmcEnabled();
        boolean canShow = trafficPurchased && naviState && isTrafficOptionOn;
        trafficRouteBar.setVisibility(canShow ? View.VISIBLE : View.GONE);
    }

    /**
     * The Number is cast to Integer, so passing any other boxed type throws ClassCastException.
     * The result is truncated, e.g. 60 dp at density 2.75 gives 165 px.
     */
    int scaleDp(Number size) {
        return (int) (((Integer) size).intValue() * displayMetrics.density);
    }

    /**
     * Truncates rather than rounds, e.g. 6 dp at density 2.625 is 15.75 and becomes 15 px.
     */
    private static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private void setEtaGroupVisible(boolean visible) {
        findViewById(R.id.eta_group).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds names like lanemarking_3, or lanemarking_disable_3 when the flag is false.
     */
    private int getLaneMarkingResId(int markType, boolean filed) {
        String resName = "" + (filed ? "lanemarking_" : "lanemarking_disable_") + markType;
        return ResourceHelper.getInstance().getResourceId(resName, "drawable");
    }

    /**
     * Strips the directory (backslash first, else slash) and the extension, replaces spaces with
     * underscores, adds the prefix and resolves a drawable id. For example "sym\turn left.png"
     * gives turnsymbol_turn_left.
     */
    private int getTurnResId(String fileName, String prefix) {
        int backSlash = fileName.lastIndexOf('\\');
        if (backSlash == -1)
            backSlash = fileName.lastIndexOf('/');

        String rawName;
        try {
            // With no '.' after the last separator the end index is before the start, the
            // substring throws, and 0 is returned after a log line; callers treat 0 as keep the
            // current image.
            rawName = fileName.substring(backSlash + 1, fileName.lastIndexOf('.')).replace(" ", "_");
        } catch (StringIndexOutOfBoundsException e) {
            Timber.tag("NaviViewLayer").d("jdoe:NaviViewLayer:getTurnResourceId:error:%s", e.getMessage());
            return 0;
        }
        return ResourceHelper.getInstance().getResourceId(prefix + rawName, "drawable");
    }

    /**
     * The first value is a fixed width scale of 1 and carWidthRate places the car vertically; the
     * horizontal position is recomputed from the current car image and spacer widths.
     */
    private void updateMapCarPosition(float carWidthRate) {
        mainController.setCarWidthAndScale(1, carWidthRate);
        float carWidthPositionRate = computeCarWidthRate();
        mainController.getMapViewPanel().SetCarWidthPositionRate(carWidthPositionRate);
    }

    /**
     * Same parsing as getTurnResId but returns the prefixed name itself, or "" on a malformed
     * path; callers look for waypoint or destination in it.
     */
    private String getTurnSymbolName(String fileName, String prefix) {
        int backSlash = fileName.lastIndexOf('\\');
        if (backSlash == -1)
            backSlash = fileName.lastIndexOf('/');

        String rawName;
        try {
            rawName = fileName.substring(backSlash + 1, fileName.lastIndexOf('.')).replace(" ", "_");
        } catch (StringIndexOutOfBoundsException e) {
            Timber.tag("NaviViewLayer").d("jdoe:NaviViewLayer:getTurnResourceId:error:%s", e.getMessage());
            return "";
        }
        return prefix + rawName;
    }


    /**
     * Replaces the street name with an itinerary name when the turn symbol is a waypoint or
     * destination, then maps stored home/office keys to localized strings.
     */
    private String resolveTurnName(String street, Polnav6.sdkTurnInfoId turnId) {
        List<RouteItem> itineraries = ItineraryManager.getInstance().getWorkingItinerary().getItems();
        Polnav6.CRoutePlanner routePlanner = mainController.getRoutePlanner();
        WCharPointer symbolFile = routePlanner.GetTurnSymbolFilename(turnId, true, false);
        String symbolString = symbolFile.getString();
        String fileName = getTurnSymbolName(symbolString, "turnsymbol_");
        // The digits in the name give a 1-based itinerary index, e.g. turnsymbol_waypoint2 selects
        // item 1. The index must be inside the working itinerary, or get throws
        // IndexOutOfBoundsException.
        if (fileName.contains("waypoint")) {
            int length = fileName.length();
            String numStr = "";
            for (int index = 0; index < length; index++) {
                if (length > index && fileName.charAt(index) >= '0' && fileName.charAt(index) <= '9') {
                    numStr += fileName.charAt(index);
                }
            }
            int nodeIndex = 0;
            if (numStr.length() > 0) {
                nodeIndex = Integer.parseInt(numStr) - 1;
                street = itineraries.get(nodeIndex).getName();
            } else {
                // Without digits, the index is the itinerary count minus the remaining trip count,
                // e.g. 4 − 2 selects item 2.
                street = itineraries.get(mainController.getNaviEngine().GetRoutePlanner().GetItineraryCount() - mainController.getNaviEngine().GetRoutePlanner().GetRemainingTripCount()).getName();
            }
        }

        // This test runs after the waypoint test, so a name containing both words ends up with the
        // last itinerary item's name.
        if (fileName.contains("destination")) {
            street = itineraries.get(itineraries.size() - 1).getName();
        }

        if (street.equals("MyHome") || street.equals("my_home")) {
            street = ResourceHelper.getInstance().getString(R.string.my_home);
        } else if (street.equals("MyOffice") || street.equals("my_office")) {
            street = ResourceHelper.getInstance().getString(R.string.my_office);
        }

        return street;
    }

    /**
     * The argument is true when operations are allowed; dispatchDraw passes the inverted
     * isSafetyProhibit. The turn info panel is only ever made unclickable here, so it stays that
     * way after a prohibited frame until something sets it clickable again.
     */
    private void setSafetyProhibitClickable(boolean bSafetyProhibit) {
        if (!bSafetyProhibit) {
            turnInfoLayout.setClickable(false);
        }
        zoomInButton.setClickable(bSafetyProhibit);
        zoomOutButton.setClickable(bSafetyProhibit);
        highwayInfoButton.setClickable(bSafetyProhibit);
        highwayInfoView.setClickable(bSafetyProhibit);
        shoppingButton.setClickable(bSafetyProhibit);
        routeButton.setClickable(bSafetyProhibit);
        settingButton.setClickable(bSafetyProhibit);
    }

    /**
     * Positions the bar over bottomLayout. The large layout uses full width, square corners and
     * hides the rail; the small layout matches bottomLayout's x and width plus 1 dp with 10 dp
     * corners. ensureApproachingWaypointView must have run first.
     */
    private void setShowApproachingWaypointView(boolean bShow) {
        if (bShow) {
            float y = 0;
            int height = 0;
            float x = 0;
            // -1 equals MATCH_PARENT, and layoutViewAt passes it through without converting.
            int width = -1;
            if (useLargeLayout) {
                shortcutRail.setVisibility(View.GONE);
                applyLayerBackground(approachingWaypointView, 0);
                height = pxToDp(getContext(), bottomLayout.getHeight());
                // Sizes go from px to dp here and back to px in layoutViewAt, so each trip can be
                // off by rounding; the + 1 dp overlaps the bar onto the bottom layout's top edge.
                y = pxToDp(getContext(), this.getHeight()) - pxToDp(getContext(), bottomLayout.getHeight()) + 1;
            } else {
                shortcutRail.setVisibility(View.VISIBLE);
                applyLayerBackground(approachingWaypointView, 10);
                width = pxToDp(getContext(), bottomLayout.getWidth()) + 1;
                height = pxToDp(getContext(), bottomLayout.getHeight());
                x = pxToDp(getContext(), bottomLayout.getX());
                y = pxToDp(getContext(), this.getHeight()) - pxToDp(getContext(), bottomLayout.getHeight()) + 1;
            }
            layoutViewAt(approachingWaypointView, width, height, x, y);
            approachingWaypointView.setVisibility(View.VISIBLE);
        } else {
            shortcutRail.setVisibility(View.VISIBLE);
            approachingWaypointView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the next highway events when there are any, but yields to the junction view, which
     * keeps the space whenever it is shown.
     */
    private void updateHighwayInfo() {
        boolean bSuspended = mainController.getCommonConfigures().isLayerSuspended();
        if (bSuspended == true) {
            return;
        }

        if (junctionViewImage.isShown()) {
            Log.i("hightwayInfo", "JV: show, highwayInfoView: GONE");
            highwayInfoView.setVisibility(View.GONE);
            return;
        }

        mainController.getNaviEngine().GetNextNHighwayInfo(highwayInfo);
        boolean bHighwayInfoVisible = highwayInfo.numEvent() > 0;
        highwayInfoView.setVisibility(bHighwayInfoVisible ? View.VISIBLE : View.GONE);

        if (bHighwayInfoVisible) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) highwayInfoView.getLayoutParams();
            // With a route the view may grow to its constraints (0 means no cap); without one it
            // is capped at 300 dp.
            if (mainController.getRoutePlanner().HasRoute()) {
                // The maximum width is unlimited (0) with a route and 300 dp without one.
                layoutParams.matchConstraintMaxWidth = dpToPx(getContext(), 0);
            } else {
                layoutParams.matchConstraintMaxWidth = dpToPx(getContext(), 300);
            }
            highwayInfoView.setLayoutParams(layoutParams);

            if (!junctionViewImage.isShown()) {
                // The small layout resizes the content to 90% of the measured size; the large
                // layout uses the full laid-out size.
                int viewWidth = (int) (highwayInfoView.getMeasuredWidth() * 0.9);
                int viewHeight = (int) (highwayInfoView.getMeasuredHeight() * 0.9);
                if (useLargeLayout) {
                    var bNavi = mainController.getNaviEngine().IsNavi() && mainController.getRoutePlanner().HasRoute();
                    // The ETA spacer only takes room while navigating, so the highway panel sits
                    // below it only then.
                    findViewById(R.id.eta_space).setVisibility(bNavi ? View.VISIBLE : View.GONE);

                    mainController.getMapViewPanel().SetSkyEnable(true);
                    viewWidth = highwayInfoView.getWidth();
                    viewHeight = highwayInfoView.getHeight();
                } else {
                    mainController.getMapViewPanel().SetSkyEnable(false);
                }

                highwayInfoView.resize(viewWidth, viewHeight);

                float carWidthRate = 1.0f;
                if (useLargeLayout) {
                    int carY = 0;
                    if (turnInfoLayout.isShown()) {
                        carY += turnInfoLayout.getMeasuredHeight();
                    }
                    viewHeight = highwayInfoView.getMeasuredHeight();
                    // Example: screenHeight 1920, turn info 300 px and highway panel 400 px give
                    // (1920 − 700) / 1920 ≈ 0.635.
                    carWidthRate = (float) (this.screenHeight - (carY + viewHeight)) / this.screenHeight;
                }

                updateMapCarPosition(carWidthRate);
            }
        }
    }

    /**
     * Called every frame before updateHighwayInfo, so the alert text is hidden on each draw.
     */
    private void hideHighwayAlertText() {
        highwayAlertText.setVisibility(View.GONE);
    }

    /**
     * A null layer is ignored; otherwise it gets the top-rounded gradient and its padding is
     * cleared so the buttons reach the edges.
     */
    private void applyLayerBackground(View layer, int radius) {
        if (layer == null) {
            return;
        }

        // 套用上方圓角漸層背景
        GradientDrawable background = createRoundedBackground(radius);
        layer.setBackground(background);
        layer.setPadding(0, 0, 0, 0);
    }

    /**
     * Uses simulateButton, simulateStopButton and speedButton, which initViews assigns, so it must
     * run after initViews.
     */
    private void bindClickListeners() {
        debugButton.setOnClickListener(this::onDebugClick);
        simulateButton.setOnClickListener(startSimulateClickListener);
        simulateStopButton.setOnClickListener(stopSimulateClickListener);
        speedButton.setOnClickListener(speedUpClickListener);
        turnInfoLayout.setOnClickListener(tripListListener);
        trafficButton.setOnClickListener(exitClickListener);
        zoomInButton.setOnClickListener(zoomInListener);
        zoomOutButton.setOnClickListener(zoomOutListener);
        settingButton.setOnTouchListener(settingTouchListener);
        viaductButton.setOnClickListener(viaductListener);
        alternativeRouteLayout.setOnClickListener(alternativeRouteListener);
        parkingButton.setOnClickListener(nearbyParkingListener);
        currentRoadText.setOnClickListener(roadNameListener);
        findButton.setOnTouchListener(findTouchListener);

        // The cancel button is only bound here, not kept in a field, since nothing else refers to
        // it.
        var cancel = findViewById(R.id.map_navi_alert_alternative_route_cancel);
        cancel.setOnClickListener(alternativeCancelListener);
    }

    /**
     * Maps the planner's high/low road state to the viaduct button: 1 and 2 show it with
     * background levels 1 and 0, while 0 and 3 hide it. Other values update the cache but leave
     * the button as is.
     */
    private void updateViaductState() {
        int nState = mainController.getRoutePlanner().GetHLRoadState();
        // 如果當前 highway 狀態與上一次相同，則不需要更新UI
        if (lastHlRoadState == nState) {
            return;
        }

        lastHlRoadState = nState;

        // The button stays hidden during simulation unless FeatureGate is active.
        boolean bViaductActivity = !mainController.getNaviEngine().IsSimulate();
        if (FeatureGate.getInstance().isActive()) {
            bViaductActivity = true;
        }

        switch (nState) {
            case 1:
                viaductButton.getBackground().setLevel(1);
                setViewVisibility(viaductButton, bViaductActivity, false);
                break;
            case 2:
                viaductButton.getBackground().setLevel(0);
                setViewVisibility(viaductButton, bViaductActivity, false);
                break;
            case 0:
            case 3:
                setViewVisibility(viaductButton, false, false);
                break;
        }
    }

    /**
     * Keeps constraintSet matching the inflated layout before the first draw; updateConstraints
     * later re-clones it anyway.
     */
    private void resetConstraints() {
        constraintSet.clone(viewLayerLayout);
    }

    /**
     * The zoom scale is multiplied by 10 and compared with the limits: 2 or less dims zoom in, 20
     * or more dims zoom out, anything between restores both. For example a scale of 0.15 gives 1.5
     * and dims zoom in.
     */
    private void updateZoomButtons() {
        float zoomStep = mainController.getMapViewPanel().GetZoomScale();
        zoomStep *= 10;
        if (zoomStep <= 2) {
            zoomInButton.setAlpha(0.3f);
        } else if (zoomStep >= 20) {
            zoomOutButton.setAlpha(0.3f);
        } else {
            zoomOutButton.setAlpha(1.0f);
            zoomInButton.setAlpha(1.0f);
        }
    }

    /**
     * Sets up the simulate controls, the advertising popup, the shortcut rail listener, the
     * parking button shapes and, once, the feedback banner with its ad request.
     */
    private void initViews() {
        //simulator items
        simulateLayout = findViewById(R.id.map_navi_simulate_layout);

        simulateButton = findViewById(R.id.map_navi_simulate_play_button);
        simulateStopButton = findViewById(R.id.map_navi_simulate_stop_button);
        speedButton = findViewById(R.id.map_navi_simulate_speed_button);
        updateSimulateButton();

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View advertisingViewLayout = inflater.inflate(R.layout.map_navi_advertising_popupwindow, null);

        advertisingWebView = advertisingViewLayout.findViewById(R.id.map_navi_advertising_webview);
        advertisingWebView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
        advertisingWebView.setOnTouchListener(advertisingTouchListener);
        View dismissButton = advertisingViewLayout.findViewById(R.id.map_navi_dismiss_advertising_button);
        int screenWidthDp = (int) (screenSize.x / displayMetrics.density);
        int screenHeightDp = (int) (screenSize.y / displayMetrics.density);

        // On screens under 360 dp on either side, the popup becomes a square of the shorter side
        // and the web view 32 dp smaller, e.g. 320 dp gives 320 and 288.
        if (screenWidthDp < 360 || screenHeightDp < 360) {
            int newSize = Math.min(screenWidthDp, screenHeightDp);
            View containerView = advertisingViewLayout.findViewById(R.id.map_navi_advertising_webview_layout);
            ViewGroup.LayoutParams containerParams = containerView.getLayoutParams();
            containerParams.width = (int) (newSize * displayMetrics.density);
            containerParams.height = (int) (newSize * displayMetrics.density);

            FrameLayout.LayoutParams webViewParams = (FrameLayout.LayoutParams) advertisingWebView.getLayoutParams();
            webViewParams.width = (int) ((newSize - 32) * displayMetrics.density);
            webViewParams.height = (int) ((newSize - 32) * displayMetrics.density);
        }

        // Raw pixel counts are passed as measure specs; their mode bits are 0, which MeasureSpec
        // reads as UNSPECIFIED, so the popup takes its content's natural size.
        advertisingViewLayout.measure(screenSize.x, screenSize.y);

        advertisingPopup = new PopupWindow(advertisingViewLayout,
                advertisingViewLayout.getMeasuredWidth(),
                advertisingViewLayout.getMeasuredHeight());

        dismissButton.setOnClickListener(dismissAdListener);

        leftSpace = findViewById(R.id.information_left_space);

        rightPanelSpace = findViewById(R.id.right_panel_space);

        shortcutRail.setShortRailViewStateListener(new ShortcutRailView.StateListener() {
            @Override
            public void onPositionChanged(float position) {
                Timber.tag("NaviViewLayer").d("jdoe:onRailViewSlide:" + position);
            }

            @Override
            public void onStateChanged(int newState) {
                // When the rail reports state 1, the collapse timer starts, as
                // setShortcutsExpanded(true, …) does.
                if (newState == 1) {
                    Timber.tag("NaviViewLayer").d("jdoe:onStateChange:expanded:timer start");
                    shortcutCollapseTimer.start();
                }
            }
        });
        // The radius follows screen width, e.g. 1080 px × 0.13 / 8 ≈ 17.6 px, and both parking
        // shapes share it so the white backing matches the blue button.
        float cornerRadiusPx = (float) (screenWidth * 0.13 / 8);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ContextCompat.getColor(getContext(), R.color.blue));
        shape.setCornerRadius(cornerRadiusPx);
        parkingButton.setBackground(shape);

        GradientDrawable shape2 = new GradientDrawable();
        shape2.setColor(ContextCompat.getColor(getContext(), R.color.white));
        shape2.setCornerRadius(cornerRadiusPx);
        parkingButtonBackground.setBackground(shape2);

        if (feedbackView == null) {
            feedbackView = new AdBannerView(getContext());
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,  // 寬度填滿
                    ConstraintLayout.LayoutParams.MATCH_PARENT   // 高度填滿
            );

            // 四邊都約束到父容器
            layoutParams.leftToLeft = 0;
            layoutParams.topToTop = 0;
            layoutParams.rightToRight = 0;
            layoutParams.bottomToBottom = 0;

            feedbackView.setVisibility(View.GONE);
            addView(feedbackView, 0, layoutParams);
            // 邮箱验证的正则表达式
            String emailRegex = "^[a-zA-Z0-9_+&*-]+(?:\\." +
                    "[a-zA-Z0-9_+&*-]+)*@" +
                    "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
                    "A-Z]{2,7}$";
            Pattern emailPat = Pattern.compile(emailRegex);

            // A member id that does not match the e-mail pattern is sent as an empty string.
            String emailStr = CloudMemberManager.getInstance().getMemberId();
            if (emailStr == null || emailStr.isEmpty() || !emailPat.matcher(emailStr).matches()) {
                emailStr = "";
            }

            String platform = "android_" + MobileApplication.appFlavor;
            String[] versionParts = MobileApplication.versionName.split("\\.");

            // 版本號不足 3 段時以 0 補齊
            int major = versionParts.length > 0 ? Integer.parseInt(versionParts[0]) : 0;
            int minor = versionParts.length > 1 ? Integer.parseInt(versionParts[1]) : 0;
            int patch = versionParts.length > 2 ? Integer.parseInt(versionParts[2]) : 0;

            String ver = String.format("%d%02d%02d", major, minor, patch);
            int version = Integer.parseInt(ver);

            feedbackView.requestAds(emailStr, platform, version);
        }
    }

    public void setupRouteButton() {
        routeButton.setOnTouchListener(routeTouchListener);
        routeButton.setVisibility(View.VISIBLE);
    }

    public void setupShoppingButton() {
        // The background level is set to the number of updates awaiting install, so the drawable's
        // level ranges decide the badge.
        shoppingButton.getBackground().setLevel(UpdateManager.getInstance().countNeedingInstall());
        shoppingButton.setOnTouchListener(shoppingTouchListener);
        shoppingButton.setVisibility(View.VISIBLE);
    }

    /**
     * The popup is shown 200 ms after the load starts, on the activity's main handler, with
     * outside touches disabled so only its own buttons close it.
     */
    public void loadAdvertising(String url) {
        advertisingWebView.loadUrl(url);
        advertisingPopup.setAnimationStyle(R.style.PopupAnimation);
        advertisingPopup.setOutsideTouchable(false);
        activity.getMainHandler().postDelayed(this::showAdvertisingPopup, 200);
    }

    /**
     * Refreshes every widget from engine state before the children draw. The order matters:
     * constraints first, the junction view before the highway info (which yields to it), and
     * refreshLayoutAfterTripInfo after both so its car fallback sees their visibility.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // While suspended the children are drawn as they are, without polling the engine.
        boolean bSuspended = mainController.getCommonConfigures().isLayerSuspended();
        if (bSuspended == true) {
            super.dispatchDraw(canvas);
            return;
        }

        boolean onNavi = mainController.getNaviEngine().IsNavi() && mainController.getRoutePlanner().HasRoute();
        boolean isSimulation = mainController.getNaviEngine().IsSimulate();
        boolean hasTurn = mainController.getRoutePlanner().GetTurnInfoCount() > 0;

        updateConstraints();

        // Turn info and simulate controls follow the navigation state on every frame.
        turnInfoLayout.setVisibility(onNavi ? View.VISIBLE : View.GONE);
        simulateLayout.setVisibility(onNavi && isSimulation ? View.VISIBLE : View.GONE);

        updateZoomButtons();
        updateRoadName();
        updateCurrentSpeed();
        updateSpeedLimit();
        updateSpeedCamera();
        updateJunctionView();
        updateLaneMarkings();

        hideHighwayAlertText();
        updateHighwayInfo();
        updateScaleText();
        updateViaductState();
        updateCarPosition();
        if (onNavi && isSimulation) {
            updateSimulateControls();
        }
        // The next turn name, ETA and turn icons need at least one turn; without navigation or
        // turns only the ETA group is hidden.
        if (onNavi && hasTurn) {
            updateNextTurnName();
            updateEtaViews();
            updateTurnIcons();
        } else {
            setEtaGroupVisible(false);
        }

        // 安全禁止顯示與否
        var isSafetyProhibit = mainController.isSafetyProhibit();
        // The argument means operations allowed, hence the inversion.
        setSafetyProhibitClickable(!isSafetyProhibit);
        refreshLayoutAfterTripInfo();
        super.dispatchDraw(canvas);

        // 第一次繪製完成時通知 activity
        if (!shownLogged) {
            activity.checkIncompleteRoute();
            shownLogged = true;
        }
    }

    /**
     * 展開或收起捷徑列
     *
     * @param expanded           是否展開
     * @param resetActionTime    是否更新最後操作時間
     */

    public void setShortcutsExpanded(boolean expanded, boolean resetActionTime) {
        // The UI flag is recorded before the rail animates. Expanding restarts the 5 s
        // auto-collapse timer and collapsing cancels it; resetActionTime also refreshes the map
        // view's activity timestamp.
        activity.getMapView().getUiFlags().shortcutsShown = expanded;

        if (expanded) {
            shortcutRail.expand();
            shortcutCollapseTimer.start();
        } else {
            shortcutRail.collapse();
            shortcutCollapseTimer.cancel();
        }

        if (resetActionTime) {
            activity.getMapView().lastActivityTime = System.currentTimeMillis();
        }
    }

    /**
     * 更新目前道路名稱（模式 1：路名，模式 2：城市名）
     */

    public void updateRoadName() {
        // Sets the text for mode 1 (road, or highway mileage in Taiwan) or mode 2 (city); other
        // modes show an empty pill. Then it sizes and styles the pill for day or night.
        if (currentRoadText.isShown() == false) {
            currentRoadText.setVisibility(View.VISIBLE);
        }

        int GPSMode = mainController.getCommonConfigures().getRoadNameMode();
        String roadName = "";

        if (GPSMode == 1) {
            if (mainController.getCarCountryName().equalsIgnoreCase("taiwan") && mainController.getNaviEngine().GetHighwayInfo(highwayInfo)) {
                // Mileage is value / 10 plus "K", e.g. 1234 gives "123.4K", after the first name
                // of the current highway position.
                roadName = highwayInfo.currentPos().getNames()[0] + "-" + (highwayInfo.currentPos().value() / 10.0f) + "K";
            } else {
                WCharPointer strStreetName = new WCharPointer(128);
                mainController.getNaviEngine().GetCurrentRoadName(strStreetName);
                roadName = mainController.adjustRoadName(strStreetName);
            }
        } else if (GPSMode == 2) {
            Polnav6.sdkStreetId streetId = mainController.getNaviEngine().GetCurrentStreetId();
            WCharPointer strCityName = mainController.getDbFinder().GetStreetCity(streetId);
            roadName = strCityName.getString();

            roadName = roadName == null ? "" : roadName;
        }

        currentRoadText.setText(roadName);
        //auto size
        //count Chinese character
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the width is a share of the parent. englishCharacterLength
            // first counts characters that are not ASCII letters, digits or CJK, and
            // otherCharacterLength becomes the letters plus CJK plus 1. An all-CJK name adds 1
            // more, e.g. "中山路" gives 5 and 0.045 × 5 + 0.03 = 0.255 in the large layout.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) currentRoadText.getLayoutParams();
            int chineseCharacterLength = roadName.replaceAll("[^\u4e00-\u9fa5]", "").length();
            int numberCharacterLength = roadName.replaceAll("[^0-9]", "").length();
            int englishCharacterLength = roadName.replaceAll("[a-zA-Z0-9\u4e00-\u9fa5]", "").length();
            float totalLength = currentRoadText.getText().length();
            int otherCharacterLength = currentRoadText.getText().length() - englishCharacterLength - numberCharacterLength;
            otherCharacterLength += 1;
            englishCharacterLength += numberCharacterLength;
            // if all Chinese character
            if (chineseCharacterLength == totalLength)
                otherCharacterLength += 1;

            if (useLargeLayout) {
                layoutParams.matchConstraintPercentWidth = 0.045f * (float) (otherCharacterLength) + (0.02f * englishCharacterLength) + 0.03f;
            } else {
                layoutParams.matchConstraintPercentWidth = 0.025f * (float) (otherCharacterLength) + (0.01f * englishCharacterLength) + 0.02f;
            }

            currentRoadText.setLayoutParams(layoutParams);
        } else {
            // Before Android O the text is measured at 50 px and scaled to fit, e.g. 800 px of
            // text with a 600 px limit gives 37.5 px, passed as 37.5 / density sp.
            int maxWidth = 0;
            if (useLargeLayout) {
                maxWidth = screenWidth - currentSpeedText.getWidth() - trafficButton.getWidth() - 100;

            } else {
                maxWidth = rightPanelSpace.getWidth() - 200; // 預留一些邊距
            }
            Paint paint = new TextPaint();
            float originalTextSize = 50; // 初始文字大小
            paint.setTextSize(originalTextSize);

            float textWidth = paint.measureText(roadName);
            float scaledTextSize;
            if (textWidth > maxWidth) {
                scaledTextSize = (originalTextSize * maxWidth / textWidth);
            } else {
                scaledTextSize = originalTextSize;
            }

            currentRoadText.setTextSize(scaledTextSize / displayMetrics.density);
        }

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        // The border is 2 px per density step, capped at density 2, e.g. density 3 gives 4 px and
        // 1.5 gives 3 px.
        int borderWidthPx = (int) (2 * Math.min(getResources().getDisplayMetrics().density, 2.0f)); // 計算邊框寬度，最大放大倍數為 2


        if (mainController.getConfigManager().IsDayMode()) {
            // 白天
            shape.setColor(Color.argb(0xf4, 0xff, 0xff, 0xff));
            shape.setStroke(borderWidthPx, Color.argb(0xe5, 0xdc, 0xdc, 0xdc));
            currentRoadText.setTextColor(Color.argb(0xe5, 0x3b, 0x3b, 0x3b));
        } else {
            // 夜間
            shape.setColor(Color.argb(0xe5, 0x14, 0x14, 0x14));
            shape.setStroke(borderWidthPx, Color.argb(0xe5, 0x40, 0x40, 0x40));
            currentRoadText.setTextColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        }
        // Half the view height makes a pill; before layout the height is 0 and the corners stay
        // square.
        shape.setCornerRadius(currentRoadText.getHeight() / 2f);
        currentRoadText.setBackground(shape);
    }

    public void setProhibitMotorVisible(boolean visible) {
        prohibitMotorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks whether the long side is more than 1.7 times the short side, e.g. 2400×1080 gives
     * 2.22 (true) and 1920×1200 gives 1.6 (false); the small layout then uses the taller 1:.85
     * left space.
     */
    boolean getLargerRatio() {
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        if (width > height) {
            return ((float) width / height) > 1.7f;
        } else {
            return ((float) height / width) > 1.7f;
        }
    }

    public void dismissAdvertising() {
        // Only a showing popup triggers the fade, so repeated calls do not replay the mask
        // animation.
        if (advertisingPopup.isShowing() == true) {
            Animation alphaOut = AnimationUtils.loadAnimation(activity, R.anim.alpha_out);
            setViewVisibility(maskImage, false, true);
            maskImage.startAnimation(alphaOut);
            advertisingPopup.dismiss();
        }
    }

    /**
     * Both views must exist; it clears both heading notices at once.
     */
    public void hideHeadingView() {
        if (headingView == null || headingOnRouteView == null) {
            return;
        }
        headingView.setVisibility(View.GONE);
        headingOnRouteView.setVisibility(View.GONE);
    }

    /**
     * The bar is shown only while a transfer prompt is pending and AndroidAutoManager reports no
     * connection.
     */
    public void updateApproachingWaypoint() {
        ensureApproachingWaypointView();
        setShowApproachingWaypointView(ItineraryTransferManager.getInstance().isTransferPrompted()
                && !AndroidAutoManager.getInstance().isConnected2());
    }

    public void showProhibitOperation() {
        if (prohibitOperationImage.isShown() == false) {
            prohibitOperationImage.setVisibility(View.VISIBLE);
        }
    }

    public void setZoomVisible(boolean visible) {
        if (activity.getMapView().getUiFlags().zoomEnabled == true && visible == false) {
            zoomLayout.setVisibility(View.VISIBLE);
            zoomInButton.setVisibility(View.VISIBLE);
            zoomOutButton.setVisibility(View.VISIBLE);
        } else {
            zoomLayout.setVisibility(View.GONE);
            zoomInButton.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.GONE);
        }
    }

    // 更新 ETA 顯示（剩餘時間、抵達時間、剩餘距離）
    private void updateEtaViews() {
        // Reads time to, time at and distance to the waypoint through one pair of buffers, so each
        // value is copied right after its call. Blank values become two-space placeholders, and
        // the group hides only when all three are empty.
        ResourceHelper resourceHelper = ResourceHelper.getInstance();
        WCharPointer strValue = new WCharPointer(24);
        WCharPointer strUnit = new WCharPointer(24);

        mainController.getRoutePlanner().GetTripInfoTimeToWaypoint(strValue, strUnit);
        String timeToWaypoint = strValue.getString();
        if (timeToWaypoint.isEmpty()) {
            timeToWaypoint = "  ";
        }
        String timeToWaypointUnit = strUnit.getString().isEmpty() ? "  " : resourceHelper.getLocalizedString(strUnit.getString());
        // This must be read before the next planner call overwrites strValue.
        boolean noTimeToWaypoint = strValue.getString().isEmpty();

        mainController.getRoutePlanner().GetTripInfoTimeAtWaypoint(strValue, strUnit);
        String timeAtWaypoint = strValue.getString();
        if (timeAtWaypoint.isEmpty()) {
            timeAtWaypoint = "  ";
        }
        String timeAtWaypointUnit = strUnit.getString();
        if (timeAtWaypointUnit.isEmpty()) {
            // An empty arrival-time unit shows the localized arrived label instead.
            timeAtWaypointUnit = getContext().getString(R.string.eta_unit_arrived);
        }
        boolean noTimeAtWaypoint = strValue.getString().isEmpty();

        mainController.getRoutePlanner().GetTripInfoDistToWaypoint(strValue, strUnit);
        String distToWaypoint = strValue.getString();
        if (distToWaypoint.isEmpty()) {
            distToWaypoint = "  ";
        }
        String distToWaypointUnit = "  ";
        if (!strUnit.getString().isEmpty()) {
            distToWaypointUnit = resourceHelper.getLocalizedString(strUnit.getString());
        }
        boolean noDistToWaypoint = strValue.getString().isEmpty();

        if (noTimeToWaypoint && noTimeAtWaypoint && noDistToWaypoint) {
            setEtaGroupVisible(false);
        } else {
            // The ids are used as they stand: eta_e gets time to the waypoint, eta_t the arrival
            // time, and eta_a the distance.
            setEtaGroupVisible(true);
            ((ETAView) findViewById(R.id.eta_e)).updateValueAndUnit(timeToWaypoint, timeToWaypointUnit);
            ((ETAView) findViewById(R.id.eta_t)).updateValueAndUnit(timeAtWaypoint, timeAtWaypointUnit);
            ((ETAView) findViewById(R.id.eta_a)).updateValueAndUnit(distToWaypoint, distToWaypointUnit);
        }
    }

    // 轉向圖地區開始
    private void updateTurnIcons() {
        // Sets the main turn icon, a small icon for the following turn when the planner reports a
        // series of turns, and the distance to the main turn with its unit at half size.
        var mainTurn = mainController.getRoutePlanner().GetNextTurn(0);
        var postTurn = mainController.getRoutePlanner().GetNextTurn(mainTurn);
        var isSeries = mainController.getRoutePlanner().IsSeriesOfTurn(mainTurn);
        // Main turn resource ID -- major image
        WCharPointer strPic = mainController.getRoutePlanner().GetTurnSymbolFilename(mainTurn, true, false);

        String turnFileName = getTurnSymbolName(strPic.getString(), "turnsymbol_");
        String numStr = "";

        // A waypoint symbol's digits are drawn onto the base waypoint image instead of using a
        // numbered drawable, e.g. waypoint3 becomes "3" on turnsymbol_waypoint0.
        if (turnFileName.contains("waypoint")) {
            int length = turnFileName.length();

            for (int index = 0; index < length; index++) {
                if (length > index && turnFileName.charAt(index) >= '0' && turnFileName.charAt(index) <= '9') {
                    numStr += turnFileName.charAt(index);
                }
            }
        }
        if (numStr.length() > 0) {
            Drawable turnSymbol = ResourceHelper.getInstance().getDrawableByName("turnsymbol_waypoint0");//base image
            Drawable bitmap = drawTurnSymbolText(turnSymbol, numStr);
            mainTurnImage.setImageDrawable(bitmap);
        } else {

            int resId = getTurnResId(strPic.getString(), "turnsymbol_");
            // A resource id of 0 leaves the previous icon in place.
            if (resId != 0) mainTurnImage.setImageResource(resId);
        }


        if (isSeries) {
            strPic = mainController.getRoutePlanner().GetTurnSymbolFilename(postTurn, true, false);

            turnFileName = getTurnSymbolName(strPic.getString(), "turnsymbol_small_");

            numStr = "";
            if (turnFileName.contains("waypoint")) {
                int length = turnFileName.length();
                for (int index = 0; index < length; index++) {
                    if (length > index && turnFileName.charAt(index) >= '0' && turnFileName.charAt(index) <= '9') {
                        numStr += turnFileName.charAt(index);
                    }
                }
            }

            if (numStr.length() > 0) {
                nextTurnImage.setVisibility(View.VISIBLE);
                Drawable turnSymbol = ResourceHelper.getInstance().getDrawableByName("turnsymbol_small_waypoint0");//base image
                Drawable bitmap = drawSmallTurnSymbolText(turnSymbol, numStr);
                nextTurnImage.setImageDrawable(bitmap);
            } else {
                // When no small drawable resolves, the next-turn image keeps its previous
                // visibility and content.
                int resId = getTurnResId(strPic.getString(), "turnsymbol_small_");
                if (resId != 0) {

                    nextTurnImage.setVisibility(View.VISIBLE);
                    nextTurnImage.setImageResource(resId);
                }
            }
        } else {
            nextTurnImage.setVisibility(View.GONE);
        }

        // distance to next turn
        WCharPointer strDist = new WCharPointer(24), strDistUnit = new WCharPointer(24);
        mainController.getNaviEngine().GetRoutePlanner().GetDistToTurn(mainTurn, strDist, strDistUnit);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The unit is localized before the span is measured, so start and end follow the displayed
        // unit, e.g. "1.2" + "km" spans 3 to 5.
        String unit = ResourceHelper.getInstance().getLocalizedString(strDistUnit.getString());
        builder.append(strDist.getString());
        int start = strDist.getString().length();
        int end = strDist.getString().length() + unit.length();
        builder.append(unit);
        RelativeSizeSpan whiteSpan = new RelativeSizeSpan(0.5f);
        builder.setSpan(whiteSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        turnDistanceText.setText(builder);
    }

    /**
     * Width and height are in dp, with -1 kept as MATCH_PARENT. RelativeLayout rules and margins
     * are cleared so setX/setY give absolute positions; x and y are truncated to whole dp before
     * conversion.
     */
    private void layoutViewAt(View op, int width, int height, float x, float y) {
        if (op == null || op.getLayoutParams() == null) {
            return;
        }

        ViewGroup.LayoutParams btnParams = op.getLayoutParams();

        if (width == -1) {
            btnParams.width = width;
        } else {
            btnParams.width = dpToPx(getContext(), width);
        }

        btnParams.height = dpToPx(getContext(), height);
        if (btnParams instanceof RelativeLayout.LayoutParams rp) {
            rp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 取消 ALIGN_PARENT_BOTTOM
            rp.removeRule(RelativeLayout.CENTER_HORIZONTAL);    // 取消 CENTER_HORIZONTAL
            rp.setMargins(0, 0, 0, 0);
        }
        op.setLayoutParams(btnParams);

        // 使用 setX 和 setY 設置視圖位置
        op.setX(dpToPx(getContext(), (int) x));
        op.setY(dpToPx(getContext(), (int) y));
    }

    /**
     * 依導航狀態、車頭朝向與廣告高度更新約束集
     * 錨點：0 父容器、3 上、4 下、6 起始、7 結尾
     */

    private void updateConstraints() {
        // Recomputes and applies the layer's constraints only when the heading state, navigation
        // state or banner-derived bottom offset has changed since the last call.
        boolean isNaviNotSet = !(mainController.getNaviEngine().IsNavi() && mainController.getRoutePlanner().HasRoute());
        int currentHeadingState = mainController.getMapViewPanel().GetHeadingState();

        int bottomOffset = 0;
        // A visible banner contributes its first child's height plus bottom margin. Before that
        // child is measured, or with no banner, the large layout reserves 60 dp and the small
        // layout none.
        if (feedbackView != null && feedbackView.getVisibility() == View.VISIBLE) {
            View webView = feedbackView.getChildAt(0);
            if (webView != null) {
                int webHeight = webView.getHeight();
                int webMarginBottom = 0;
                if (webView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
                    webMarginBottom = layoutParams.bottomMargin;
                }

                if (webHeight > 0) {
                    bottomOffset = webHeight + webMarginBottom;
                } else if (useLargeLayout) {
                    bottomOffset = scaleDp(60);
                }
            }
        } else if (useLargeLayout) {
            bottomOffset = scaleDp(60);
        }


        // 狀態未變就不需要重新約束
        if (lastHeadingState == currentHeadingState && lastNaviState == (isNaviNotSet ? 1 : 0) && lastBottomOffset == bottomOffset) {
            return;
        }

        lastHeadingState = currentHeadingState;
        lastNaviState = isNaviNotSet ? visibleValue : hiddenValue;
        lastBottomOffset = bottomOffset;

        // ConstraintSet.clone needs every child of a ConstraintLayout to have an id and throws
        // otherwise, so views added at runtime get generated ids first.
        for (int i = 0; i < viewLayerLayout.getChildCount(); i++) {
            View child = viewLayerLayout.getChildAt(i);
            if (child.getId() == View.NO_ID) {
                child.setId(View.generateViewId()); // 沒有 ID 的子元件補上一個
            }
        }

        constraintSet.clone(viewLayerLayout);
        // The transition is begun before applyTo so the constraint change animates.
        TransitionManager.beginDelayedTransition(viewLayerLayout, new AutoTransition());
        if (useLargeLayout) {
            // For example, at density 3 with no banner the offset is 180 px and this margin 210
            // px.
            var spaceTopMargin = bottomOffset + scaleDp(10);
            // speed info
            {
                constraintSet.clear(speedInfoContainer.getId(), 4);
                constraintSet.connect(speedInfoContainer.getId(), 4, 0, 4, spaceTopMargin);
            }
            // speed camera
            {
                constraintSet.clear(speedCameraLayout.getId(), 4);
                constraintSet.connect(speedCameraLayout.getId(), 4, speedInfoContainer.getId(), 3, scaleDp(10));
                // This replaces the 10 dp margin from connect with 60 dp plus the base margin plus
                // 10 dp, e.g. 180 + 210 + 30 = 420 px at density 3.
                constraintSet.setMargin(speedCameraLayout.getId(), 4, scaleDp(60) + spaceTopMargin + scaleDp(10));
            }
            // current road
            {
                constraintSet.clear(currentRoadText.getId(), 4);
                constraintSet.connect(currentRoadText.getId(), 4, 0, 4, spaceTopMargin);
            }
            // traffic, viaduct and traffic route bar
            {
                // Before the buttons are measured their heights read 0, so 56 dp is used to stack
                // them.
                int rayHeight = trafficButton.getHeight() > 0 ? trafficButton.getHeight() : scaleDp(56);
                int viaductHeight = viaductButton.getHeight() > 0 ? viaductButton.getHeight() : scaleDp(56);

                constraintSet.clear(trafficButton.getId(), 4);
                constraintSet.connect(trafficButton.getId(), 4, 0, 4, spaceTopMargin);
                constraintSet.clear(viaductButton.getId(), 4);
                int trafficTop = spaceTopMargin + rayHeight;
                constraintSet.connect(viaductButton.getId(), 4, 0, 4, trafficTop + scaleDp(10));
                constraintSet.clear(trafficRouteBar.getId(), 4);
                // The route bar clears the traffic and viaduct buttons: base margin plus both
                // heights plus 20 dp.
                constraintSet.connect(trafficRouteBar.getId(), 4, 0, 4, trafficTop + viaductHeight + scaleDp(20));
            }
            // car
            {
                // Heading state 0 centres the car on the screen; any other state drops it to sit
                // on the lane markings.
                if (currentHeadingState == 0) {
                    constraintSet.setVerticalBias(carImage.getId(), 0.5f);
                    constraintSet.clear(carImage.getId(), 4);
                    constraintSet.connect(carImage.getId(), 4, 0, 4);
                } else {
                    constraintSet.setVerticalBias(carImage.getId(), 1f);
                    constraintSet.clear(carImage.getId(), 4);
                    constraintSet.connect(carImage.getId(), 4, laneMarkingLayout.getId(), 3);
                }
            }
        } else {
            int textMarginBottom = bottomOffset + scaleDp(10);
            constraintSet.clear(currentRoadText.getId(), 4);
            constraintSet.connect(currentRoadText.getId(), 4, 0, 4, textMarginBottom);

            // While navigating, the left space takes a ratio from getLargerRatio, the speed pill
            // follows the turn info, the bottom panel shows and the right panel is 54% wide.
            // Otherwise the panel goes invisible and the right side widens to 92%.
            if (!isNaviNotSet) { // On Navi
                String parameter = getLargerRatio() ? "H,1:.85" : "H,1:.75";
                constraintSet.setDimensionRatio(leftSpace.getId(), parameter);
                constraintSet.connect(leftSpace.getId(), 7, rightPanelSpace.getId(), 6);
                constraintSet.connect(speedInfoContainer.getId(), 6, turnInfoLayout.getId(), 7, scaleDp(5));
                // integration information (eta, A, C)
                constraintSet.setVisibility(bottomLayout.getId(), View.VISIBLE);
                // road (traffic, viaduct)
                constraintSet.connect(trafficButton.getId(), 7, trafficRouteBar.getId(), 6, scaleDp(5));
                constraintSet.connect(viaductButton.getId(), 7, trafficRouteBar.getId(), 6, scaleDp(5));
                constraintSet.constrainPercentWidth(rightPanelSpace.getId(), 0.54f);
            } else {
                constraintSet.setDimensionRatio(leftSpace.getId(), "H,1:.75");
                constraintSet.clear(leftSpace.getId(), 7);
                constraintSet.connect(speedInfoContainer.getId(), 6, leftSpace.getId(), 6);
                // integration information (eta, A, C)
                constraintSet.setVisibility(bottomLayout.getId(), View.INVISIBLE);
                // road (traffic, viaduct)
                constraintSet.connect(trafficButton.getId(), 7, 0, 7, scaleDp(15));
                constraintSet.connect(viaductButton.getId(), 7, 0, 7, scaleDp(15));
                constraintSet.constrainPercentWidth(rightPanelSpace.getId(), 0.92f);
            }
            // car
            if (currentHeadingState == 0) {
                // The small layout moves the car lower (bias 0.72) when heading state is not 0 and
                // always leaves the banner offset below it.
                constraintSet.setVerticalBias(carImage.getId(), 0.5f);
            } else {
                constraintSet.setVerticalBias(carImage.getId(), 0.72f);
            }
            constraintSet.clear(carImage.getId(), 4);
            constraintSet.connect(carImage.getId(), 4, 0, 4, bottomOffset);
        }
        constraintSet.applyTo(viewLayerLayout);
    }


    /**
     * Immutable snapshot of one lane reading: count, taken flags and marking types are copied for
     * comparison, and the native struct is kept for rendering.
     */
    private class LaneMarkingsPanel {
        private int laneCount = 0;
        private final java.util.ArrayList<Boolean> takenStates = new java.util.ArrayList<>();
        private final java.util.ArrayList<Integer> markingTypes = new java.util.ArrayList<>();
        private final Polnav6.sdkLaneMarkingsInfo_S markingsInfo;

        public LaneMarkingsPanel(int lanes, Polnav6.sdkLaneMarkingsInfo_S laneMarkingsInfo) {
            laneCount = lanes;
            markingsInfo = laneMarkingsInfo;

            // The flags and types are copied at construction, so later comparisons do not read the
            // native struct again.
            for (int i = 0; i < lanes; i++) {
                var markingInfo = laneMarkingsInfo.laneMark(i);
                takenStates.add(markingInfo.isTaken());
                markingTypes.add(markingInfo.laneMarkingType());
            }
        }

        /**
         * Equal lane counts and identical flags and types lane by lane count as a match; a null
         * argument also returns true.
         */
        public boolean matches(LaneMarkingsPanel panel) {
            if (panel == null) {
                return true;
            }

            if (panel.laneCount != laneCount) {
                return false;
            }

            for (int i = 0; i < laneCount; i++) {
                if (panel.takenStates.get(i) != takenStates.get(i)) {
                    return false;
                }

                if (panel.markingTypes.get(i).intValue() != markingTypes.get(i).intValue()) {
                    return false;
                }
            }
            return true;
        }


        /**
         * Removes the old cells and hides the strip for zero lanes. Otherwise it adds one cell per
         * lane, with a divider after every lane but the last, and applies a dark rounded
         * background.
         */
        public void render(LinearLayout laneMarkingLayout) {
            if (laneMarkingLayout.getChildCount() > 0) {
                laneMarkingLayout.removeAllViews();
            }

            if (laneCount == 0) {
                if (laneMarkingLayout.isShown()) {
                    laneMarkingLayout.setVisibility(View.GONE);
                }
            } else {
                if (!laneMarkingLayout.isShown()) {
                    laneMarkingLayout.setVisibility(View.VISIBLE);
                }
                // A single lane gets the plain lane id, so no divider is drawn.
                if (laneCount == 1) {
                    var forbidInfo = markingsInfo.laneMark(0);
                    laneMarkingLayout.addView(createLaneMarkingImage(forbidInfo.laneMarkingType(), R.drawable.lanemarkingdrawable_lane, forbidInfo.isTaken()));
                } else {
                    for (int i = 0; i < laneCount; i++) {
                        var markingsInfo = this.markingsInfo.laneMark(i);
                        if (i == laneCount - 1) {
                            laneMarkingLayout.addView(createLaneMarkingImage(markingsInfo.laneMarkingType(), R.drawable.lanemarkingdrawable_lane, markingsInfo.isTaken()));
                        } else {
                            laneMarkingLayout.addView(createLaneMarkingImage(markingsInfo.laneMarkingType(), R.drawable.lanemarkingdrawable_laneline, markingsInfo.isTaken()));
                        }
                    }
                }
                GradientDrawable shapeBg = new GradientDrawable();
                shapeBg.setShape(GradientDrawable.RECTANGLE);
                shapeBg.setColor(Color.argb(0xe5, 0x10, 0x10, 0x10));
                shapeBg.setStroke(2, Color.argb(0xe5, 0x40, 0x40, 0x40));
                float cornerRadius = getResources().getDimension(R.dimen.land_mark_height) / 15;
                // The radius is the mark height / 15, scaled by density capped at 2 and rounded,
                // e.g. a 60 px height at density 3 gives 4 × 2 + 0.5, which truncates to 8.
                int scaledCornerRadius = (int) (cornerRadius * Math.min(getResources().getDisplayMetrics().density, 2.0f) + 0.5f);
                shapeBg.setCornerRadius(scaledCornerRadius);
                laneMarkingLayout.setBackground(shapeBg);
            }
        }
    }

    /**
     * Plays a 50 ms shrink-and-restore on the tapped button, then turns its tag into a method name
     * and invokes it on this listener.
     */
    protected class ShortcutClickListener implements android.view.View.OnClickListener {
        private android.view.View clickView = null;

        @Override
        public void onClick(android.view.View view) {
            // We implement the shrink and expand animation through modifying Scale.

            view.animate()
                    .scaleX(0.9f)
                    .scaleY(0.9f)
                    .setDuration(50)
                    .withEndAction(() -> view.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(50)
                            .start())
                    .start();

            clickView = view;

            // Just use reflection to resolve field and call the method
            String shortcutButtonName = view.getTag().toString();

            // Change first letter to upper case - this conforms to Java naming convention
            String firstLetter = shortcutButtonName.substring(0, 1);
            // The first letter is uppercased, e.g. go_home becomes Go_home. replaceFirst treats
            // its first argument as a regular expression.
            shortcutButtonName = shortcutButtonName.replaceFirst(firstLetter, firstLetter.toUpperCase(Locale.US));

            // replace "_" with first letter of next substring to upper case
            while (shortcutButtonName.indexOf("_") > 0) {
                int index = shortcutButtonName.indexOf("_");
                String substring = shortcutButtonName.substring(index, index + 2);
                String replace = substring.substring(1, 2);

                shortcutButtonName = shortcutButtonName.replaceFirst(substring, replace.toUpperCase(Locale.US));
            }

            try {
                // getMethod finds public methods of this listener's runtime class only, so each
                // shortcut action must be a public no-argument show… method here.
                Method m = getClass().getMethod("show" + shortcutButtonName);
                m.invoke(this);
            } catch (IllegalArgumentException | NoSuchMethodException | IllegalAccessException |
                     InvocationTargetException e) {
                // Missing methods and failures inside the action are printed and logged instead of
                // crashing, which is how _disable tags end up doing nothing.
                e.printStackTrace();
                Timber.tag("NaviViewLayer").d("jdoe:NaviViewLayer:onClick:show" + shortcutButtonName);
            }
        }

        /**
         * configName is used both as the element group and as the top bar name, and the quick
         * action bar is hidden on that page.
         */
        public void gotoConfigurationPage(String configName) {
            android.os.Bundle data = new android.os.Bundle();
            data.putString("list_item_adapter_context_name", ListItemAdapterContext.configurationContextName);
            data.putString("element_group_name", configName);
            data.putString("element_pair_name", "Configuration");
            data.putString("setting_top_action_bar_name", configName);
            data.putBoolean("not_display_quick_actionbar", true);
            activityLauncher.startActivityForTask(activity, data, ActivityLauncher.LIST_ITEM_CLASS_NAME);
        }


        public void gotoPeripheryCategory(int pageTitleStrId, int category, int subCategory, String dataSource, boolean bInitialDistanceSortingPromotion) {
            // getResourceName returns "package:type/entry". Skipping 36 characters drops
            // "com.dorritec.polnav.mobile:string/", leaving an entry such as "hotel_lodge". Any
            // other package prefix length would cut the name wrongly.
            String txtNameSubsting = getResources().getResourceName(pageTitleStrId).substring(36);

            // The page is logged under the title's resource entry name before the list opens.
            LoggerManager.getInstance().logPage(txtNameSubsting);

            android.os.Bundle data = new android.os.Bundle();
            data.putInt("TopActionBarId", pageTitleStrId);
            data.putInt("PeripheryCategory", category);
            data.putInt("PeripherySubCategory", subCategory);
            data.putString("list_item_adapter_context_name", dataSource);
            // The map cursor position is copied into the bundle, so the category list searches
            // around it.
            mainController.fillCursorBundle(data, 0);

            if (bInitialDistanceSortingPromotion) {
                activityLauncher.startActivityForTask(activity, data, ActivityLauncher.LIST_ITEM_CLASS_NAME);
            } else {
                activityLauncher.startActivityForTask(activity, data, ActivityLauncher.LIST_ITEM_CLASS_NAME);
            }
        }

        /**
         * Reached from the all_lodge tag; like the other category shortcuts it delegates to
         * gotoPeripheryCategory with a fixed category and a subcategory from getLastHexDigit.
         */
        public void showAllLodge() {
            gotoPeripheryCategory(
                    R.string.hotel_lodge,
                    9,
                    mainController.getLastHexDigit(0),
                    ListItemAdapterContext.peripheryResultContextName,
                    false
            );
        }

        public void showAllTourism() {
            gotoPeripheryCategory(
                    R.string.all_tourism,
                    5,
                    mainController.getLastHexDigit(80),
                    ListItemAdapterContext.peripheryResultContextName,
                    true
            );
        }

        /**
         * Does nothing without a route. Otherwise it resets navigation, disables the tapped slot,
         * and rebuilds the shopping and route buttons and the quick menu for the new route state.
         */
        public void showCancelNavigation() {
            if (mainController.getRoutePlanner().HasRoute()) {
                ItineraryManager.getInstance().resetNavigationWithAndroidAuto();
                clickView.setClickable(false);
                setupShoppingButton();
                setupRouteButton();
                updateQuickMenu();
            }
        }

        public void showCarChargingStation() {
            gotoPeripheryCategory(
                    R.string.car_charging_station,
                    1,
                    mainController.getLastHexDigit(28),
                    ListItemAdapterContext.peripheryResultContextName,
                    true
            );
        }

        public void showFavorite() {
            ActivityLauncher commManager = ActivityLauncher.getInstance();
            android.os.Bundle data = new android.os.Bundle();
            data.putInt("TopActionBarId", R.string.my_favorite);
            data.putString("list_item_adapter_context_name", ListItemAdapterContext.favoriteContextName);
            commManager.startActivityForTask(activity, data, ActivityLauncher.LIST_ITEM_CLASS_NAME);
        }

        public void showGasStation() {
            gotoPeripheryCategory(
                    R.string.gas_station,
                    1,
                    mainController.getLastHexDigit(25),
                    ListItemAdapterContext.peripheryResultContextName,
                    true
            );
        }

        public void showGoHome() {
            // Looks up the first favorite of type 9. With an active route it shows dialog 15
            // instead of replacing the route; without one it starts home guidance and collapses
            // the rail. With no such favorite it shows dialog 14.
            PoiItem home = (PoiItem) mainController.getFavoriteDao().queryBuilder().where(FavoriteDao.Properties.type.eq(9)).limit(1).unique();
            if (home != null) {
                if (mainController.getRoutePlanner().HasRoute()) {
                    activity.showDialogById(15);
                } else {
                    activity.goToHome();
                    setShortcutsExpanded(false, false);
                }
            } else {
                activity.showDialogById(14);
            }
        }

        public void showGoOffice() {
            // Same flow as showGoHome with favorite type 13 and dialogs 42 and 41.
            PoiItem office = (PoiItem) mainController.getFavoriteDao().queryBuilder().where(FavoriteDao.Properties.type.eq(13)).limit(1).unique();
            if (office != null) {
                if (mainController.getRoutePlanner().HasRoute()) {
                    activity.showDialogById(42);
                } else {
                    activity.goToOffice();
                    setShortcutsExpanded(false, false);
                }
            } else {
                activity.showDialogById(41);
            }
        }

        public void showGpsInfo() {
            activityLauncher.startActivityByName(activity, ActivityLauncher.GPS_INFO_CLASS_NAME);
        }

        public void showInquiry() {
            ActivityLauncher commManager = ActivityLauncher.getInstance();
            android.os.Bundle data = new android.os.Bundle();
            data.putInt("TopActionBarId", R.string.home_where_you_go_n);
            data.putString("list_item_adapter_context_name", ListItemAdapterContext.whereToGoContextName);
            commManager.startActivityForTask(activity, data, ActivityLauncher.LIST_ITEM_CLASS_NAME);
        }

        public void showMapLayer() {
            gotoConfigurationPage("layer_display");
        }

        public void showMotorcycleChargingStation() {
            gotoPeripheryCategory(
                    R.string.motorcycle_charging_station,
                    1,
                    mainController.getLastHexDigit(29),
                    ListItemAdapterContext.peripheryResultContextName,
                    true
            );
        }

        public void showNearby() {
            ActivityLauncher commManager = ActivityLauncher.getInstance();
            android.os.Bundle data = new android.os.Bundle();
            data.putInt("TopActionBarId", R.string.periphery);
            data.putString("list_item_adapter_context_name", ListItemAdapterContext.peripheryCategoryContextName);
            // Passes the cursor position and opens the category screen with request code 1005 and
            // FLAG_ACTIVITY_CLEAR_TOP, so an existing instance is reused instead of stacked.
            mainController.fillCursorBundle(data, 0);
            commManager.startActivityWithRequestCodeAndFlags(activity, data, 1005, ActivityLauncher.PERIPHERY_CLASS_NAME, android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        public void showParking() {
            gotoPeripheryCategory(
                    R.string.parking_rest_area,
                    1,
                    mainController.getLastHexDigit(21),
                    ListItemAdapterContext.peripheryResultContextName,
                    true
            );
        }

        /**
         * The menu is refreshed right after the dialog request, so the pass_waypoint slot reflects
         * hasUpcomingWaypoint.
         */
        public void showPassWaypoint() {
            activity.showDialogById(40);
            updateQuickMenu();
        }

        /**
         * Reached from the resent tag, spelled as it stands, and opens the history list.
         */
        public void showResent() {
            ActivityLauncher commManager = ActivityLauncher.getInstance();
            android.os.Bundle data = new android.os.Bundle();
            data.putInt("TopActionBarId", R.string.history);
            data.putString("list_item_adapter_context_name", ListItemAdapterContext.recordContextName);
            commManager.startActivityForTask(activity, data, ActivityLauncher.LIST_ITEM_CLASS_NAME);
        }

        public void showRestaurant() {
            gotoPeripheryCategory(
                    R.string.all_food_drink,
                    6,
                    mainController.getLastHexDigit(96),
                    ListItemAdapterContext.peripheryResultContextName,
                    true
            );
        }

        public void showRouteOptions() {
            gotoConfigurationPage("route_plan");
        }

        /**
         * Starts the demo only with a route and no simulation already running, then sets the
         * simulate speed and rebuilds the menu so the slot switches to stop_simulate_navigation.
         */
        public void showSimulateNavigation() {
            if (mainController.getRoutePlanner().HasRoute() && mainController.getNaviEngine().IsSimulate() == false) {
                mainController.getCommonConfigures().setSimulating(true);
                mainController.startDemo(0);
                setSimulateSpeed(true);
                updateQuickMenu();
            }
        }

        /**
         * Stops the demo and recalculates the itinerary only while simulating; with a route, the
         * rail collapses either way.
         */
        public void showStopSimulateNavigation() {
            if (mainController.getRoutePlanner().HasRoute()) {
                if (mainController.getNaviEngine().IsSimulate()) {
                    mainController.stopDemo();
                    activity.recalculateItinerary();
                }

                setShortcutsExpanded(false, false);
            }
        }

        public void showVehiclesSetting() {
            activityLauncher.startActivityByName(activity, ActivityLauncher.VEHICLE_TYPE_CLASS_NAME);
        }

        public void showVolumeControl() {
            gotoConfigurationPage("setting_volume_control");
        }
    }
}
