/*
 * Runs the overlay layer of the map screen. It places a marker on the selected point, fills an
 * info panel and its action row for that point, and keeps the zoom, compass, scale, best-fit and
 * traffic controls up to date on every draw. A selection made through selectPointAtCursor or
 * either setMapViewPoint fills the selected record that the activity's map view holds.
 * updatePointInfo then writes the panel texts and selectedPoint, and updatePointPosition with
 * positionPointView turns selectedPoint into screen coordinates and may pan the map so the marker
 * stays clear of the popup. Click listeners take that same record to itinerary, routing, favorite,
 * report and periphery screens. Traffic-event details travel through selectionBundle and the
 * intent extras. The best-fit flag lives in the map view's view state.
 */
package com.dorritec.polnav.mobile.map.layer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import com.googlecode.javacpp.DoublePointer;
import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.markupartist.android.widget.ActionBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.PolnavMapActivity;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.TripAdvisorLog;
import com.dorritec.polnav.mobile.dao.TripAdvisorLogDao;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.logObject.SelectionInfo;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.EventManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.NavigationState;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.map.ReversibleInterpolator;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import de.greenrobot.dao.AbstractDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class MapViewLayer extends BasicLayer {

    /**
     * Sentinel meaning no point is selected. When selectedPoint.x holds it, updatePointPosition
     * returns at once. hidePointButtons writes it back, and it also starts lastPoint and
     * shownInfoPoint so the first real position always differs from them.
     */
    private static final int INVALID_COORDINATE = Integer.MAX_VALUE;

    /**
     * Delay before the second run of the switching popup animation. AnimationLoopListener sets it
     * after the first run ends, so the popup stays faded in for three seconds before it runs
     * again.
     */
    private static final long ANIMATION_START_OFFSET_MS = 3000;
    /**
     * Length of each fade of the switching popup, used by setupSwitchingAnimation for its 0 to 1
     * alpha animation.
     */
    private static final int ANIMATION_DURATION_MS = 300;

    /**
     * Holds the number last prepared for dialing. The dial handlers strip its dashes, then
     * setFirstPhoneNumber may cut it to the part before the first slash; the tel: URI is built
     * from this field after that call.
     */
    public String phoneNumber;

    /**
     * Reused out-parameters for GetCurrentCarPos. The current-position listener and
     * updatePointInfo read them right after the call, so their values are only meaningful just
     * after a fill.
     */
    private final IntPointer carXPointer = new IntPointer();
    private final IntPointer carYPointer = new IntPointer();
    /**
     * Receives the zoom scale that GetBestFitMap computes; showBestFit applies it through
     * setZoomScale when the call succeeds.
     */
    private final DoublePointer bestFitZoomPointer = new DoublePointer();

    /**
     * World coordinates of the selected point, taken from the record's sortOrder (x) and priority
     * (y). The center and zoom listeners and updatePointPosition read it. selectPointAtCursor,
     * updatePointInfo and both setMapViewPoint overloads write it.
     */
    private final Point selectedPoint = new Point(INVALID_COORDINATE, INVALID_COORDINATE);
    /**
     * Device position, with y counted from the top, where the marker was last evaluated.
     * updatePointPosition compares against it so that positionPointView runs only when the
     * projected point moved or a fit is forced.
     */
    private final Point lastPoint = new Point(INVALID_COORDINATE, INVALID_COORDINATE);

    /**
     * When true, a group id of 0 no longer counts as a multi-POI map pick, so the more button
     * stays hidden. getPointInfo resets it to false on every new map selection.
     */
    protected boolean fromSelectPoi = false;

    /**
     * Pixel sizes loaded from dimension resources in readDimensions. They stay 0 until then, which
     * would place the marker with no offset.
     */
    protected int actionBarHeight = 0;
    protected int startNaviLayoutHeight = 0;
    protected int pointSize = 0;
    protected int pointPopupHeight = 0;

    private final ItineraryManager itineraryManager = ItineraryManager.getInstance();

    /**
     * Field initializers run right after the super constructor, so these findViewById lookups
     * depend on the base layer having set the layout by then. This image also serves as the anchor
     * view when the advertising popup is shown.
     */
    private final ImageView carImageView = (ImageView) findViewById(R.id.map_view_car_image_view);

    private final View pointImageView = findViewById(R.id.map_view_point_image);
    private final View pointButton = findViewById(R.id.map_view_point_button);
    private final View moreOptionLayout = findViewById(R.id.map_view_more_option_layout);
    private final View pointActionLayout = findViewById(R.id.featureview_point_action_layout);

    private final ActionBar actionBar = (ActionBar) findViewById(R.id.map_view_actionbar);
    protected final View actionBarLayout = findViewById(R.id.map_view_actionbar_layout);

    private final TextView switchingPopupText = (TextView) findViewById(R.id.map_view_switching_car_standard_popup_text);
    private final LinearLayout switchingPopupLayout = (LinearLayout) findViewById(R.id.map_view_switching_car_standard_popup_layout);

    private final TextView pointInfoText = (TextView) findViewById(R.id.map_view_point_info_text);
    private final TextView pointInfoSubText = (TextView) findViewById(R.id.map_view_point_info_sub_text);
    private final View pointInfoMoreButton = findViewById(R.id.map_view_point_info_more_button);
    private final TextView moreOptionTitleText = (TextView) findViewById(R.id.map_view_more_option_title_text);
    private final TextView moreOptionAddressText = (TextView) findViewById(R.id.map_view_more_option_address_text);
    private final TextView moreOptionDistanceText = (TextView) findViewById(R.id.map_view_more_option_distance_text);
    private final TextView moreOptionCoordinateText = (TextView) findViewById(R.id.map_view_more_option_coordinate_text);
    private final TextView moreOptionPhoneText = (TextView) findViewById(R.id.map_view_more_option_phone_number_text);
    private final ImageView truckReasonImage = (ImageView) findViewById(R.id.map_view_truck_reason_image);
    private final Group featureActionGroup = (Group) findViewById(R.id.feature_view_action_group);

    private final View trfButton = findViewById(R.id.map_view_trf_button);
    private final View setStartButton = findViewById(R.id.map_view_set_start_point);
    private final View zoomInButton = findViewById(R.id.map_view_zoom_in_button);
    private final View zoomOutButton = findViewById(R.id.map_view_zoom_out_button);
    private final View compassLayout = findViewById(R.id.map_view_compass_layout);
    private final View scaleLayout = findViewById(R.id.map_view_scale_layout);
    protected final ImageView pointActionIcon = (ImageView) findViewById(R.id.featureview_point_action_icon);
    private final HorizontalScrollView pointInfoScroll = (HorizontalScrollView) findViewById(R.id.point_info_horizontal_scroll_view);

    private final View bestFitButton = findViewById(R.id.map_view_best_fit_button);
    private final View currentPositionButton = findViewById(R.id.map_view_current_position_button);
    private final View moreOptionPopupLayout = findViewById(R.id.map_view_more_option_popup_layout);
    private final View moveDirectionalLayout = findViewById(R.id.map_view_move_directional_layout);
    private final View maskImageView = findViewById(R.id.map_view_mask_image_view);

    /**
     * Created once in initViews. isAdvertisingShowing, dismissAdvertisement and showAdvertisement
     * use it without a null check, so they rely on initViews having run, which the Activity
     * constructor does.
     */
    private PopupWindow advertisingPopup = null;
    private WebView advertisingWebView = null;

    /**
     * Log row of the advertisement currently offered. showAdvertisement picks it, the touch
     * listener opens its URL, and dismissAdvertisement deletes the row and clears the field.
     */
    private TripAdvisorLog tripAdvisorLog = null;

    /**
     * Placed around the view state's directional key to form a view id name, which ResourceHelper
     * resolves to an id in updateMoveDirectional.
     */
    private static final String MOVE_DIRECTIONAL_PREFIX = "map_view_move_directional_";
    private static final String MOVE_DIRECTIONAL_SUFFIX = "_image";

    ImageView eventPoiIcon;
    ImageView eventPoiCenterIcon;
    TextView eventPoiTitle;
    TextView eventPoiSubtitle;
    TextView eventPoiUpdateTime;
    private final View eventInfoContainer = findViewById(R.id.event_info_container_layer);
    /**
     * World coordinates of the shown traffic event. While the event info container is visible,
     * dispatchDraw re-centers the map on them on every frame, which keeps the event pinned at the
     * center.
     */
    int eventLatitude;
    int eventLongitude;
    /**
     * Converted event type; -1 means none. onDeactivate and clearSelectedPoi reset it to -1.
     */
    private int eventPoiType = -1;

    /**
     * Carries the details of a traffic event from getPointInfo to the navigating branch of
     * updatePointInfo. It is cleared before each fill, so keys from an earlier event never linger.
     */
    private Bundle selectionBundle = new Bundle();

    private int savedLayoutOrientation = 0;
    private int layoutOrientation = 0;

    private boolean mapMoving = false;

    private ViewTreeObserver.OnScrollChangedListener pointInfoScrollListener = null;
    /**
     * Coordinates whose info was last written to the panel. Together with the shown text, it lets
     * updatePointInfo skip a refresh that would change nothing.
     */
    private final Point shownInfoPoint = new Point(INVALID_COORDINATE, INVALID_COORDINATE);

    @Deprecated
    private void clearLegacyState() {
    }

    private void onPeripheryButtonClick(View view) {
        openPeripheryList();
    }

    private void onAddFavoriteButtonClick(View view) {
        addFavoriteDialog();
    }

    private void onSaveHomeButtonClick(View view) {
        saveAsHome();
    }

    private void onSaveOfficeButtonClick(View view) {
        saveAsOffice();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. Trace: a
     * phone of "12-34/56" becomes "1234/56", then setFirstPhoneNumber keeps "1234". A record with
     * no phone does nothing; that button is disabled by bindPointInfoButtons anyway.
     */
    private void onDialButtonClick(View view) {
        PoiMarker record = activity.getMapView().getSelectedRecord();
        if (record.getPhone() != null && !record.getPhone().isEmpty()) {
            phoneNumber = record.getPhone().replace("-", "");
            setFirstPhoneNumber(phoneNumber);
            Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phoneNumber));
            activity.startActivity(intent);
        }
    }

    private void onReportButtonClick(View view) {
        reportSelectedRecord();
    }

    /**
     * Rewires the six action buttons in the more-option row and refreshes their enabled look for
     * the current record. updatePointInfo calls it for each newly shown record outside truck mode,
     * so its state always tracks the latest selection. It also sets up the left and right arrow
     * views that page the horizontal scroll.
     */
    private void bindPointInfoButtons() {
        Context context = MobileApplication.getInstance().getAppContext();
        final View button0 = moreOptionLayout.findViewById(R.id.poi_action_button_0);
        button0.setOnClickListener(view -> onPeripheryButtonClick(view));
        final View button1 = moreOptionLayout.findViewById(R.id.poi_action_button_1);
        button1.setOnClickListener(view -> onAddFavoriteButtonClick(view));
        final View button2 = moreOptionLayout.findViewById(R.id.poi_action_button_2);
        button2.setOnClickListener(view -> onSaveHomeButtonClick(view));
        final View button3 = moreOptionLayout.findViewById(R.id.poi_action_button_3);
        button3.setOnClickListener(view -> onSaveOfficeButtonClick(view));
        final View button4 = moreOptionLayout.findViewById(R.id.poi_action_button_4);
        button4.setOnClickListener(view -> onDialButtonClick(view));
        final View button5 = moreOptionLayout.findViewById(R.id.poi_action_button_5);
        button5.setOnClickListener(view -> onReportButtonClick(view));
        View button4ImageView = moreOptionLayout.findViewById(R.id.poi_action_button_4_image);
        View button4TextView = moreOptionLayout.findViewById(R.id.poi_action_button_4_text);
        View button5ImageView = moreOptionLayout.findViewById(R.id.poi_action_button_5_image);
        View button5TextView = moreOptionLayout.findViewById(R.id.poi_action_button_5_text);
        // Both flags start true, so with no selected record both dial and report stay enabled.
        boolean isDialable = true;
        boolean isReportable = true;
        PoiMarker record = activity.getMapView().getSelectedRecord();
        if (record != null) {
            // 有記錄
            if (record.getPhone() == null || (record.getPhone() != null && record.getPhone().isEmpty())) {
                isDialable = false;
            }
        }
        // A disabled button is drawn at half opacity. The enabled path sets alpha 1 and enabled
        // true explicitly because the same views are reused across records and may still be dimmed
        // from a previous one.
        if (!isDialable) {
            button4ImageView.setAlpha(0.5f);
            button4TextView.setAlpha(0.5f);
            button4ImageView.setEnabled(false);
            button4TextView.setEnabled(false);
            button4.setEnabled(false);
        }else {
            button4ImageView.setAlpha(1);
            button4TextView.setAlpha(1);
            button4ImageView.setEnabled(true);
            button4TextView.setEnabled(true);
            button4.setEnabled(true);
        }

        // Report stays enabled only for record index 0 or 2, the two cases reportSelectedRecord
        // knows how to send.
        if (record != null) {
            // 有記錄
            int recordType = record.getIndex();
            if (recordType != 0 && recordType != 2) {
                isReportable = false;
            }
        }
        if (!isReportable) {
            button5ImageView.setAlpha(0.5f);
            button5TextView.setAlpha(0.5f);
            button5ImageView.setEnabled(false);
            button5TextView.setEnabled(false);
            button5.setEnabled(false);
        }else {
            button5.setEnabled(true);
            button5ImageView.setAlpha(1);
            button5TextView.setAlpha(1);
            button5ImageView.setEnabled(true);
            button5TextView.setEnabled(true);
        }

        // Display metrics captured by both arrow handlers to turn 100 dp into pixels.
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ImageView leftBound = (ImageView) findViewById(R.id.point_info_horizontal_scroll_left_bound_view);
        ImageView rightBound = (ImageView) findViewById(R.id.point_info_horizontal_scroll_right_bound_view);
        leftBound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Negative dp scrolls left. For example, at density 2.0, -100 dp becomes -200 px,
                // so each tap pages the row by that much.
                int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100f, metrics);
                pointInfoScroll.smoothScrollBy(dp, 0);
            }
        });

        rightBound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, metrics);
                pointInfoScroll.smoothScrollBy(dp, 0);
            }
        });


        // Removes the listener from the previous call before adding a new one. Without this, each
        // updatePointInfo would stack one more listener on the same tree observer, and all of them
        // would fire on every scroll.
        if (pointInfoScrollListener != null) {
            pointInfoScroll.getViewTreeObserver().removeOnScrollChangedListener(pointInfoScrollListener);
        }
        pointInfoScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // getGlobalVisibleRect returns true when any part of the button is on screen. So
                // the left arrow hides once the first button peeks in, and the right arrow hides
                // once the last one does.
                Rect bounds0 = new Rect();
                boolean button0In = button0.getGlobalVisibleRect(bounds0);
                leftBound.setVisibility(button0In ? View.GONE : View.VISIBLE);

                Rect bounds5 = new Rect();
                boolean button5In = button5.getGlobalVisibleRect(bounds5);
                rightBound.setVisibility(button5In ? View.GONE : View.VISIBLE);

            }
        };
        pointInfoScroll.getViewTreeObserver().addOnScrollChangedListener(pointInfoScrollListener);
        // Only the right arrow is checked at once, because updatePointInfo has just scrolled the
        // row back to its start. The left arrow keeps whatever visibility it had until the first
        // scroll event arrives.
        Rect bounds = new Rect();
        boolean in = button5.getGlobalVisibleRect(bounds);
        rightBound.setVisibility(in ? View.GONE : View.VISIBLE);
    }

    private Drawable passThroughDrawable(Drawable drawable) {
        return drawable;
    }

    // 決定將座標顯示在螢幕的哪個位置
    private void positionPointView(int viewX, int viewY, boolean bAutoMoveToFitView) {
        // Places the marker so that its horizontal center and bottom edge sit on (viewX, viewY),
        // like a pin tip. Example: with pointSize 48 and a point at (500, 800), the view goes to
        // (476, 752). With bAutoMoveToFitView set, it also pans the map so the point ends up clear
        // of the more-option popup.
        Log.d("viewPoint","bAutoMoveToFitView -3");
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The screen size comes from MobileApplication. These fields are also the bounds that
        // updatePointPosition tests against.
        screenHeight = MobileApplication.screenHeight;
        screenWidth = MobileApplication.screenWidth;

        int pointWidth = pointSize;
        int imageW = pointWidth / 2;
        int imageH = pointSize;

        int x = viewX - imageW;
        int y = viewY - imageH;

        pointImageView.setX(x);
        pointImageView.setY(y);

        if(bAutoMoveToFitView){
            Log.d("viewPoint","bAutoMoveToFitView -4");
            int pointY = (int) pointImageView.getY();
            int pointX = (int) pointImageView.getX();
            // A 10 px margin is added around the marker before it is clamped to the screen.
            int viewWidth = pointImageView.getMeasuredWidth() + 10;
            int viewHeight = pointSize + 10;

            int gotoX = (-1);
            int gotoY = (-1);
            int panX = 0;
            int panY = 0;

            // Clamps the marker inside the screen. Example: screenWidth 1080, pointX 1050 and
            // viewWidth 58 give 1108 > 1080, so gotoX = 1022. Vertically, the marker is kept at
            // least 10 px below the action bar.
            if ((pointX + viewWidth) > screenWidth) {
                gotoX = screenWidth - viewWidth;
            } else if ((pointX -10) < 0 || viewWidth >= screenWidth) {
                gotoX = 10;
            } else {
                gotoX = pointX;
            }

            if ((pointY + viewHeight) > screenHeight) {
                gotoY = screenHeight - viewHeight;
            } else if ((pointY - actionBarHeight - 10) < 0 || viewHeight >= screenHeight) {
                gotoY = actionBarHeight + 10;
            } else {
                gotoY = pointY;
            }

            // In portrait, panX is the clamp shift (1050 - 1022 = 28 in the example). panY reduces
            // to half the popup's layout height, because (h - (h - p)) / 2 = p / 2, so a 600 px
            // popup gives 300. In landscape, the map moves by half the popup width and vertically
            // by the clamp shift.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                panX = pointX - gotoX;
                ViewGroup.LayoutParams moreOptionPopupParams = moreOptionPopupLayout.getLayoutParams();
                panY = (int) ((screenHeight - (screenHeight - (float) moreOptionPopupParams.height)) / 2.0f);
            } else {
                ViewGroup.LayoutParams moreOptionPopupParams = moreOptionPopupLayout.getLayoutParams();
                panX = -(int) ((screenWidth - (screenWidth - (float) moreOptionPopupParams.width)) / 2.0f);
                panY = -(pointY - gotoY);
            }

            final int PAN_X = panX;
            final int PAN_Y = panY;

            // Posted to the main handler so the pan runs after the current pass. The runnable
            // calls updatePointPosition(false), which places the marker at its new projected spot
            // without starting another pan.
            activity.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    mainController.getMapViewPanel().PanMap(PAN_X, PAN_Y);
                    mainController.redraw();

                    Log.d("viewPoint","bAutoMoveToFitView -5");
                    updatePointPosition(false);
                }
            });
        }

    }

    /**
     * Assumes the intent extras bundle is present. A group id of 0, which map picks carry, takes
     * priority and shows the generic map title even when the intent supplied one. If neither
     * intent key is present, the title is left unchanged.
     */
    private void updateActionBarTitle() {
        PoiMarker record = activity.getMapView().getSelectedRecord();
        Bundle extras = activity.getIntentExtras();
        String actionBarTitle = extras.getString("map_action_bar_title");
        if (record.getGroupId() != null && 0L == record.getGroupId().longValue()) {
            actionBar.setTitle(R.string.map_view);
        } else if (actionBarTitle != null) {
            actionBar.setTitle(actionBarTitle);
        } else {
            String topActionBarName = activity.getIntentExtras().getString("setting_top_action_bar_name");
            if (topActionBarName != null) {
                int actionbarTitleId = ResourceHelper.getInstance().getStringId(topActionBarName);
                actionBar.setTitle(actionbarTitleId);
            }
        }
    }

    /**
     * Longitude is read from the first out-pointer and latitude from the second, matching the
     * argument order of GetSelectedTrafficEventLocationById. The engine's raw type is converted by
     * NavigationState before it is stored.
     */
    private void loadTrafficEvent(WCharPointer eventId) {
        IntPointer eventLogPointer = new IntPointer();
        IntPointer eventLatPointer = new IntPointer();
        mainController.getDbFinder().GetSelectedTrafficEventLocationById(eventId, eventLogPointer, eventLatPointer);
        eventLatitude = eventLatPointer.get();
        eventLongitude = eventLogPointer.get();
        int rawEventType = mainController.getDbFinder().GetSelectedTrafficEventTypeById(eventId);
        int event = NavigationState.getInstance().convertEventType(rawEventType);
        eventPoiType = event;
    }

    private void checkRecordType(PoiMarker record) {
        int rowDataType = record.getType();
    }

    /**
     * Index 9 marks the home favorite found by findHomeFavorite, and such a record is not saved
     * again. Otherwise, the chosen name replaces the record's address before findOrCreateFavorite
     * runs. The confirmation toast appears in both cases.
     */
    private void addToFavoriteRecord(final PoiMarker record, String favoriteName) {
        activity.getMapView().setMapMode("FeatureView");
        if (9 != record.getIndex()) {
            record.setAddress(favoriteName);
            mainController.findOrCreateFavorite(record);
        }
        ToastManager.getInstance().showResToastWithDuration(activity, R.string.had_add_to_favorite, Toast.LENGTH_SHORT);
    }

    /**
     * The button is visible only when all of these hold: not navigating, no event POI, the
     * more-option panel hidden, a route present, best-fit off, and a mode other than TurnListView.
     * Every other path hides it. It runs on each draw through updateFeatureViewButtons.
     */
    private void updateBestFitButton() {
        if (NavigationState.getInstance().isNavigating() || activity.isEventPoiSelected()) {
            // 在此狀況不需要
            setViewVisibility(bestFitButton, false, true);
        } else {
            if (moreOptionLayout.isShown()) {
                setViewVisibility(bestFitButton, false, true);
            } else if (mainController.getRoutePlanner().HasRoute() && !isBestFitMode()) {
                // 有路徑
                if ("TurnListView".equals(activity.getMapView().getCurrentMode())) {
                    // 在路徑清單不需要
                    setViewVisibility(bestFitButton, false, true);
                } else {
                    setViewVisibility(bestFitButton, true, true);
                }
            } else if (mainController.getRoutePlanner().HasRoute() && isBestFitMode()) {
                // 最優視圖模式不需要
                setViewVisibility(bestFitButton, false, true);
            } else {
                setViewVisibility(bestFitButton, false, true);
            }
        }
    }

    /**
     * The scale compared is the zoom times 10. A zoom of 0.2 gives 2, which dims zoom-in; a zoom
     * of 1000 gives 10000, which dims zoom-out. Only the middle band sets both buttons back to
     * full opacity.
     */
    private void updateZoomButtons() {
        float scale = mainController.getMapViewPanel().GetZoomScale() * 10.0f;
        if (scale <= 2.0f) {
            zoomInButton.setAlpha(0.3f);
        } else if (scale >= 10000.0f) {
            zoomOutButton.setAlpha(0.3f);
        } else {
            zoomOutButton.setAlpha(1f);
            zoomInButton.setAlpha(1f);
        }
    }

    /**
     * While the more-option panel is on screen, the floating controls are hidden so they do not
     * overlap it. Otherwise they return, and the traffic button's state is decided by
     * updateTrafficFlowView.
     */
    private void updateFeatureViewButtons() {
        updateBestFitButton();
        if (moreOptionLayout.isShown()) {
            setViewVisibility(currentPositionButton, false, true);
            setViewVisibility(switchingPopupLayout, false, true);
            setViewVisibility(compassLayout, false, true);
            setViewVisibility(scaleLayout, false, true);
            setViewVisibility(trfButton, false, true);
        } else {
            setViewVisibility(currentPositionButton, true, true);
            setViewVisibility(switchingPopupLayout, true, true);
            setViewVisibility(compassLayout, true, true);
            setViewVisibility(scaleLayout, true, true);
            updateTrafficFlowView(trfButton);
        }

    }

    /**
     * Fills the shared selected record from what the map panel reports as selected. It must run
     * after selectedPoint is set, because every type except 2, 3 and 5 derives the record from
     * that point. The group id is forced to 0 first, which later marks the record as a map pick.
     */
    private void getPointInfo() {
        int type = mainController.getMapViewPanel().GetSelectedObjectType();
        final PoiMarker record = activity.getMapView().getSelectedRecord();
        record.setGroupId(0L);
        fromSelectPoi = false;
        switch (type) {
            // Types 1 and 4 and the default case all build the record from selectedPoint, each
            // passing its own third argument (2, 8 or 5). Types 2 and 3 load the first selected
            // POI in full.
            case 1:
                mainController.fillRecordFromPoint(record, selectedPoint, 2);
                break;
            case 2:
            case 3:
                Polnav6.sdkPOIId poiId = mainController.getMapViewPanel().GetSelectedPOI(0);
                mainController.fillFullRecord(record, poiId);
                break;
            case 4:
                mainController.fillRecordFromPoint(record, selectedPoint, 8);
                break;
            // Scans the engine's event list for the selected id. If several entries match, the
            // last one wins. If none match, the coordinates stay 0, the type stays -1 and the
            // strings stay empty.
            case 5:
                WCharPointer eventId = mainController.getMapViewPanel().GetSelectedTrafficEventID();
                String strEventId = eventId.getString();
                int eventLog = 0;
                int eventSize = mainController.getNaviEngine().TrafficEvent_GetSize();
                String eventDesc = "";
                String eventTime = "";
                int eventLat = 0;
                int eventType = -1;
                for (int i = 0; i < eventSize; i++) {
                    WCharPointer temp = mainController.getNaviEngine().TrafficEvent_GetEventIdAt(i);
                    String strTemp = temp.getString();
                    if (strEventId.compareTo(strTemp) != 0) {
                        continue;
                    }
                    eventType = mainController.getNaviEngine().TrafficEvent_GetTypeAt(i);
                    eventDesc = mainController.getNaviEngine().TrafficEvent_GetDescription(i).getString();
                    // The engine time comes as yyyyMMddHHmmss and is shown as yyyy-MM-dd HH:mm:ss.
                    // A string that fails to parse is shown as it is.
                    SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
                    try {
                        Date date = formatter.parse(mainController.getNaviEngine().TrafficEvent_GetTime(i).getString());
                        eventTime = parseFormat.format(date);
                    } catch (ParseException e) {
                        eventTime = mainController.getNaviEngine().TrafficEvent_GetTime(i).getString();
                    }
                    IntPointer py = new IntPointer();
                    IntPointer px = new IntPointer();
                    mainController.getNaviEngine().TrafficEvent_GetLocationAt(i, px, py);
                    eventLog = px.get();
                    eventLat = py.get();
                }
                // The event case returns here, so the record is not refilled and the home check
                // below is skipped. The event reaches updatePointInfo only through
                // selectionBundle.
                selectionBundle.clear();
                selectionBundle.putString("map_action_bar_title", "Event POI");
                selectionBundle.putBoolean("event_poi_selected", true);
                selectionBundle.putString("event_poi_id", strEventId);
                selectionBundle.putInt("lngOfSelectedItem", eventLog);
                selectionBundle.putInt("latOfSelectedItem", eventLat);
                selectionBundle.putInt("event_poi_type", eventType);
                selectionBundle.putString("event_poi_desc", eventDesc);
                selectionBundle.putString("event_poi_time", eventTime);
                selectionBundle.putBoolean("is_event_source_usr", false);
                return;
            default:
                mainController.fillRecordFromPoint(record, selectedPoint, 5);
                break;
        }

        // 在此判別是否為我的住家
        PoiItem favorite = findHomeFavorite(record);
        // A home favorite at the same coordinates relabels the record: address "MyHome" and index
        // 9. updatePointInfo then titles it with the my_home string, and addToFavoriteRecord
        // refuses to save it again.
        if (favorite != null) {
            record.setAddress("MyHome");
            record.setIndex(9);
        }
    }

    /**
     * Shows dialog 47 instead of routing when isPlanarGuide reports false.
     */
    private void tryRouteToPoint() {
        if (!MultiRouteManager.getInstance().isPlanarGuide(activity)) {
            activity.showDialogById(47);
            return;
        }
        routeToPoint();
    }

    /**
     * The dialog is prefilled with the record's address, and only the positive button saves.
     * canAddFavorite returns true in this class, so the dialog always shows here. A subclass
     * returning false saves under the current address without asking.
     */
    private void addFavoriteDialog() {
        final PoiMarker record = activity.getMapView().getSelectedRecord();
        if (canAddFavorite()) {
            DialogHelper.showEditTextDialog(activity,
                    ResourceHelper.getInstance().getString(R.string.add_to_favorite),
                    record.getAddress(),
                    R.string.empty_name,
                    R.string.save,
                    new DialogHelper.TextInputCallback() {
                        @Override
                        public void onResult(DialogInterface dialog, int which, String text) {
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                addToFavoriteRecord(record, text);
                            }
                        }
                    },
                    false);
        } else {
            addToFavoriteRecord(record, record.getAddress());
        }
    }

    /**
     * The mode is set back to FeatureView before saving, which closes the more-option panel.
     */
    private void saveAsHome() {
        activity.getMapView().setMapMode("FeatureView");
        mainController.saveHomeFavorite(activity.getMapView().getSelectedRecord());
        ToastManager.getInstance().showResToastWithDuration(activity, R.string.had_save_as_home, Toast.LENGTH_SHORT);

    }

    private void saveAsOffice() {
        activity.getMapView().setMapMode("FeatureView");
        mainController.saveOfficeFavorite(activity.getMapView().getSelectedRecord());
        ToastManager.getInstance().showResToastWithDuration(activity, R.string.had_save_as_office, Toast.LENGTH_SHORT);
    }

    /**
     * The record is handed to mainController as the current record before launch, and
     * fillCursorBundle adds cursor data to the bundle. The periphery screen starts with request
     * code 1005 and CLEAR_TOP.
     */
    private void openPeripheryList() {
        PoiMarker temp = activity.getMapView().getSelectedRecord();
        mainController.setCurrentRecord(temp);
        activity.getMapView().setMapMode("FeatureView");
        ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("TopActionBarId", R.string.periphery);
        bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.peripheryCategoryContextName);
        mainController.fillCursorBundle(bundle, 1);
        activityLauncher.startActivityWithRequestCodeAndFlags(activity, bundle, 1005, ActivityLauncher.PERIPHERY_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * The mode is reset first even when offline, in which case only a toast follows. Index 0 sends
     * a POI report and index 2 a road report; any other index sends nothing.
     */
    private void reportSelectedRecord() {
        activity.getMapView().setMapMode("FeatureView");
        if (!ConnectionUtils.isNetworkConnected(activity)) {
            ToastManager.getInstance().showResToastWithDuration(activity, R.string.no_internet, Toast.LENGTH_SHORT);
        } else {
            PoiMarker rec = activity.getMapView().getSelectedRecord();
            int recType = rec.getIndex();
            switch (recType) {
                case 0:
                    reportPoi(rec);
                    break;
                case 2:
                    reportRoad(rec);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Acts only while the popup is showing. It fades the mask out, closes the popup and deletes
     * the offered log row, so later showAdvertisement queries can no longer pick that row.
     */
    private void dismissAdvertisement() {
        if (advertisingPopup.isShowing()) {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.alpha_out);
            setViewVisibility(maskImageView, false, true);
            maskImageView.startAnimation(animation);
            advertisingPopup.dismiss();
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            AbstractDao sessionDao = databaseManager.getTripAdvisorLogDao();
            sessionDao.delete(tripAdvisorLog);
            tripAdvisorLog = null;
        }
    }

    /**
     * Makes the popup visible, then restarts its alpha animation at offset 0 with the
     * interpolator's reversed flag false. A fresh AnimationLoopListener is attached so that the
     * end of this 300 ms run triggers exactly one more run, 3000 ms later, with the flag toggled.
     */
    private void animateSwitchingPopup() {
        if (!switchingPopupLayout.isShown()) {
            switchingPopupLayout.setVisibility(View.VISIBLE);
        }
        switchingPopupLayout.getAnimation()
                .setAnimationListener(new AnimationLoopListener());
        ((ReversibleInterpolator) switchingPopupLayout.getAnimation()
                .getInterpolator()).setReversed(false);
        switchingPopupLayout.getAnimation()
                .setStartOffset(0);
        switchingPopupLayout.getAnimation()
                .startNow();
    }

    /**
     * Looks for a favorite whose longitude equals the record's sortOrder and whose latitude equals
     * its priority. It returns that favorite only when its index is 9; any other favorite at the
     * same spot yields null.
     */
    private PoiItem findHomeFavorite(PoiMarker record) {
        PoiItem favorite = (PoiItem) mainController.getFavoriteDao()
                .queryBuilder()
                .where(FavoriteDao.Properties.longitude.eq(record.getSortOrder()), FavoriteDao.Properties.latitude.eq(record.getPriority()))
                .limit(1)
                .unique();
        // 在此判別是否為我的住家
        if (null == favorite) {
            return null;
        } else if (favorite.getIndex() != 9) {
            return null;
        } else {
            return favorite;
        }
    }

    /**
     * Builds one 80 by 70 dp action button for action index 0 to 5, in the same order as the
     * buttons in bindPointInfoButtons. Dial is enabled when there is no record or when the record
     * has a phone. Report is enabled when there is no record or when the record's type is 0 or 2.
     * Each click is routed by the same index.
     */
    @Deprecated
    private Button createPointActionButton(final int actionIndex) {
        Context context = MobileApplication.getInstance().getAppContext();
        float dpi = context.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                (int) (80 * dpi), (int) (70 * dpi));
        int margin = (int) (0 * dpi);
        layoutParams.setMargins(margin, margin, margin, margin);
        layoutParams.gravity = Gravity.CENTER;
        Button button = new Button(context, null, R.style.MapNaviMoreButton);
        button.setLayoutParams(layoutParams);
        button.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(ContextCompat.getColor(activity, android.R.color.white));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        boolean isEnable = true;
        Drawable buttonDrawable = null;
        PoiMarker record = activity.getMapView().getSelectedRecord();
        switch (actionIndex) {
            case 0:
                buttonDrawable = passThroughDrawable(getResources().getDrawable(R.drawable.periphery));
                button.setText(R.string.nearby);
                break;
            case 1:
                buttonDrawable = passThroughDrawable(getResources().getDrawable(R.drawable.add_to_favorite));
                button.setText(R.string.add_to_favorite);
                break;
            case 2:
                buttonDrawable = passThroughDrawable(getResources().getDrawable(R.drawable.save_as_home));
                button.setText(R.string.save_as_home);
                break;
            case 3:
                buttonDrawable = passThroughDrawable(getResources().getDrawable(R.drawable.save_as_office));
                button.setText(R.string.save_as_office);
                break;
            case 4:
                buttonDrawable = passThroughDrawable(getResources().getDrawable(R.drawable.dial));
                button.setText(R.string.dial);
                if (record == null) {
                    isEnable = true;
                } else {
                    if (record.getPhone() == null
                            || (record.getPhone() != null && record.getPhone().isEmpty())) {
                        // 有記錄，但是沒有紀錄電話號碼
                        isEnable = false;
                    }
                }
                break;
            case 5:
                buttonDrawable = passThroughDrawable(getResources().getDrawable(R.drawable.report));
                button.setText(R.string.error_reporting);
                if (record == null) {
                    isEnable = true;
                } else {
                    int recordType = record.getType();
                    switch (recordType) {
                        case 0:
                        case 2:
                            isEnable = true;
                            break;
                        default:
                            isEnable = false;
                            break;
                    }
                }
            default:
                break;

        }
        button.setCompoundDrawablesWithIntrinsicBounds(null, buttonDrawable, null, null);

        if (isEnable) {
            button.setAlpha(1f);
            button.setEnabled(true);
        } else {
            button.setAlpha(.5f);
            button.setEnabled(false);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (actionIndex) {
                    case 0:
                        openPeripheryList();
                        break;
                    case 1:
                        addFavoriteDialog();
                        break;
                    case 2:
                        saveAsHome();
                        break;
                    case 3:
                        saveAsOffice();
                        break;
                    case 4:
                        final PoiMarker rec = activity.getMapView().getSelectedRecord();
                        if (rec.getPhone() != null
                                && !rec.getPhone().isEmpty()) {
                            phoneNumber = rec.getPhone().replace("-", "");
                            setFirstPhoneNumber(phoneNumber);
                            Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phoneNumber));
                            activity.startActivity(intent);
                        }
                        break;
                    case 5:
                        reportSelectedRecord();
                        break;
                    default:
                        break;
                }
            }
        });
        return button;
    }

    /**
     * Create (stored), then add: the new itinerary exists before the record is appended.
     */
    public void openMyItinerary() {
        // createEmptyItinerary replaces the working itinerary before the selected record is added,
        // so the itinerary opened here holds just this destination.
        itineraryManager.createEmptyItinerary();
        itineraryManager.addRecordToCurrentItinerary(activity.getMapView().getSelectedRecord());

        // The bundle names the title resource and the list adapter context that the itinerary
        // screen reads. CLEAR_TOP drops any screens stacked above an existing instance.
        Bundle bundle = new Bundle();
        bundle.putInt("TopActionBarId", R.string.itinerary_mine);
        bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.myItineraryDestinationContextName);
        commManager.startActivityWithBundleAndFlags(activity, bundle, ActivityLauncher.MY_ITINERARY_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * The destination is stored in the working itinerary and the planner synced before the detail
     * page opens, so it reads the updated data.
     */
    private void openCurrentItinerary() {
        itineraryManager.appendRecordToItinerary(activity.getMapView().getSelectedRecord());
        itineraryManager.syncRoutePlanner(itineraryManager.getWorkingItinerary().getItems());
        // itinerary_current_page tells the detail screen to show the working itinerary, titled
        // with itinerary_current.
        Bundle bundle = new Bundle();
        bundle.putInt("TopActionBarId", R.string.itinerary_current);
        bundle.putBoolean("itinerary_current_page", true);
        bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.itineraryDestinationContextName);
        commManager.startActivityWithBundleAndFlags(activity, bundle, ActivityLauncher.ITINERARY_DETAIL_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Maps record fields onto the POI report form: the name comes from address, the address from
     * title, the two city fields from provider and iconName, and the coordinates from sortOrder
     * and priority. A null group id is sent as local id 0.
     */
    private void reportPoi(PoiMarker rec) {
        Bundle b = new Bundle();
        b.putInt("TopActionBarId", R.string.report_type_poi);
        if (rec.getGroupId() == null) {
            b.putLong("RecordLocalObjectId", 0);
        } else {
            b.putLong("RecordLocalObjectId", rec.getGroupId());
        }
        b.putInt("RecordType", rec.getType());
        b.putString("RecordName", rec.getAddress());
        b.putString("RecordAddr", rec.getTitle());
        b.putString("RecordPhone", rec.getPhone());
        b.putString("RecordHighCity", rec.getProvider());
        b.putString("RecordLowCity", rec.getIconName());
        b.putInt("RecordLongitude", rec.getSortOrder());
        b.putInt("RecordLatitude", rec.getPriority());
        commManager.startActivityForTask(activity, b, ActivityLauncher.POI_REPORT_CLASS_NAME);
    }

    /**
     * The road report sends only the name, the city (from label), the coordinates and the local
     * id. A null group id is again sent as 0.
     */
    private void reportRoad(PoiMarker rec) {
        Bundle b = new Bundle();
        b.putInt("TopActionBarId", R.string.report_type_road);
        if (rec.getGroupId() == null) {
            b.putLong("RecordLocalObjectId", 0);
        } else {
            b.putLong("RecordLocalObjectId", rec.getGroupId());
        }
        b.putString("RecordName", rec.getAddress());
        b.putString("RecordCity", rec.getLabel());
        b.putInt("RecordLongitude", rec.getSortOrder());
        b.putInt("RecordLatitude", rec.getPriority());
        commManager.startActivityForTask(activity, b, ActivityLauncher.ROAD_REPORT_CLASS_NAME);
    }

    /**
     * List adapter for six point actions. The labels come from a string array and the icons are
     * decoded once in the constructor, in the same order as the action indexes. getView grays out
     * the dial and report rows when they cannot apply to the current record.
     */
    @Deprecated
    private static class PointInfoAdapter extends BaseAdapter {

        static class ViewHolder {
            TextView label;
            ImageView icon;
            ImageView divider;
        }

        PolnavMapActivity activity;
        private LayoutInflater inflater;
        private String[] labels;
        private List<Bitmap> icons = new ArrayList<>();

        public PointInfoAdapter(PolnavMapActivity activity) {
            this.activity = activity;
            inflater = LayoutInflater.from(activity);
            labels = activity.getResources().getStringArray(R.array.point_info_list_item);
            icons.add(BitmapFactory.decodeResource(activity.getResources(), R.drawable.periphery));
            icons.add(BitmapFactory.decodeResource(activity.getResources(), R.drawable.add_to_favorite));
            icons.add(BitmapFactory.decodeResource(activity.getResources(), R.drawable.save_as_home));
            icons.add(BitmapFactory.decodeResource(activity.getResources(), R.drawable.save_as_office));
            icons.add(BitmapFactory.decodeResource(activity.getResources(), R.drawable.dial));
            icons.add(BitmapFactory.decodeResource(activity.getResources(), R.drawable.report));
        }

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return labels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.map_view_point_info_listview_item_view, null);
                viewHolder = new ViewHolder();
                viewHolder.label = (TextView) convertView.findViewById(R.id.map_view_listview_item_text);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.map_view_listview_item_img);
                viewHolder.divider = (ImageView) convertView.findViewById(R.id.map_view_listview_divider);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.label.setText(" " + labels[position]);
            viewHolder.icon.setImageBitmap(icons.get(position));

            // The filter, alpha and text color are reset first because convertView may be a
            // recycled row that was grayed for another position.
            viewHolder.icon.setColorFilter(null);
            viewHolder.icon.setImageAlpha(255);
            viewHolder.label.setTextColor(ContextCompat.getColor(activity, android.R.color.white));
            // 在此更新下方選單按鍵顯示狀態
            PoiMarker record = activity.getMapView().getSelectedRecord();
            // An early return keeps the normal look. Rows 0 to 3 always keep it, row 4 only with a
            // phone, and row 5 only for types 0 and 2. Every other case falls through to the
            // grayscale styling.
            switch (position) {
                case 4:
                    if (record.getPhone() == null
                            || (record.getPhone() != null && record.getPhone().isEmpty())) {
                        // 沒有電話號碼，則無法打電話
                    } else {
                        return convertView;
                    }
                    break;
                case 5:
                    int recordType = record.getType();
                    switch (recordType) {
                        case 0:
                        case 2:
                            return convertView;
                        default:
                            break;
                    }
                    break;
                default:
                    return convertView;
            }
            // 圖示改為灰階
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 removes all color. Icon alpha 128 and a white label at alpha 128 then
            // dim the row to about half strength.
            matrix.setSaturation(0);
            ColorMatrixColorFilter matrixColorFilter = new ColorMatrixColorFilter(matrix);
            viewHolder.icon.setColorFilter(matrixColorFilter);
            viewHolder.icon.setImageAlpha(128);
            viewHolder.label.setTextColor(Color.argb(128, 255, 255, 255));
            return convertView;
        }
    }

    @Deprecated
    private AdapterView.OnItemClickListener poiActionItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions map to the same actions as the button indexes in bindPointInfoButtons,
            // dial included.
            switch (position) {
                case 0:
                    openPeripheryList();
                    break;
                case 1:
                    addFavoriteDialog();
                    break;
                case 2:
                    saveAsHome();
                    break;
                case 3:
                    saveAsOffice();
                    break;
                case 4:
                    final PoiMarker rec = activity.getMapView().getSelectedRecord();
                    if (rec.getPhone() != null
                            && !rec.getPhone().isEmpty()) {
                        phoneNumber = rec.getPhone().replace("-", "");
                        setFirstPhoneNumber(phoneNumber);
                        Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phoneNumber));
                        activity.startActivity(intent);
                    }
                    break;
                case 5:
                    reportSelectedRecord();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * clearSelectedPoi runs before back navigation, so an event selection is cleared from the map
     * first. If the intent marked this screen as a POI selection, the application is told through
     * setSelectedPoiBack(true) before onBackPressed.
     */
    protected ActionBar.Action backActionListener = new ActionBar.Action() {
        @Override
        public void performAction(View view) {
            clearSelectedPoi();
            selectedPoi = activity.getIntentExtras().getBoolean("selected_poi", false);
            if (selectedPoi) {
                MobileApplication.getInstance().setSelectedPoiBack(true);
            }
            activity.onBackPressed();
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
    /**
     * Clears any event selection, then starts the home activity through commManager.
     */
    protected ActionBar.Action homeActionListener = new ActionBar.Action() {
        @Override
        public void performAction(View view) {
            clearSelectedPoi();
            commManager.startHomeActivity(activity);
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
    /**
     * Switches between FeatureView and FeatureViewOption. It does nothing while navigating or with
     * an event POI, and other modes are left unchanged.
     */
    private final ActionBar.Action menuActionListener = new ActionBar.Action() {
        @Override
        public void performAction(View view) {
            String layer = activity.getMapView().getCurrentMode();
            if (NavigationState.getInstance().isNavigating() || activity.isEventPoiSelected()) {
                return;
            }
            if ("FeatureView".equals(layer)) {
                activity.getMapView().setMapMode("FeatureViewOption");
            } else if ("FeatureViewOption".equals(layer)) {
                activity.getMapView().setMapMode("FeatureView");
            }
        }

        @Override
        public int getBackgroundResId() {
            return 0;
        }

        @Override
        public int getDrawable() {
            return R.drawable.actionbar_more_selector;
        }
    };
    /**
     * Reloaded from the selected_poi intent extra each time the back action runs.
     */
    boolean selectedPoi = false;
    /**
     * Key of the directional image currently shown; an empty string means none is shown.
     */
    private String currentDirectionalKey = "";

    private final View.OnClickListener compassClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The idle timer restarts only when the map is in moving mode. Rotation is then reset
            // to 0 and the map redrawn before the north-up popup animates.
            if (activity.isMovingInMapView()) {
                activity.restartIdleTimer();
            }
            mainController.getMapViewPanel().SetRotate(0);
            switchingPopupText.setText(R.string.north_up_2d);
            mainController.redraw();
            animateSwitchingPopup();
        }
    };
    /**
     * Attached to the point button, which shows when the selected point lies off screen. It
     * centers the map on the point, refreshes the panel, then calls updatePointPosition(true) so
     * the marker is placed and the map panned clear of the popup.
     */
    private final View.OnClickListener fitViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mainController.getMapViewPanel()
                    .SetCenterXY(selectedPoint.x, selectedPoint.y)
            ;
            mainController.redraw();
            updatePointInfo();
            Log.d("viewPoint", "bAutoMoveToFitView 666");
            updatePointPosition(true);
            activity.getMapView()
                    .setMapMode("FeatureView");
        }
    };
    /**
     * Fetches the car position into the shared pointers, centers on it and turns off best-fit
     * mode, since the view no longer frames the route.
     */
    private final View.OnClickListener currentPositionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mainController.getNaviEngine()
                    .GetCurrentCarPos(carXPointer, carYPointer)
            ;
            mainController.getMapViewPanel()
                    .SetCenterXY(carXPointer.get(), carYPointer.get())
            ;
            mainController.redraw();
            activity.getMapView()
                    .disableBestFitMode();
        }
    };
    /**
     * Same sequence as the point button, triggered by tapping the marker itself.
     */
    private final View.OnClickListener pointClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mainController.getMapViewPanel()
                    .SetCenterXY(selectedPoint.x, selectedPoint.y)
            ;
            mainController.redraw();
            updatePointInfo();
            updatePointPosition(true);
            activity.getMapView()
                    .setMapMode("FeatureView");
        }
    };
    /**
     * The click is logged before the disabled check, so it is logged even when no action follows.
     * handleRouteRequest runs before the feature action starts.
     */
    private final View.OnClickListener pointFeatureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The click is logged with the record's address. A JSON failure is only printed and
            // does not stop the action.
            SelectionInfo selectionInfo = new SelectionInfo();
            String strClickObj = activity.getMapView().getSelectedRecord().getAddress();
            selectionInfo.setSelectedString(strClickObj);
            try {
                LoggerManager.getInstance().logLayerAction("FeatureViewLayer", selectionInfo.toJson().toString(), "Click");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mainController.getCommonConfigures().isFeatureViewDisabled()) {
                return;
            }
            MultiRouteManager.getInstance().handleRouteRequest(activity);
            activity.getMapView()
                    .startNaviMode()
            ;
        }
    };
    private final View.OnClickListener routeFromCoordinateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Builds a coordinate feature from the record's level and score. The reason pointer is
            // preset to 0 and is read only when CanRoute returns false.
            Polnav6.CSdkFeature feature = mainController.getDbFinder()
                    .CreateCoordinateFeature(activity.getMapView().getSelectedRecord().getLevel(),
                            activity.getMapView().getSelectedRecord().getScore())
            ;

            IntPointer reason = new IntPointer(1).put(0);
            boolean canRoute =
                    mainController.getRoutePlanner()
                            .CanRoute(feature, reason)
            ;
            if (canRoute) {
                // With a non-empty working itinerary that already holds this destination, dialog 6
                // is shown. In every other case, tryRouteToPoint decides.
                if (itineraryManager.getWorkingItinerary().getItems().size() >= 1) {
                    // 有相同的目的地
                    if (itineraryManager.containsDestination(activity.getMapView()
                            .getSelectedRecord())) {
                        activity.showDialogById(6);
                    } else {
                        tryRouteToPoint();
                    }
                } else {
                    tryRouteToPoint();
                }
            } else {
                // 顯示錯誤訊息
                int errorReason = reason.get();
                // Failure reason 2 shows dialog 43, reason 3 shows dialog 19, and any other reason
                // shows dialog 18.
                switch (errorReason) {
                    case 2:
                        activity.showDialogById(43);
                        break;
                    case 3:
                        activity.showDialogById(19);
                        break;
                    default:
                        activity.showDialogById(18);
                        break;
                }
            }
        }
    };
    private final View.OnClickListener itineraryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A destination already in a non-empty itinerary shows dialog 6. Otherwise, dialog 48
            // appears when isPlanarGuide is false, and openMyItinerary runs when it is true.
            if (itineraryManager.getWorkingItinerary().getItems()
                    .size() > 0) {
                // 如果以前有加過行程
                if (itineraryManager.containsDestination(activity.getMapView()
                        .getSelectedRecord())) {
                    // 且有相同的目的地
                    activity.showDialogById(6);
                } else {
                    if (!MultiRouteManager.getInstance().isPlanarGuide(activity)) {
                        activity.showDialogById(48);
                    } else {
                        openMyItinerary();
                    }
                }
            } else {
                if (!MultiRouteManager.getInstance().isPlanarGuide(activity)) {
                    activity.showDialogById(48);
                } else {
                    openMyItinerary();
                }
            }
        }
    };
    private final View.OnClickListener setStartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads the cursor's world position into the shared scratch pointers and makes it the
            // route start. No redraw follows here.
            mainController.getMapViewPanel().GetCursorXY(scratchX, scratchY);

            Polnav6.CSdkFeature feature = mainController.getDbFinder().CreateCoordinateFeature(scratchX.get(), scratchY.get());

            mainController.getNaviEngine().GetRoutePlanner().SetStart(feature);
        }
    };
    private final View.OnClickListener zoomInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When the marker is visible, the cursor is set on the selected point, with World2Dev
            // supplying its device coordinates. Otherwise the cursor is set at the map center. The
            // zoom animation starts after that, and best-fit mode is cleared.
            if (activity.isMovingInMapView()) {
                activity.restartIdleTimer();
            }
            if (pointImageView.isShown()) {
                mainController.getMapViewPanel()
                        .World2Dev(selectedPoint.x, selectedPoint.y, carX, carY);
                mainController.getMapViewPanel()
                        .SetCursorXY(selectedPoint.x, selectedPoint.y, carX.get(), carY.get());
            } else {
                // Get current center position
                mainController.getMapViewPanel()
                        .GetCenterXY(scratchX, scratchY);

                mainController.getMapViewPanel()
                        .World2Dev(scratchX.get(), scratchY.get(), carX, carY);

                // Set the cursor at the center
                mainController.getMapViewPanel()
                        .SetCursorXY(scratchX.get(), scratchY.get(), carX.get(), carY.get());
            }
            mainController.animateZoomInFromMap(activity);
            setBestFitMode(false);
        }
    };
    private final View.OnClickListener zoomOutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Mirrors the zoom-in listener: the cursor goes to the visible marker or else the map
            // center, then the zoom-out animation starts and best-fit mode is cleared.
            if (activity.isMovingInMapView()) {
                activity.restartIdleTimer();
            }
            if (pointImageView.isShown()) {
                mainController.getMapViewPanel()
                        .World2Dev(selectedPoint.x, selectedPoint.y, carX, carY);
                mainController.getMapViewPanel()
                        .SetCursorXY(selectedPoint.x, selectedPoint.y, carX.get(), carY.get());
            } else {
                // Get current center position
                mainController.getMapViewPanel()
                        .GetCenterXY(scratchX, scratchY);

                mainController.getMapViewPanel()
                        .World2Dev(scratchX.get(), scratchY.get(), carX, carY);

                // Set the cursor at the center
                mainController.getMapViewPanel()
                        .SetCursorXY(scratchX.get(), scratchY.get(), carX.get(), carY.get());
            }
            mainController.animateZoomOutFromMap(activity);
            setBestFitMode(false);
        }
    };
    protected View.OnClickListener peripheryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same steps as openPeripheryList: the current record is handed over, the mode is
            // reset, and the periphery screen starts with request code 1005 and CLEAR_TOP.
            PoiMarker rec = activity.getMapView().getSelectedRecord();
            mainController.setCurrentRecord(rec);
            activity.getMapView().setMapMode("FeatureView");
            ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.periphery);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.peripheryCategoryContextName);
            mainController.fillCursorBundle(bundle, 1);
            activityLauncher.startActivityWithRequestCodeAndFlags(activity, bundle,
                    1005, ActivityLauncher.PERIPHERY_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
    };
    private final View.OnClickListener saveHomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The mode is reset before saving. The toast uses the clicked view's context.
            activity.getMapView().setMapMode("FeatureView");
            mainController.saveHomeFavorite(activity.getMapView().getSelectedRecord());
            ToastManager.getInstance().showResToastWithDuration(view.getContext(), R.string.had_save_as_home, Toast.LENGTH_SHORT);
        }
    };
    private final View.OnClickListener saveOfficeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.getMapView().setMapMode("FeatureView");
            mainController.saveOfficeFavorite(activity.getMapView().getSelectedRecord());
            ToastManager.getInstance().showResToastWithDuration(view.getContext(), R.string.had_save_as_office, Toast.LENGTH_SHORT);
        }
    };

    private final View.OnClickListener addFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike addFavoriteDialog, which uses the address, this listener prefills the name
            // field and falls back to the record's name.
            final PoiMarker record = activity.getMapView().getSelectedRecord();
            if (canAddFavorite()) {
                DialogHelper.showEditTextDialog(activity,
                        ResourceHelper.getInstance().getString(R.string.add_to_favorite),
                        record.getName(),
                        R.string.empty_name,
                        R.string.save,
                        new DialogHelper.TextInputCallback() {
                            @Override
                            public void onResult(DialogInterface dialog, int which, String text) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    addToFavoriteRecord(record, text);
                                }
                            }
                        },
                        false);
            } else {
                addToFavoriteRecord(record, record.getName());
            }
        }
    };
    private final View.OnClickListener reportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Picks the report type by the record's type field, 0 for POI and 2 for road. The
            // offline check and the mode reset happen as in reportSelectedRecord.
            activity.getMapView().setMapMode("FeatureView");
            if (!ConnectionUtils.isNetworkConnected(activity)) {
                ToastManager.getInstance().showResToastWithDuration(activity, R.string.no_internet, Toast.LENGTH_SHORT);
            } else {
                PoiMarker rec = activity.getMapView().getSelectedRecord();
                int recType = rec.getType();
                switch (recType) {
                    case 0:
                        reportPoi(rec);
                        break;
                    case 2:
                        reportRoad(rec);
                        break;
                    default:
                        break;
                }
            }
        }
    };
    private final View.OnClickListener bestFitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Restarts the idle timer when in moving mode, then frames the route through
            // showBestFit.
            if (activity.isMovingInMapView()) {
                activity.restartIdleTimer();
            }
            showBestFit();
        }
    };
    private final View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the more-option panel by switching the map mode.
            activity.getMapView().setMapMode("FeatureViewOption");
        }
    };
    private final View.OnClickListener closeAdvertisingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the advertisement and deletes its log row through dismissAdvertisement.
            dismissAdvertisement();
        }
    };
    private final View.OnTouchListener advertisingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns true for every event, so the WebView never handles touches itself and only
            // ACTION_UP acts. When online, the log's URL opens and the advertisement is dismissed.
            // When offline, a toast shows and the popup stays.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (ConnectionUtils.isNetworkConnected(activity)) {
                    activity.openUrl(tripAdvisorLog.getUrl());
                    dismissAdvertisement();
                } else {
                    ToastManager.getInstance().showResToastWithDuration(activity, R.string.no_internet, Toast.LENGTH_SHORT);
                }
            }
            return true;
        }
    };
    protected View.OnClickListener selectPoiListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // map_turn_display is written false into the intent before the check. The list screen
            // opens with request code 1004 only for a map pick (group id 0, not from a POI list)
            // when more than one POI is selected.
            activity.getIntent().putExtra("map_turn_display", false);
            int poiCount = mainController.getMapViewPanel().GetSelectedPOICount();
            PoiMarker record = activity.getMapView().getSelectedRecord();
            boolean bMultiplePOI = false;
            if (record.getGroupId() == null) {
                bMultiplePOI = false;
            } else if (0L == record.getGroupId()
                    .longValue() && !fromSelectPoi) {
                bMultiplePOI = true;
            }
            if (poiCount > 1 && bMultiplePOI) {
                // 顯示表列POI
                ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
                Bundle bundle = new Bundle();
                bundle.putString("top_action_bar_name", record.getAddress());
                bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.mapPointMoreInfoContextName);
                activityLauncher.startActivityByClassName(activity, bundle, 1004, ActivityLauncher.LIST_ITEM_CLASS_NAME);
            }
        }
    };

    /**
     * Setup order: action bar actions, click listeners, the switching animation, initViews
     * (advertising popup, event views, vehicle icon), then the pixel dimensions. In truck mode the
     * more-option popup sits higher, with a vertical bias of 0.15 in portrait and 0.4 in
     * landscape, where 0 is top and 1 is bottom.
     */
    public MapViewLayer(Activity activity, int layoutId) {
        super(activity, layoutId);

        setupActionBarButtons();
        setupClickListeners();
        setupSwitchingAnimation();
        initViews();
        readDimensions();

        Bundle bundle = this.activity.getIntentExtras();
        boolean IS_TRUCK_MODE = bundle.getBoolean("is_truck_mode", false);
        if (IS_TRUCK_MODE) {
            ConstraintLayout.LayoutParams poiMoreOptionLayout =
                    (ConstraintLayout.LayoutParams) moreOptionPopupLayout.getLayoutParams();
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {
                poiMoreOptionLayout.verticalBias = 0.15f;
            } else {
                poiMoreOptionLayout.verticalBias = 0.4f;
            }
        }

    }

    public int getActionbarHeight() {
        return actionBarHeight;
    }

    public int getStartNaviLayoutHeight() {
        return startNaviLayoutHeight;
    }

    public void setFromSelectPoiList(boolean bFromSelectPoiList) {
        // A true value keeps a POI chosen from a list from being treated as a multi-POI map pick,
        // until getPointInfo resets it.
        fromSelectPoi = bFromSelectPoiList;
    }

    protected void setupClickListeners() {
        // The traffic button receives exitClickListener from the base layer. The point action
        // layout starts with pointFeatureClickListener, and setPointActionClickListener can swap
        // it later.
        trfButton.setOnClickListener(exitClickListener);
        setStartButton.setOnClickListener(setStartClickListener);
        zoomInButton.setOnClickListener(zoomInClickListener);
        zoomOutButton.setOnClickListener(zoomOutClickListener);
        compassLayout.setOnClickListener(compassClickListener);
        pointButton.setOnClickListener(fitViewClickListener);
        pointImageView.setOnClickListener(pointClickListener);
        pointActionLayout.setOnClickListener(pointFeatureClickListener);
        bestFitButton.setOnClickListener(bestFitClickListener);
        currentPositionButton.setOnClickListener(currentPositionClickListener);
        pointInfoMoreButton.setOnClickListener(selectPoiListClickListener);
    }

    protected void setupActionBarButtons() {
        // In truck mode no home action is added, so only back and the menu appear.
        actionBar.setBackAction(backActionListener);
        if (!activity.getIntentExtras().getBoolean("is_truck_mode")) {
            actionBar.setHomeAction(homeActionListener);
            actionBar.setGoHomeAction(activity);
        }
        actionBar.addAction(menuActionListener);
    }

    private void setupSwitchingAnimation() {
        // Alpha goes from 0 to 1 over 300 ms, and fillAfter keeps the end alpha after each run.
        // The layout starts GONE until animateSwitchingPopup shows it.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(ANIMATION_DURATION_MS);
        animation.setFillAfter(true);
        animation.setInterpolator(new ReversibleInterpolator());
        switchingPopupLayout.setAnimation(animation);
        switchingPopupLayout.setVisibility(View.GONE);
    }

    protected void initViews() {
        scaleText = (TextView) findViewById(R.id.map_view_scale_text);
        compassView = (ImageView) findViewById(R.id.map_view_compass_image);
        DisplayMetrics metrics = activity.getResources()
                .getDisplayMetrics();
        Display activityDisplay = activity.getWindowManager()
                .getDefaultDisplay();
        // The popup layout is inflated with no parent, so its size comes only from the measure
        // call and the params set below.
        View popupView = LayoutInflater.from(activity)
                .inflate(R.layout.map_navi_advertising_popupwindow, null);
        advertisingWebView = (WebView) popupView
                .findViewById(R.id.map_navi_advertising_webview);
        advertisingWebView.setBackgroundColor(ContextCompat
                .getColor(activity, android.R.color.transparent));
        advertisingWebView.setOnTouchListener(advertisingTouchListener);
        View cancelButtonView = popupView
                .findViewById(R.id.map_navi_dismiss_advertising_button);

        Point dim = new Point();
        activityDisplay.getSize(dim);

        float density = metrics.density;

        // Converts the screen size to dp. When either side is under 360 dp, the popup becomes a
        // square of the smaller side, and the WebView is 32 dp smaller. Example: 320 by 640 dp at
        // density 2 gives a 640 px parent and a 576 px WebView.
        int physicalWidth = (int) (dim.x / density);
        int physicalHeight = (int) (dim.y / density);

        if (physicalWidth < 360 || physicalHeight < 360) {
            int minSize = Math.min(physicalWidth, physicalHeight);
            View webViewParent = popupView.findViewById(R.id.map_navi_advertising_webview_layout);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webViewParent.getLayoutParams();
            layoutParams.width = (int) (minSize * density);
            layoutParams.height = (int) (minSize * density);
            layoutParams = (FrameLayout.LayoutParams) advertisingWebView.getLayoutParams();
            layoutParams.width = (int) ((minSize - 32) * metrics.density);
            layoutParams.height = (int) ((minSize - 32) * metrics.density);
        }

        popupView.measure(dim.x, dim.y);

        // The popup window takes the size the content measured to.
        advertisingPopup = new PopupWindow(popupView,
                popupView.getMeasuredWidth(), popupView.getMeasuredHeight());
        cancelButtonView.setOnClickListener(closeAdvertisingClickListener);


        // Set zoom button alpha value from layout config file
        int buttonAlpha = activity.getResources().getInteger(R.integer.zoom_button_alpha);
        zoomInButton.getBackground().setAlpha(buttonAlpha);
        zoomOutButton.getBackground().setAlpha(buttonAlpha);

        //event poi
        eventInfoContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        eventPoiIcon = (ImageView) eventInfoContainer.findViewById(R.id.event_poi_icon);
        eventPoiCenterIcon = (ImageView) eventInfoContainer.findViewById(R.id.event_poi_center_icon);
        eventPoiTitle = (TextView) eventInfoContainer.findViewById(R.id.event_poi_title);
        eventPoiSubtitle = (TextView) eventInfoContainer.findViewById(R.id.event_poi_subtitle);
        eventPoiUpdateTime = (TextView) eventInfoContainer.findViewById(R.id.event_poi_update_time);
        // Sets the point action icon for the current vehicle and purchases as soon as the views
        // exist.
        updateVehicleIcon();
    }

    public boolean isAdvertisingShowing() {
        // Relies on initViews having created the popup.
        return advertisingPopup.isShowing();
    }

    public boolean isBestFitMode() {
        return activity.getMapView().getViewState().bestFitMode;
    }

    protected void readDimensions() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        Resources resources = this.getResources();
        // Reads the four pixel sizes used when placing the marker, the popup and the best-fit
        // area.
        actionBarHeight = resources.getDimensionPixelSize(R.dimen.actionbar_height);
        startNaviLayoutHeight = resources.getDimensionPixelSize(R.dimen.start_navi_layout_height);
        pointSize = resources.getDimensionPixelSize(R.dimen.mapview_point_size);
        pointPopupHeight = resources.getDimensionPixelSize(R.dimen.map_view_point_popup_layout_height);
    }

    public void updatePointPosition(boolean bAutoMoveToFitView) {
        // With no point selected (the sentinel), nothing is shown or moved.
        if (selectedPoint.x == INVALID_COORDINATE) {
            return;
        }

        // World2Dev writes the point's device coordinates into the inherited carX and carY
        // pointers. Device y counts from the bottom, so it is flipped: with screenHeight 1920 and
        // carY 400, viewY = 1520.
        mainController.getMapViewPanel()
                .World2Dev(selectedPoint.x, selectedPoint.y, carX, carY);

        int viewX = carX.get();
        int viewY = screenHeight - carY.get();

        // 判定點按鈕或指示點圖示的顯示狀況
        boolean bOutsideBound = false;
        boolean bEnterFeatureView = false;

        // A point over the action bar counts as off screen. For example, with actionBarHeight 168
        // and viewY 100, the off-screen point button shows instead of the marker.
        if ((viewX < 0 || screenWidth < viewX)
                || (actionBarHeight > viewY || screenHeight < viewY)) {
            // 座標在可視範圍外
            bOutsideBound = true;
        } else {
            bOutsideBound = false;
        }

        if (NavigationState.getInstance().isNavigating() || activity.isEventPoiSelected()) {
            // 在導航狀態下不作用
            bEnterFeatureView = true;
        } else {
            bEnterFeatureView = false;
        }

        Log.d("test1122","bOutsideBound[ "+bOutsideBound+" ]");
        // The point button shows only when off screen and the marker only when on screen. Neither
        // shows while navigating or with an event POI.
        setViewVisibility(pointButton, (bOutsideBound && !bEnterFeatureView), true);
        setViewVisibility(pointImageView, (!bOutsideBound && !bEnterFeatureView), true);

        String nowLayerName = activity.getMapView()
                .getCurrentMode();

        if (!bEnterFeatureView) {
            // 更新指示點位置
            if (lastPoint.x != viewX || lastPoint.y != viewY
                    || bAutoMoveToFitView) {
                Log.d("viewPoint","bAutoMoveToFitView -2");
                positionPointView(viewX, viewY, bAutoMoveToFitView);
            }
        }

        lastPoint.set(viewX, viewY);
    }

    public void showBestFit() {
        // The map panel is first shrunk vertically to leave room for the action bar. For example,
        // 1920 px high with a 168 px bar gives a ratio of 0.9125. GetBestFitMap then computes the
        // center and zoom with a 0.7 factor.
        int viewHeight = screenHeight;
        float ratio = (float) (viewHeight - actionBarHeight) / (float) viewHeight;
        mainController.setMapViewPanelSize(0, 0, 1f, ratio);
        if (mainController.getRoutePlanner()
                .GetBestFitMap(scratchX, scratchY, bestFitZoomPointer, 0.7f)) {
            // On success, the auto-return timer stops so the map does not jump back, the center
            // and zoom are applied, the heading state is set to 0, the best_fit title is shown and
            // the flag is set. If GetBestFitMap fails, only the panel resize above takes effect.
            if (activity.getMapView()
                    .getAutoReturnTimer()
                    .isRunning()) {
                activity.getMapView()
                        .getAutoReturnTimer()
                        .stop();
            }
            mainController.getMapViewPanel()
                    .SetCenterXY(scratchX.get(), scratchY.get());
            mainController.setZoomScale((float) bestFitZoomPointer.get());
            mainController.getMapViewPanel()
                    .SetHeadingState(0);
            setActionBarTitle(R.string.best_fit);
            setBestFitMode(true);
            mainController.redraw();
        }
    }

    public void updateEventInfo(int eventType, String location, String desc, String updateTime) {
        // Returns quietly if any event view is missing. The icon is chosen through the label key
        // that EventManager gives for the type.
        if (eventPoiIcon == null
                || eventPoiTitle == null
                || eventPoiSubtitle == null
                || eventPoiCenterIcon == null
                || eventPoiUpdateTime == null) {
            return;
        }
        EventManager eventMngr = EventManager.INSTANCE;
        String eventLabelKey = eventMngr.getEventTypeLabel(eventType);
        eventPoiIcon.setImageResource(eventMngr.getEventIconRes(eventLabelKey));
        // 填充坐標位置
        if (location.equalsIgnoreCase("anonymous_road")) {
            location = activity.getString(R.string.anonymous_road);
        }
        eventPoiTitle.setText(location);
        // 填充事件的描述
        eventPoiSubtitle.setText(desc);
        eventPoiUpdateTime.setText(activity.getString(R.string.turn_list_event_item_update_time, updateTime));
    }

    protected void updateMoveDirectional() {
        // Does nothing outside move mode, so the directional image keeps its last state there.
        if (!activity.getMapView().isMoveMode()) {
            return;
        }

        String currentKey = activity.getMapView()
                .getViewState().directionalKey;
        boolean isShow = activity.getMapView().getViewState().directionalVisible;
        // A new non-empty key hides the old image and shows the new one. The view id name is built
        // from the key: key "abc" resolves "map_view_move_directional_abc_image". An empty key
        // changes nothing here.
        if (!currentKey.isEmpty() && !currentKey.equals(currentDirectionalKey)) {
            String newDirectionalText = MOVE_DIRECTIONAL_PREFIX + currentKey + MOVE_DIRECTIONAL_SUFFIX;
            String oldDirectionalText = MOVE_DIRECTIONAL_PREFIX + currentDirectionalKey + MOVE_DIRECTIONAL_SUFFIX;
            if (!currentDirectionalKey.isEmpty()) {
                View oldMoveDirectional = findViewById(ResourceHelper.getInstance().getResourceId(oldDirectionalText, "id"));
                setViewVisibility(oldMoveDirectional, false, true);
            }

            View newMoveDirectional = findViewById(ResourceHelper.getInstance().getResourceId(newDirectionalText, "id"));
            setViewVisibility(newMoveDirectional, true, true);
            currentDirectionalKey = currentKey;
        }

        // When the view state hides the indicator, the current image is hidden and the key
        // cleared, so the same key shows again later.
        if (!isShow && !currentDirectionalKey.isEmpty()) {
            String oldDirectionalText = MOVE_DIRECTIONAL_PREFIX + currentDirectionalKey + MOVE_DIRECTIONAL_SUFFIX;
            View oldMoveDirectional = findViewById(ResourceHelper.getInstance().getResourceId(oldDirectionalText, "id"));
            setViewVisibility(oldMoveDirectional, false, true);
            currentDirectionalKey = "";
        }

        setViewVisibility(moveDirectionalLayout, isShow, true);
    }

    public void updatePointInfo() {
        // Fills the info panel from one of three sources: the intent extras when an event POI was
        // selected, selectionBundle while navigating at a zoom below 20, or otherwise the selected
        // record. Only the record branch updates selectedPoint, the more-option texts, the buttons
        // and the title.
        if (activity.isEventPoiSelected()) {
            pointInfoMoreButton.setVisibility(View.GONE);
            setActionBarTitle(R.string.event_point_of_information_title);
            // The event branch centers the map on the event and titles it with the street name
            // that the finder gives for those coordinates.
            int eventPoiLongitude = activity.getIntent().getIntExtra("lngOfSelectedItem", 0);
            int eventPoiLatitude = activity.getIntent().getIntExtra("latOfSelectedItem", 0);
            eventLongitude = eventPoiLongitude;
            eventLatitude = eventPoiLatitude;
            eventPoiType = activity.getIntent().getIntExtra("event_poi_type", 0);
            String eventSubtitle = activity.getIntent().getStringExtra("event_poi_desc");
            String updateTime = activity.getIntent().getStringExtra("event_poi_time");
            mainController.getMapViewPanel().SetCenterXY(eventPoiLongitude, eventPoiLatitude);
            String eventTitle = mainController.getDbFinder().GetLocStreetName(eventPoiLongitude, eventPoiLatitude)
                    .getString();
            // Update title and subtitle
            updateEventInfo(eventPoiType, eventTitle, eventSubtitle, updateTime);
        } else if (NavigationState.getInstance().isNavigating()
                && mainController.getMapViewPanel().GetZoomScale() < 20) {
            // These values are the ones getPointInfo stored for a traffic event selected during
            // navigation.
            String eventId = selectionBundle.getString("event_poi_id");
            pointInfoMoreButton.setVisibility(View.GONE);
            setActionBarTitle(R.string.event_point_of_information_title);
            int eventLog = selectionBundle.getInt("lngOfSelectedItem", 0);
            int eventLat = selectionBundle.getInt("latOfSelectedItem", 0);
            eventLongitude = eventLog;
            eventLatitude = eventLat;
            eventPoiType = selectionBundle.getInt("event_poi_type", 0);
            String eventSubtitle = selectionBundle.getString("event_poi_desc");
            String updateTime = selectionBundle.getString("event_poi_time");
            String eventTitle = mainController.getDbFinder().GetLocStreetName(eventLog, eventLat)
                    .getString();
            // Update title and subtitle
            updateEventInfo(eventPoiType, eventTitle, eventSubtitle, updateTime);
        } else {
            // A record without both sortOrder and priority, the coordinates, leaves the panel as
            // it was.
            boolean IS_TRUCK_MODE = activity.getIntentExtras().getBoolean("is_truck_mode", false);
            boolean bHasBasicInfo = true;

            PoiMarker rec = activity.getMapView().getSelectedRecord();
            // 有記錄與經緯度座標
            if (rec == null) {
                bHasBasicInfo = false;
            } else if (rec.getSortOrder() == null || rec.getPriority() == null) {
                bHasBasicInfo = false;
            }
            if (bHasBasicInfo) {
                String title = rec.getAddress();

                String subtitle;
                // A phone stored as the text "null" is treated as missing, and the label is shown
                // instead.
                if (rec.getPhone() != null && !rec.getPhone().isEmpty() && !rec.getPhone().equalsIgnoreCase("null")) {
                    subtitle = rec.getPhone();
                } else {
                    subtitle = rec.getLabel();
                }

                // Titles fixed by index: 9 is home, 13 is office, and 1 is city center. Index 5
                // keeps its address unless the address is the bare coordinate text.
                int recType = rec.getIndex();
                switch (recType) {
                    case 9:
                        title = getResources().getString(R.string.my_home);
                        break;
                    case 13:
                        title = getResources().getString(R.string.my_office);
                        break;
                    case 5:
                        // Coordinate text example: sortOrder 121 and priority 25 give "121 , 25".
                        // Only an address exactly equal to that is replaced by the pair from
                        // formatCoordinatePair.
                        String formattedCoordinate =
                                String.format(Locale.US, "%d , %d"
                                        , rec.getSortOrder()
                                        , rec.getPriority());
                        if (rec.getAddress()
                                .contentEquals(formattedCoordinate)) {
                            title = mainController.formatCoordinatePair(rec.getSortOrder(),
                                    rec.getPriority());
                        }
                        break;
                    case 1:
                        title = getResources().getString(R.string.city_road_city_center);
                        break;
                    default:
                        break;

                }
                // The more button shows only for a map pick (group id 0, not from a POI list) with
                // more than one selected POI.
                int poiCount = mainController.getMapViewPanel()
                        .GetSelectedPOICount();
                boolean bMultiplePOI = false;
                if (rec.getGroupId() == null) {
                    bMultiplePOI = false;
                } else if (0L == rec.getGroupId()
                        .longValue() && !fromSelectPoi) {
                    bMultiplePOI = true;
                }
                if (poiCount > 1 && bMultiplePOI) {
                    setViewVisibility(pointInfoMoreButton, true, true);
                    pointInfoMoreButton.setBackgroundResource(R.drawable.map_view_more_button_selector);
                } else {
                    pointInfoMoreButton.setVisibility(View.GONE);
                }

                // Returns early when title and subtitle read the same as what is shown and the
                // record lies at the point already shown. Everything
                // below is then skipped, including selectedPoint, the top-priority POI, the
                // more-option texts and the button bindings.
                String previousTitle = "" + pointInfoText.getText() + pointInfoSubText.getText();
                String nextTitle = title + subtitle;
                if (previousTitle.contentEquals(nextTitle)
                        && shownInfoPoint.equals(rec.getSortOrder(), rec.getPriority())) {
                    return;
                }
                pointInfoText.setText(title);
                pointInfoSubText.setText(subtitle);
                shownInfoPoint.set(rec.getSortOrder(), rec.getPriority());
                // For a bare-coordinate record, title now becomes the generic coordinate label.
                // This changes only the more-option title below, because the panel text was
                // already set.
                switch (rec.getIndex()) {
                    // 更新點資訊的標題
                    case 5:
                        String formatedCoordinate2 =
                                String.format(Locale.US, "%d , %d"
                                        , rec.getSortOrder()
                                        , rec.getPriority());
                        if (rec.getAddress()
                                .contentEquals(formatedCoordinate2)) {
                            title = getResources().getString(R.string.coordinate);
                        }
                        break;
                    default:
                        break;
                }
                // A Taiwan POI (index 0) is marked as the top-priority POI by its group id. Every
                // other index resets the priority. A non-Taiwan POI leaves the current setting
                // alone.
                if (rec.getIndex() == 0) {
                    if (mainController.getCurrentCountryName()
                            .equals("taiwan")) {
                        // 台灣資料
                        Polnav6.sdkPOIId poiId = mainController.getDbFinder()
                                .GetPoiById(rec.getGroupId().intValue())
                        ;

                        // 把資料設定為優先顯示資料
                        mainController.getDbFinder()
                                .SetTopPriorityPOI(poiId);
                    }
                } else {
                    // 重設POI為不優先顯示
                    mainController.getDbFinder()
                            .ResetTopPriorityPOI();
                }

                // In truck mode the title, address suffix, distance and action bar title all come
                // from intent extras instead of the record.
                if (IS_TRUCK_MODE) {
                    moreOptionTitleText.setText(activity.getIntentExtras().getString("truck_reason_string"));
                } else {
                    moreOptionTitleText.setText(title);
                }

                StringBuilder address = new StringBuilder();
                // A POI that has opening-hours data shows its title field as the address; every
                // other record shows its label.
                if (rec.getIndex() == 0 && mainController.hasOpeningHours(rec)) {
                    // 是POI，且有所屬地區資料
                    address.append(rec.getTitle());
                } else {
                    address.append(rec.getLabel());
                }

                if (IS_TRUCK_MODE) {
                    address.append(",");
                    address.append(activity.getIntentExtras().getString("truck_street_name"));
                }

                moreOptionAddressText.setText(address.toString());
                moreOptionPhoneText.setText(rec.getPhone());

                // Coordinates the finder calls illegal to show leave the coordinate line empty.
                if (mainController.getDbFinder().IsCoordinateShownIllegal(rec.getSortOrder(), rec.getPriority())) {
                    moreOptionCoordinateText.setText("");
                } else {
                    moreOptionCoordinateText.setText(mainController.formatCoordinatePair(rec.getSortOrder(), rec.getPriority()));
                }

                // The car position fills the shared pointers for the distance text.
                mainController.getNaviEngine()
                        .GetCurrentCarPos(carXPointer, carYPointer)
                ;
                if (IS_TRUCK_MODE) {
                    moreOptionDistanceText.setText(activity.getIntentExtras().getString("truck_distance_string"));
                } else {
                    moreOptionDistanceText.setText(mainController.getDistanceText(
                            carXPointer.get(),
                            carYPointer.get(),
                            rec.getSortOrder(),
                            rec.getPriority()
                    ));
                }
                mainController.getAzimuthWithOffset(mainController.getConfigManager().GetCarOrientation(),
                        carXPointer.get(),
                        carYPointer.get(),
                        rec.getSortOrder(),
                        rec.getPriority()
                );
                // 座標 Int
                selectedPoint.set(rec.getSortOrder(), rec.getPriority());

                // Scrolls the action row back to its start before bindPointInfoButtons checks the
                // arrow views.
                pointInfoScroll.smoothScrollTo(0, 0);

                if (!IS_TRUCK_MODE) {
                    bindPointInfoButtons();
                }
                if (IS_TRUCK_MODE) {
                    actionBar.setTitle(activity.getIntentExtras().getString("map_action_bar_title"));
                } else {
                    updateActionBarTitle();
                }
                checkRecordType(rec);

                // A normal record closes the event container, which also stops dispatchDraw from
                // pinning the map to the event.
                if (eventInfoContainer.isShown()) {
                    eventInfoContainer.setVisibility(View.GONE);
                }
                // Truck mode hides the action group and shows the forbidden-reason image for the
                // reason type from the intent.
                if (IS_TRUCK_MODE) {
                    featureActionGroup.setVisibility(GONE);

                    int reason = activity.getIntentExtras().getInt("truck_reason_type");
                    Bitmap bitmap = mainController.toBitmap(mainController.getRoutePlanner().GetTruckForbiddenReasonImage(reason));
                    truckReasonImage.setVisibility(VISIBLE);
                    truckReasonImage.setImageBitmap(bitmap);
                } else {
                    truckReasonImage.setVisibility(GONE);
                    featureActionGroup.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Offers the newest log row created between 7 and 3 days ago. Example: a row from 5 days ago
     * qualifies, a row from 2 days ago is kept for later, and a row from 8 days ago is deleted by
     * the loop below.
     */
    public void showAdvertisement() {
        AbstractDao sessionDao = DatabaseManager.getInstance()
                .getTripAdvisorLogDao();

        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, -3);

        Date validTimeEnd = now.getTime();

        now.add(Calendar.DATE, -4);

        Date validTimeStart = now.getTime();

        List<TripAdvisorLog> availables =
                sessionDao.queryBuilder()
                        .where(TripAdvisorLogDao.Properties.createTime.lt(validTimeStart))
                        .list();

        // Deletes every row older than the start of the window.
        for (int i = 0; i < availables.size(); i++) {
            sessionDao.delete(availables.get(i));
        }
        // Takes the newest row inside the window. With none, no advertisement shows.
        tripAdvisorLog =
                (TripAdvisorLog) sessionDao.queryBuilder()
                        .where(TripAdvisorLogDao.Properties.createTime.between(validTimeStart, validTimeEnd))
                        .orderDesc(TripAdvisorLogDao.Properties.createTime)
                        .limit(1)
                        .unique();
        if (tripAdvisorLog != null) {
            // Loads the advertisement page from the local data folder.
            advertisingWebView.loadUrl("file://" + MobileApplication.dataPath + "TripAdvisor/tripadvisor_ad_tw/index.html");
            advertisingPopup.setAnimationStyle(R.style.PopupAnimation);
            advertisingPopup.setOutsideTouchable(false);
            // After 200 ms, the mask fades in and the popup opens centered, with the car image
            // view as its anchor.
            activity.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.alpha_in);
                    setViewVisible(maskImageView, true);
                    maskImageView.startAnimation(animation);
                    advertisingPopup.showAtLocation(carImageView, Gravity.CENTER, 0, 0);
                }
            }, 200);
        }
    }

    /**
     * A title handed in by the intent stays as it is.
     */
    public boolean isTitleFixed() {
        return activity.getIntentExtras().getString("map_action_bar_title") != null;
    }

    public void setActionBarVisibility(int visibility) {
        actionBarLayout.setVisibility(visibility);
    }

    public void setActionBarTitle(int titleId) {
        actionBar.setTitle(titleId);
    }

    public void setMenuResource(int resourceId) {
        actionBar.setActionVisibility(menuActionListener, resourceId);
    }

    public void setBestFitMode(boolean value) {
        // Stored in the map view's view state, which isBestFitMode and updateBestFitButton read.
        activity.getMapView().getViewState().bestFitMode = value;
    }

    public void readTruckConfig() {
        PolnavAndroidApplication.getInstance().getRoutePlanner().IsTruckMode();
        PolnavAndroidApplication.getInstance().getRoutePlanner().HasDangerousGoods();
        PolnavAndroidApplication.getInstance().getRoutePlanner().GetTruckPhyTrailer();
        PolnavAndroidApplication.getInstance().getRoutePlanner().GetTruckPhyHeight();
        PolnavAndroidApplication.getInstance().getRoutePlanner().GetTruckPhyWidth();
        PolnavAndroidApplication.getInstance().getRoutePlanner().GetTruckPhyLength();
        PolnavAndroidApplication.getInstance().getRoutePlanner().GetTruckPhyWeight();
    }

    public void setFirstPhoneNumber(String phoneNumber) {
        // Only a number containing "/" is changed, cut to its first part: "1234/56" becomes
        // "1234". Otherwise the field keeps the value the caller stored.
        if (phoneNumber.contains("/")) {
            String[] phoneNumbers = phoneNumber.split("/");
            this.phoneNumber = phoneNumbers[0];
        }
    }

    public void updateCarImage() {
        refreshCarImage(carImageView);
    }

    /**
     * Listener for the switching popup animation. On the first end it toggles the interpolator's
     * reversed flag, clears itself, sets the 3000 ms offset and starts again. The second end
     * therefore finds no listener and stops.
     */
    private class AnimationLoopListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            AppLogger.debug("Animation", "onAnimationStart");
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            AppLogger.debug("Animation", "onAnimationEnd");
            ((ReversibleInterpolator) animation.getInterpolator()).toggleReversed();
            animation.setAnimationListener(null);
            animation.setStartOffset(ANIMATION_START_OFFSET_MS);
            animation.start();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            AppLogger.debug("Animation", "onAnimationRepeat");
        }
    }

    public void computeLayoutOrientation() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float heightScale = mainController.getHeightScale();
        float widthScale = mainController.getWidthScale();

        // Compares the scaled height with the scaled width. With both scales at 1, 1920 against
        // 1080 gives portrait. The result is also stored in savedLayoutOrientation.
        if (heightScale * screenHeight > widthScale * screenWidth) {
            layoutOrientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            layoutOrientation = Configuration.ORIENTATION_LANDSCAPE;

            int menuButtonWidth = (int) (screenWidth * 0.5);
            if (menuButtonWidth > (screenHeight - actionBar.getHeight())) {
                menuButtonWidth = actionBar.getHeight();
            }
        }

        savedLayoutOrientation = layoutOrientation;
    }

    public void updateVehicleIcon() {
        // The icon shows only with one of the two purchases. In truck mode it is the truck image;
        // otherwise the vehicle_type config value, parsed as an integer, indexes the
        // vehicle_type_icons array, which is then recycled.
        if (pointActionIcon != null) {
            if (!PurchaseInfoManager.getInstance().hasTwTruckMapPurchase()
                    && !PurchaseInfoManager.getInstance().isFeature22Purchased()) {
                pointActionIcon.setVisibility(GONE);
            } else {
                pointActionIcon.setVisibility(VISIBLE);
            }
            if (pointActionIcon.getVisibility() == View.VISIBLE) {
                if (mainController.getRoutePlanner().IsTruckMode()) {
                    pointActionIcon.setImageResource(R.drawable.mode_navi_truck);
                } else {
                    TypedArray arts = getResources()
                            .obtainTypedArray(R.array.vehicle_type_icons);
                    String rawTypeString = mainController.findConfig("vehicle_type")
                            .getValue();
                    Drawable d = arts.getDrawable(Integer.parseInt(rawTypeString));
                    pointActionIcon.setImageDrawable(d);
                    arts.recycle();
                }
            }
        }
    }

    public void syncOrientation() {
        // Records the current configuration orientation on the activity when it differs from the
        // stored one.
        if (activity.getResources().getConfiguration().orientation != activity.getScreenOrientation()) {
            activity.setScreenOrientation(activity.getResources().getConfiguration().orientation);
        }
    }

    public void selectPointAtCursor() {
        // Order matters here: selectedPoint must be set before getPointInfo, which builds the
        // record from it, and the map is centered before updatePointPosition(true).
        // updatePointInfo then replaces selectedPoint with the record's own coordinates.
        mainController.getMapViewPanel()
                .GetCursorXY(scratchX, scratchY)
        ;
        selectedPoint.set(scratchX.get(), scratchY.get());
        getPointInfo();

        itineraryManager.setCurrentRecord(activity.getMapView()
                .getSelectedRecord());

        mainController.getMapViewPanel()
                .SetCenterXY(selectedPoint.x, selectedPoint.y)
        ;
        mainController.redraw();
        updatePointInfo();
        updatePointPosition(true);
        activity.getMapView()
                .setMapMode("FeatureView");
        // In landscape the map also shifts by a quarter of the screen width, for example 1920 / 4
        // = 480 px, to the left.
        if (activity.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("test1121", "MapControl::setFeatureView() -> Correct Point position");
            PolnavAndroidApplication.getInstance().getMapViewPanel()
                    .PanMap(-(
                            MobileApplication.screenWidth
                                    / 4)
                            , 0)
            ;
        }
    }

    public void routeToPoint() {
        // With a route already planned, the planner is reset, the selection appended and synced,
        // route index 0 chosen and routing rerun. With no route, the itinerary detail screen opens
        // instead.
        if (mainController.getRoutePlanner().HasRoute()) {
            // 重建路徑，並設定為行程中的第一個
            mainController.getRoutePlanner().Reset();

            itineraryManager.appendRecordToItinerary(activity.getMapView()
                    .getSelectedRecord());
            itineraryManager.syncRoutePlanner(itineraryManager.getWorkingItinerary()
                    .getItems());
            mainController.getCommonConfigures().setRouteIndex(0);

            activity.checkRouteAndRoute();
        } else {
            openCurrentItinerary();
        }
    }

    public void updateTrfButton() {
        // Hidden while navigating or with an event POI; otherwise updateTrafficFlowView decides.
        if (NavigationState.getInstance().isNavigating() || activity.isEventPoiSelected()) {
            // 在此狀況不需要
            trfButton.setVisibility(View.GONE);
        } else {
            updateTrafficFlowView(trfButton);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // With the feature view disabled, the per-frame control updates are skipped and only the
        // children draw.
        if (mainController.getCommonConfigures().isFeatureViewDisabled()) {
            super.dispatchDraw(canvas);
            return;
        }
        updateZoomButtons();
        updateCompass();
        updateScaleText();
        updateFeatureViewButtons();
        updateCarImage();
        updateMoveDirectional();
        // Re-centers the map on the event on every frame while its container shows.
        if (eventInfoContainer.isShown()) {
            mainController.getMapViewPanel().SetCenterXY(eventLongitude, eventLatitude);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The zoom buttons stop taking clicks while the more-option panel is open. This is set
        // before dispatch, so it already applies to the current touch.
        String frontLayerName = activity.getMapView().getCurrentMode();
        boolean isFeatureViewOption = "FeatureViewOption".equals(frontLayerName);
        zoomInButton.setClickable(!isFeatureViewOption);
        zoomOutButton.setClickable(!isFeatureViewOption);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onDeactivate() {
        // Clears the event type when the layer is deactivated.
        eventPoiType = -1;
    }

    protected boolean canAddFavorite() {
        // Always true here, so both add-favorite paths show the naming dialog. Subclasses may
        // override it.
        return true;
    }

    protected void clearSelectedPoi() {
        // Acts only while event info is shown: it clears the map selection and the event type,
        // then hides the point views.
        if (eventInfoContainer.isShown()) {
            mainController.getMapViewPanel()
                    .ClearSelectedObjectOnMap();
            eventPoiType = -1;
            hidePointButtons();
        }
    }

    public void hidePointButtons() {
        // The sentinel makes updatePointPosition ignore the old point until a new one is set.
        selectedPoint.set(INVALID_COORDINATE, INVALID_COORDINATE);
        pointButton.setVisibility(View.GONE);
        pointImageView.setVisibility(View.GONE);
    }

    /**
     * Loads the selected POI at recordIndex into the record, marks it as a map pick with group id
     * 0, and applies the home check. It then centers the map on the point and places the marker
     * with fitting enabled.
     */
    public void setMapViewPoint(int recordIndex) {
        Log.i("viewPoint", "MapViewLayer :: setMapViewPoint(selectIndex)");
        PoiMarker rec = activity.getMapView().getSelectedRecord();

        IntPointer ptx = new IntPointer();
        IntPointer pty = new IntPointer();
        mainController.getMapViewPanel().World2Dev((int) rec.getLongitude(), (int) rec.getLatitude(), ptx, pty);

        Polnav6.sdkPOIId poiId = mainController.getMapViewPanel().GetSelectedPOI(recordIndex);
        mainController.fillFullRecord(rec, poiId);

        rec.setGroupId(0L);

        PoiItem favorite = findHomeFavorite(rec);
        if (favorite != null) {
            // 此點為住家
            rec.setAddress("MyHome");
            rec.setIndex(9);
        }
        // 更新基本資料
        updatePointInfo();
        selectedPoint.set(rec.getSortOrder(), rec.getPriority());

        mainController.getMapViewPanel().World2Dev(selectedPoint.x, selectedPoint.y, carX, carY);

        mainController.getMapViewPanel().SetCenterXY(selectedPoint.x, selectedPoint.y);
        // Device y is flipped to a top-down value, the same way updatePointPosition does it.
        positionPointView(carX.get(), (screenHeight - carY.get()), true);
    }

    public void setMapViewPoint(long localObjectId) {
        // Loads the record from the record DAO by local id into the shared selected record. The
        // map is not centered here; only the marker is placed and fitted.
        Log.i("viewPoint", "MapViewLayer :: setMapViewPoint(" + localObjectId + ")");
        PoiMarker rec = activity.getMapView().getSelectedRecord();
        itineraryManager.setCurrentRecord(rec);
        rec.copyFrom(mainController.getRecordDao().load(localObjectId));

        PoiItem favorite = findHomeFavorite(rec);
        if (favorite != null) {
            // 此點為住家
            rec.setAddress("MyHome");
            rec.setIndex(9);
        }
        // 更新基本資料
        updatePointInfo();
        selectedPoint.set(rec.getSortOrder(), rec.getPriority());

        mainController.getMapViewPanel().World2Dev(selectedPoint.x, selectedPoint.y, carX, carY);

        positionPointView(carX.get(), screenHeight - carY.get(), true);
    }


    public void setPointActionClickListener(int action) {
        // Re-enables the feature view before choosing the listener: 0 starts navigation, 1 routes
        // to the coordinate, and 2 opens the itinerary. Any other value keeps the current
        // listener.
        mainController.getCommonConfigures().setFeatureViewDisabled(false);
        switch (action) {
            case 0:
                pointActionLayout.setOnClickListener(pointFeatureClickListener);
                break;
            case 1:
                pointActionLayout.setOnClickListener(routeFromCoordinateClickListener);
                break;
            case 2:
                pointActionLayout.setOnClickListener(itineraryClickListener);
                break;
        }
    }

    /**
     * Only the field initializers run here. No listeners, animation, popup or dimensions are set
     * up, so methods that need initViews or readDimensions must not be used on this instance.
     */
    public MapViewLayer(Context context) {
        super(context);
    }
}
