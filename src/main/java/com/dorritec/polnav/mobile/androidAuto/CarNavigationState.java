/*
 * Reads live guidance state from the navigation engine and route planner and turns it into Android
 * Auto car-app models and bitmaps. A caller runs updateAll each cycle. It refreshes the road name,
 * speed, cameras and speed limit, and, while tracking an active route, the turn symbols, turn
 * text, trip figures, turn angle and junction view; all results are kept in fields of one shared
 * instance. refreshNavigation then pushes a Trip, built from buildTurnStep and
 * buildTripEstimateMetric, to the NavigationManager, but only when the last-turn flag is set or
 * the road name, turn distance or trip time has changed. The getters and bitmap builders (car
 * icon, turn icons, lane strip, junction view) read those fields, so they reflect the most recent
 * update call. Native buffers are reused across update steps, so each value is copied out right
 * after the call that fills it.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarIconSpan;
import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Distance;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.Step;
import androidx.car.app.navigation.model.TravelEstimate;
import androidx.car.app.navigation.model.Trip;
import androidx.core.graphics.drawable.IconCompat;

import app.guidance.AlertDetail;

import com.googlecode.javacpp.BoolPointer;
import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.GpsSetup;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.util.SdkUtil;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;


public class CarNavigationState {
    private final String unitKm = "km";
    private final String unitM = "m";
    private final String unitMi = "mi";
    private final String unitYd = "yd";
    private final String unitFt = "ft";

    /**
     * Lazily created by getInstance and shared by all callers afterwards.
     */
    private static CarNavigationState instance;

    private final int phaseNone;
    private final int phaseStart;
    private final int phaseFollow;
    private final int phaseMerge;
    private final int phaseExit;
    private final int phaseKeep;
    private final int phaseTurn;
    private final int phaseSharp;
    private final int phaseRound;
    private final int phaseLane;
    private final int phaseLast;
    private final int phaseUnknown;

    /**
     * Native wide-character out-parameters the engine writes into. They are allocated once in the
     * constructor with room for 128 characters, and every query that uses them overwrites them.
     */
    private final WCharPointer roadNameBuf;
    private final WCharPointer turnNameBuf;
    private final WCharPointer turnTowardsBuf;
    /**
     * One-element native boolean out-parameters. GetCurrentSpdLimit fills the first two and
     * GetTurnName fills turnNameFlag.
     */
    private final BoolPointer speedLimitBuf;
    private final BoolPointer speedLimitFlag;
    private final BoolPointer turnNameFlag;
    private String speedValue;
    private String speedUnit;
    private String speedLimitText;
    private boolean speedAlert;
    private boolean speedLimitExceeded;
    /**
     * Native int out-parameters shared by updateTrafficCamera and updateSpeedCamera. Within
     * updateAll the speed camera query runs second, so it overwrites the distance, segment and aux
     * values left by the traffic camera query. getCameraType reads cameraTypePtr directly.
     */
    private final IntPointer cameraDistPtr;
    private final IntPointer cameraTypePtr;
    private final IntPointer cameraSegmentPtr;
    private final IntPointer cameraAuxPtr;
    private final IntPointer cameraFlagPtr;
    private boolean speedCameraAhead;
    private String cameraSpeed;
    private String cameraUnit;
    /**
     * updateTurnSymbols resets both ids to -1 and stores a resource id only when the lookup
     * returns non-zero. hasNextTurnIcon treats any value above zero as a next-turn icon being
     * present.
     */
    private int turnSymbolId;
    private int turnSymbolId2;
    private Drawable turnIcon;
    private Drawable nextTurnIcon;
    private String turnDistance;
    private String turnDistanceUnit;
    private String turnDescription;
    private String roadName;
    private String turnText;
    private int turnAngle;
    private String thenText;
    private int turnSymbolIndex;
    /**
     * updateTurnSymbols sets lastTurnFlag when the planner's turn count dropped by exactly one
     * since the previous call; lastTurnInfoCount keeps that previous count.
     */
    private boolean lastTurnFlag;
    private int lastTurnInfoCount;
    private String tripTimeText;
    private String distToWaypoint;
    private String tripDistance;
    /**
     * Scratch buffers reused by updateSpeed, updateTripInfo and updateTurnSymbols. Each method
     * copies their strings out immediately, because the next engine call overwrites them.
     */
    private final WCharPointer speedBuf1;
    private final WCharPointer speedBuf2;
    private final WCharPointer tripTimeBuf;
    private final WCharPointer tripDistBuf;
    private boolean junctionViewReady;
    private Polnav6.fiImagePointer junctionImagePtr;
    private Bitmap junctionBitmap;
    private boolean junctionViewSuppressed;
    private boolean tunnelCameraAhead;
    private final Polnav6.sdkLaneMarkingsInfo_S laneInfo;
    private LaneImageCache laneCache;
    private Bitmap laneBitmap;
    private int lastRotation;
    private int lastIconKind;
    private boolean lastDriving;
    private String lastCarIcon;
    /**
     * Set by buildCarBitmap when the chosen icon name differs from the previous one. rotateCarIcon
     * uses it to force a fresh heading.
     */
    private boolean carIconChanged;
    private boolean highwayAhead;
    private ArrayList<Polnav6.sdkHighwayNextNInfo_S> highwayEvents;
    private final Polnav6.sdkHighwayInfo_S highwayInfo;
    /**
     * These two are static, so every instance shares the highway name and distance that
     * updateHighwayInfo writes through this.
     */
    private static String highwayName = "";
    private static String highwayDistance = "";
    private int highwayAheadType;
    private int lastRoadState;
    private int roadStateCode;
    private Bitmap cachedBitmap;
    AtomicReference<String> lastSentText;
    AtomicReference<String> lastSentTurn;
    PolnavAndroidApplication app;
    /**
     * refreshNavigation compares lastRoadName, lastDistText and lastTripText with the current
     * fields to decide whether to push a new Trip; resetState blanks them.
     */
    private String lastRoadName;
    private String lastTurnText;
    private String lastDistText;
    private String lastTripText;
    private Trip.Builder tripBuilder;
    AlertDetail truckInfo;
    TravelEstimate.Builder travelEstimate;

    /**
     * Text fields start as empty strings rather than null, so the equals calls in
     * refreshNavigation and the string concatenations in getters work before any update.
     * lastIconKind starts at -2, which differs from the kinds 1 and 2 that buildCarBitmap records,
     * so the first car icon always takes a fresh heading.
     */
    public CarNavigationState() {
        this.roadNameBuf = new WCharPointer(128);
        this.turnNameBuf = new WCharPointer(128);
        this.turnTowardsBuf = new WCharPointer(128);
        this.speedLimitBuf = new BoolPointer(1);
        this.speedLimitFlag = new BoolPointer(1);
        this.turnNameFlag = new BoolPointer(1);
        this.speedValue = "";
        this.speedUnit = "";
        this.speedLimitText = "";
        this.speedAlert = false;
        this.speedLimitExceeded = false;
        this.cameraDistPtr = new IntPointer();
        this.cameraTypePtr = new IntPointer();
        this.cameraSegmentPtr = new IntPointer();
        this.cameraAuxPtr = new IntPointer();
        this.cameraFlagPtr = new IntPointer();
        this.speedCameraAhead = false;
        this.cameraSpeed = "";
        this.cameraUnit = "";
        this.turnSymbolId = 0;
        this.turnSymbolId2 = 0;
        this.turnIcon = null;
        this.nextTurnIcon = null;
        this.turnDistance = "";
        this.turnDistanceUnit = "";
        this.turnDescription = "";
        this.roadName = "";
        this.turnText = "";
        this.turnAngle = 0;
        this.thenText = "";
        this.turnSymbolIndex = -1;
        this.lastTurnFlag = false;
        this.lastTurnInfoCount = -2;
        this.tripTimeText = "";
        this.distToWaypoint = "";
        this.tripDistance = "";
        // Numeric values and units need less room, so these buffers hold 24 characters.
        this.speedBuf1 = new WCharPointer(24);
        this.speedBuf2 = new WCharPointer(24);
        this.tripTimeBuf = new WCharPointer(24);
        this.tripDistBuf = new WCharPointer(24);
        this.lastSentText = new AtomicReference<>("");
        this.lastSentTurn = new AtomicReference<>("");
        this.app = PolnavAndroidApplication.getInstance();
        this.lastRoadName = "";
        this.lastTurnText = "";
        this.lastDistText = "";
        this.lastTripText = "";
        this.tripBuilder = null;
        this.phaseNone = 0;
        this.phaseStart = 1;
        this.phaseFollow = 2;
        this.phaseMerge = 3;
        this.phaseExit = 4;
        this.phaseKeep = 5;
        this.phaseTurn = 6;
        this.phaseSharp = 7;
        this.phaseRound = 8;
        this.phaseLane = 9;
        this.phaseLast = 10;
        this.phaseUnknown = 17;
        this.junctionViewReady = false;
        this.junctionImagePtr = null;
        this.junctionBitmap = null;
        this.junctionViewSuppressed = false;
        this.tunnelCameraAhead = false;
        this.laneInfo = new Polnav6.sdkLaneMarkingsInfo_S();
        this.laneCache = null;
        this.laneBitmap = null;
        this.lastRotation = -2;
        this.lastIconKind = -2;
        this.lastDriving = false;
        this.lastCarIcon = "";
        this.carIconChanged = false;
        this.highwayAhead = false;
        this.highwayEvents = new ArrayList();
        this.highwayInfo = new Polnav6.sdkHighwayInfo_S();
        this.highwayAheadType = 0;
        this.lastRoadState = 0;
        this.roadStateCode = 0;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CarNavigationState getInstance() {
        if (instance == null) instance = new CarNavigationState();
        return instance;
    }

    /**
     * Wraps an already rendered bitmap as a car-app icon, so any bitmap from this class can be
     * handed to the car templates.
     */
    public CarIcon buildCarIcon(Bitmap bitmap) {
        return new CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build();
    }

    /**
     * Picks an icon name from truck mode, vehicle type, purchase state and config, then loads
     * either the back-view or top-view drawable and rotates it. headingMode 1 or 2 with the map
     * locked makes driving true, which keeps the icon at heading 0 in rotateCarIcon. moving needs
     * the lock and headingMode 2 and selects the back view.
     */
    public Bitmap buildCarBitmap() {
        boolean driving = false;
        int headingMode = this.app.getMapViewPanel().GetHeadingState();

        if (headingMode == 1 || headingMode == 2) driving = this.app.getMapViewPanel().IsLock();
        boolean locked = this.app.getMapViewPanel().IsLock();
        boolean moving = (locked && headingMode == 2);
        // The truck type config is parsed on every call, even outside truck mode, so a non-numeric
        // value throws NumberFormatException here.
        String trimLevel = this.app.findConfig("truck_selected_type").getValue();
        int vehicleType = Integer.parseInt(trimLevel);

        String iconName;
        // Truck type 4 skips this branch and falls through to the motorbike and logo checks below.
        if (this.app.getRoutePlanner().IsTruckMode() && vehicleType != 4) {

            switch (vehicleType) {
                case 1, 2, 3 -> iconName = "cargo";
                case 5, 6, 11 -> iconName = "truck";
                case 7 -> iconName = "bus_1";
                case 8 -> iconName = "bus_2";
                case 9 -> iconName = "bus_3";
                case 10 -> iconName = "bus_4";
                case 15 -> iconName = "dump_car";
                default -> iconName = "navigation_icon_default";
            }
        } else if (this.app.isVehicleTypeSet() && PurchaseInfoManager.getInstance().isAnyPurchased()) {
            // Reached only when truck mode is off or the truck type is 4, a vehicle type is set
            // and some purchase exists. Motor type 1 or 2 picks a motorbike icon, and any other
            // value picks the default icon.
            int motorType = Integer.parseInt(this.app.findConfig("vehicle_type").getValue());
            switch (motorType) {
                case 1 -> iconName = "regular_motorbikes";
                case 2 -> iconName = "huge_heavy_motorbikes";
                default -> iconName = "navigation_icon_default";
            }
        } else if (this.app.getConfigMode() != 0) {
            // The configured logo value is used as the icon name suffix as it stands, so the
            // drawable looked up below is "naviview_car_" or "naviview_carback_" followed by that
            // value.
            iconName = this.app.findConfig("car_logo").getValue();
        } else {
            iconName = "navigation_icon_default";
        }
        // Comparing with the previous name lets rotateCarIcon re-apply the heading on the very
        // call where the icon changes.
        carIconChanged = !iconName.equals(this.lastCarIcon);
        this.lastCarIcon = iconName;
        Bitmap bitmap;
        // The kind passed along (2 for the back view, 1 for the top view) is stored in
        // lastIconKind so the next call can detect a switch between views.
        if (moving) {
            String resourceName = "naviview_carback_" + iconName;
            Drawable carDrawable = ResourceHelper.getInstance().getDrawableByName(resourceName);
            bitmap = rotateCarIcon(driving, carDrawable, 2);
            this.lastIconKind = 2;

        } else {
            String resourceName = "naviview_car_" + iconName;
            Drawable carDrawable = ResourceHelper.getInstance().getDrawableByName(resourceName);
            bitmap = this.rotateCarIcon(driving, carDrawable, 1);
            this.lastIconKind = 1;
        }
        return bitmap;
    }

    /**
     * Copies the drawable's bitmap onto a fresh ARGB canvas and returns it rotated by the stored
     * heading. The cast requires carDrawable to be a BitmapDrawable; a missing drawable fails
     * here.
     */
    private Bitmap rotateCarIcon(boolean freeDrive, Drawable carDrawable, int kind) {
        Bitmap original = ((BitmapDrawable) carDrawable).getBitmap();
        Bitmap rotated = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);


        Canvas canvas = new Canvas(rotated);

        GpsSetup gps = MobileApplication.gpsSetup;
        // driving is true when no GPS setup exists or it reports no signal. A change in this value
        // forces the heading to be re-applied.
        boolean driving = gps == null || !gps.isGpsSignalAvailable();

        int carHeading = 0;
        // With freeDrive false, the heading is the car azimuth relative to the map rotation. For
        // example, an azimuth of 90 with a map rotation of 30 gives 60 degrees; with freeDrive
        // true the icon stays at 0.
        if (!freeDrive) {
            carHeading = this.app.getNaviEngine().GetCarAzimuth() - this.app.getMapViewPanel().GetRotate();
        }

        // Only apply the new heading when something about the icon has changed
        boolean rotate = (this.lastRotation != carHeading) || (kind != this.lastIconKind) || (driving != this.lastDriving) || this.carIconChanged;
        // Drawing the original onto an ARGB_8888 copy gives the rotation an alpha-capable source
        // whatever the drawable's own bitmap config is.
        canvas.drawBitmap(original, 0, 0, null);
        this.lastDriving = driving;
        // The matrix rotates by the stored angle. When rotate is true, the new heading first
        // becomes the stored angle.
        Matrix matrix = new Matrix();
        if (rotate) {
            this.lastRotation = carHeading;
        }
        matrix.postRotate(this.lastRotation);
        // createBitmap with a rotation matrix returns the rotated bounding box. A 100x100 icon
        // turned 45 degrees comes back at about 142x142, and the filter flag smooths the result.
        return Bitmap.createBitmap(rotated, 0, 0, rotated.getWidth(), rotated.getHeight(), matrix, true);
    }

    /**
     * Builds the drawable name for a lane marking and resolves it to an id. For example, type 3
     * gives "lanemarking_3" when enabled and "lanemarking_disable_3" when not.
     */
    private int landmarkResourceId(int pos, boolean enabled) {
        String resourceName = (enabled ? "lanemarking_" : "lanemarking_disable_") + pos;
        return ResourceHelper.getInstance().getResourceId(resourceName, "drawable");

    }

    /**
     * Builds an ImageView sized by the land_mark width and height dimensions and showing
     * resourceId. For a real marking type it then replaces that image with a bitmap holding the
     * marking. buildImage reads the view's drawable back as a BitmapDrawable.
     */
    private ImageView createLaneView(int type, int resourceId, boolean enabled) {
        ImageView laneView = new ImageView(PolnavAndroidApplication.getInstance().getContext().getApplicationContext());
        laneView.setLayoutParams(new LinearLayout.LayoutParams((int) PolnavAndroidApplication.getInstance().getContext().getApplicationContext().getResources().getDimension(R.dimen.land_mark_width), (int) PolnavAndroidApplication.getInstance().getContext().getApplicationContext().getResources().getDimension(R.dimen.land_mark_height)));
        laneView.setImageResource(resourceId);
        // A type of -1 keeps only the background image passed as resourceId.
        if (type != -1) {
            int resId = landmarkResourceId(type, enabled);
            Bitmap laneBitmap = BitmapFactory.decodeResource(PolnavAndroidApplication.getInstance().getContext().getApplicationContext().getResources(), resId);
            laneView.setImageBitmap(laneBitmap);
            Bitmap borderBitmap = BitmapFactory.decodeResource(PolnavAndroidApplication.getInstance().getContext().getApplicationContext().getResources(), resourceId);
            // The result takes the size of the resourceId bitmap, and only the marking bitmap is
            // drawn onto it at the top-left corner.
            Bitmap result = Bitmap.createBitmap(borderBitmap.getWidth(), borderBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(laneBitmap, 0.0f, 0.0f, null);

            laneView.setImageBitmap(result);
        }
        laneView.setVisibility(View.VISIBLE);
        return laneView;
    }

    /**
     * Reads the current limit and flag from the engine. For example, a limit of 50 with the flag
     * false makes speedLimitExceeded true, while a limit of 0 always leaves it false.
     */
    private void updateSpeedLimit() {
        this.speedLimitExceeded = false;
        int limit = this.app.getNaviEngine().GetCurrentSpdLimit(this.speedLimitBuf, this.speedLimitFlag);
        // Formatting with Locale.US keeps the digits ASCII whatever the device locale; a limit of
        // 0 gives "0".
        this.speedLimitText = String.format(Locale.US, "%d", limit);
        boolean alert = this.speedLimitFlag.get();
        this.speedLimitExceeded = limit > 0 && !alert;

    }

    /**
     * Road name mode 1 shows a road or highway position and mode 2 the city of the current street.
     * Any other mode leaves roadName as it was.
     */
    private void updateRoadName() {
        int roadNameType = this.app.getCommonConfigures().getRoadNameMode();
        if (roadNameType == 1) {
            if ("taiwan".equalsIgnoreCase(this.app.getCarCountryName()) && this.app.getNaviEngine().GetHighwayInfo(this.highwayInfo)) {
                // The position value is shown divided by ten with a "K" suffix. For example, a
                // first name "N1" with value 1234 gives "N1-123.4K".
                this.roadName = this.highwayInfo.currentPos().getNames()[0] + "-" + (float) (this.highwayInfo.currentPos().value()) / 10.0F + "K";
            } else {
                // The raw engine name goes through adjustRoadName before it is stored; the buffer
                // is reused on the next call.
                this.app.getNaviEngine().GetCurrentRoadName(this.roadNameBuf);
                this.roadName = this.app.adjustRoadName(this.roadNameBuf);
            }
        } else if (roadNameType == 2) {
            // When the finder returns no city the name becomes an empty string instead of null.
            Polnav6.sdkStreetId streetId = this.app.getNaviEngine().GetCurrentStreetId();
            WCharPointer cityName = this.app.getDbFinder().GetStreetCity(streetId);
            this.roadName = (cityName == null ? "" : cityName.getString());
        }

    }

    /**
     * Asks the engine for a speed camera ahead, filling all five camera out-parameters. A flag
     * value of 3 cancels the result.
     */
    private void updateSpeedCamera() {
        this.speedCameraAhead = this.app.getNaviEngine().IsSpeedCameraAhead(this.cameraDistPtr, this.cameraTypePtr, this.cameraSegmentPtr, this.cameraAuxPtr, this.cameraFlagPtr);
        int flag = this.cameraFlagPtr.get();
        if (this.speedCameraAhead && 3 == flag) {
            this.speedCameraAhead = false;
        }
        // The camera text is refreshed only when a camera is ahead. Otherwise the values left by
        // updateTrafficCamera remain.
        if (this.speedCameraAhead) {
            int distance = this.cameraDistPtr.get();
            String distanceText = this.app.formatDistance(distance);
            // formatDistance must return the value and unit separated by a space, for example "300
            // m" gives "300" and "m"; a result with no space makes parts[1] throw.
            String[] parts = distanceText.split(" ");
            this.cameraSpeed = parts[0];
            this.cameraUnit = parts[1];
        }

    }

    /**
     * Fills speedValue and speedUnit from the config manager's formatting of the rounded-up engine
     * speed.
     */
    private void updateSpeed() {
        // Rounding up means 49.2 is shown as 50, and any speed above 0 shows at least 1.
        double speed = Math.ceil(this.app.getNaviEngine().GetCurrentSpeed());
        this.app.getConfigManager().GetSpeedFormat(speed, this.speedBuf1, this.speedBuf2);
        this.speedValue = this.speedBuf1.getString();
        this.speedUnit = this.speedBuf2.getString();
        this.speedAlert = false;
        // An engine alert at a speed of exactly 0 does not raise speedAlert.
        if (this.app.getNaviEngine().IsSpeedAlert() && speed != 0.0) {
            this.speedAlert = true;
        }

    }

    /**
     * Unlike updateSpeedCamera, this writes the camera distance text on every call, whether or not
     * a camera is ahead. updateAll runs it first, so a speed camera found afterwards replaces
     * these values.
     */
    private void updateTrafficCamera() {
        this.tunnelCameraAhead = this.app.getNaviEngine().IsTrafficEnforcementCameraAhead(this.cameraDistPtr, this.cameraSegmentPtr, this.cameraAuxPtr);
        int distance = this.cameraDistPtr.get();
        String distanceText = this.app.formatDistance(distance);
        String[] parts = distanceText.split(" ");
        this.cameraSpeed = parts[0];
        this.cameraUnit = parts[1];

    }

    /**
     * Draws the drawable onto a bitmap of its intrinsic size and writes text over it in white
     * bold, centered. updateTurnSymbols uses this to put a waypoint number on the shared waypoint
     * symbol.
     */
    private Drawable drawTurnBadge(Drawable drawable, String text) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A non-opaque drawable needs an alpha channel, so ARGB_8888 is used. An opaque one is
        // rendered as RGB_565.
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        // The ShapeDrawable is never drawn; only its Paint is used for the text style.
        ShapeDrawable shape = new ShapeDrawable();
        shape.setShape(new RectShape());
        shape.getPaint().setColor(Color.WHITE);
        shape.getPaint().setFakeBoldText(true);
        shape.getPaint().setTextSize(height / 2.5F);
        shape.getPaint().setTextAlign(Paint.Align.CENTER);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        // Subtracting half of (descent + ascent) centers the glyphs vertically on height/1.8. For
        // a height of 90 the text is centered on y = 50, and the text size is 36.
        float y = ((float) height) / 1.8F - ((shape.getPaint().descent() + shape.getPaint().ascent()) / 2.0F);
        canvas.drawText(text, width / 2, y, shape.getPaint());
        Drawable result = new BitmapDrawable(PolnavAndroidApplication.getInstance().getContext().getResources(), bitmap);
        return result;
    }

    /**
     * Same composition as drawTurnBadge with smaller text (height / 8.3) placed left of and above
     * the center, for the next-turn icon.
     */
    private Drawable drawSmallTurnBadge(Drawable drawable, String text) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        ShapeDrawable shape = new ShapeDrawable();
        shape.setShape(new RectShape());
        shape.getPaint().setColor(Color.WHITE);
        shape.getPaint().setFakeBoldText(true);
        shape.getPaint().setTextSize(height / 8.3F);
        shape.getPaint().setTextAlign(Paint.Align.CENTER);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        // The text is centered at width / 2.4, so a 120-pixel-wide symbol puts the number around x
        // = 50, with its vertical center at height / 2.3.
        float x = (float) width / 2.4F;
        float y = ((float) height) / 2.3F - ((shape.getPaint().descent() + shape.getPaint().ascent()) / 2.0F);
        canvas.drawText(text, x, y, shape.getPaint());
        Drawable result = new BitmapDrawable(PolnavAndroidApplication.getInstance().getContext().getResources(), bitmap);
        return result;
    }

    /**
     * Collects trip time, distance to waypoint and trip distance from the route planner.
     */
    private void updateTripInfo() {
        // This call also fills speedBuf1 and speedBuf2, but those are overwritten by the waypoint
        // query before they are read.
        this.app.getRoutePlanner().GetTripInfoWithMinimumUnit(0, this.speedBuf1, this.speedBuf2, this.tripTimeBuf, this.tripDistBuf);
        // An empty result becomes a single space. buildTripEstimateMetric trims the text, so that
        // case counts as 0 seconds.
        this.tripTimeText = this.tripTimeBuf.getString().isEmpty() ? " " : this.tripTimeBuf.getString();
        this.app.getRoutePlanner().GetTripInfoDistToWaypoint(this.speedBuf1, this.speedBuf2);
        // Blank values become two spaces. getDistToWaypointValue treats that as 0, and mapUnitCode
        // returns -1 for it.
        this.distToWaypoint = this.speedBuf1.getString().isEmpty() ? "  " : this.speedBuf1.getString();
        this.tripDistance = this.speedBuf2.getString().isEmpty() ? "  " : this.speedBuf2.getString();

    }

    /**
     * Replaces the stored Trip builder with a new one holding a single step (the current turn and
     * the trip estimate) and the given road, then hands the built Trip to the car host.
     */
    private void sendNavigationStep(@NonNull CarContext carContext, String roadName) {

        this.tripBuilder = new Trip.Builder();

        this.tripBuilder.setLoading(false);
        this.tripBuilder.addStep(buildTurnStep(carContext), buildTripEstimateMetric());
        this.tripBuilder.setCurrentRoad(roadName);

        // The NavigationManager is fetched from the car context on every send rather than cached.
        NavigationManager navManager = carContext.getCarService(NavigationManager.class);
        navManager.updateTrip(this.tripBuilder.build());
    }

    /**
     * Looks up the planner's next turn and stores its angle for getTurnAngleValue.
     */
    private void updateNextTurnAngle() {
        Polnav6.sdkTurnInfoId nextTurn = this.app.getRoutePlanner().GetNextTurn(0);
        this.turnAngle = this.app.getRoutePlanner().GetTurnAngle(nextTurn);

    }

    /**
     * Builds a fixed step whose text starts with spaces. The first character is replaced by an
     * icon and the step uses a straight-arrow maneuver, with no engine data involved.
     */
    @NonNull
    public static Step buildSampleStep(@NonNull CarContext context) {
        String destinationName = "   I5 Test Ave N";
        SpannableString spannableName = new SpannableString(destinationName);
        CarIcon badge = new CarIcon.Builder(IconCompat.createWithResource(context, R.drawable.ic_i5)).build();
        CarIconSpan badgeSpan = CarIconSpan.create(badge, 2);
        // The span covers index 0 only, so the icon takes the place of the first leading space and
        // the remaining spaces separate it from the text.
        spannableName.setSpan(badgeSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        CarIcon maneuverIcon = new CarIcon.Builder(IconCompat.createWithResource(context, R.drawable.arrow_straight)).build();
        Maneuver maneuver = new Maneuver.Builder(36).setIcon(maneuverIcon).build();
        return new Step.Builder(spannableName).setManeuver(maneuver).build();
    }

    /**
     * Returns the distance-to-waypoint text as a number, for example "12.5" gives 12.5. Null or
     * blank text, including the two-space placeholder from updateTripInfo, gives 0.0; other
     * non-numeric text throws NumberFormatException.
     */
    public double getDistToWaypointValue() {
        if (this.distToWaypoint != null && !this.distToWaypoint.trim().isEmpty()) {
            return Double.parseDouble(this.distToWaypoint);
        } else {
            return 0.0;
        }

    }

    /**
     * Builds a step for the following maneuver, using thenText and the next-turn icon. The
     * maneuver type comes from turnIconCode, which reads turnDescription, the current turn's
     * symbol name.
     */
    @NonNull
    public Step buildThenStep(@NonNull CarContext carContext) {
        String spannableName = getThenText();
        SpannableString spannableString2 = new SpannableString(spannableName);
        Bitmap turnBitmap = getTurnSymbolBitmap();
        CarIcon maneuverIcon = new CarIcon.Builder(IconCompat.createWithBitmap(turnBitmap)).build();
        Maneuver maneuver = new Maneuver.Builder(this.turnIconCode()).setIcon(maneuverIcon).build();


        return new Step.Builder(spannableString2).setManeuver(maneuver).setRoad(this.turnText).setCue(spannableString2).build();
    }

    /**
     * Renders the next-turn drawable through AndroidAutoManager and crops it to a centered square.
     */
    public Bitmap getTurnSymbolBitmap() {
        Bitmap band = AndroidAutoManager.getInstance().drawableToBitmap(this.nextTurnIcon);
        return cropToSquare(band);
    }

    /**
     * Cuts the largest centered square out of the bitmap. A 120x80 bitmap gives side 80 at x = 20,
     * y = 0, and null input returns null.
     */
    public Bitmap cropToSquare(Bitmap band) {
        if (band == null) {
            return null;
        }
        int bw = band.getWidth();
        int bh = band.getHeight();
        int side = Math.min(bw, bh);
        int x = (bw - side) / 2;
        int y = (bh - side) / 2;
        return Bitmap.createBitmap(band, x, y, side, side);
    }

    public int getTurnAngleValue() {
        return this.turnAngle;
    }

    public String getHighwayNameText() {
        return this.cameraUnit;
    }

    /**
     * Builds the travel estimate from the trip time in seconds and the distance to the current
     * turn. Seconds below a full minute are dropped, so the remaining time is always whole
     * minutes.
     */
    @NonNull
    public TravelEstimate buildTripEstimateMetric() {
        long now = System.currentTimeMillis();
        String trip = getTripTimeText();

        int seconds = 0;
        if (trip != null && !trip.trim().isEmpty()) {
            // The trip time text must be a plain integer number of seconds. Blank text gives 0,
            // and anything else non-numeric throws NumberFormatException.
            seconds = Integer.parseInt(trip);
        }

        // For 3725 seconds: hours 1, minutes (3725 - 3600) / 60 = 2, duration 3,720,000 ms. The
        // arrival time is now plus 62 minutes, and the remaining time is 3720 seconds.
        int hours = seconds / 3600;
        int minutes = (seconds - (hours * 3600)) / 60;
        long durationMs = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes);
        long arrivalTime = now + durationMs;
        // The distance value comes from getTripDistanceValue and its unit from
        // getTripDistanceUnit, both fed by the turn distance buffers.
        Distance tripDistance = Distance.create(getTripDistanceValue().doubleValue(), mapUnitCode(getTripDistanceUnit()));
        // The arrival time zone is fixed at GMT+8:00 rather than taken from the device.
        DateTimeWithZone arrival = DateTimeWithZone.create(arrivalTime, TimeZone.getTimeZone("GMT+8:00"));
        TravelEstimate.Builder tripearly = new TravelEstimate.Builder(tripDistance, arrival);
        return tripearly.setRemainingTimeSeconds(TimeUnit.MILLISECONDS.toSeconds(durationMs)).setRemainingTimeColor(CarColor.YELLOW).setRemainingDistanceColor(CarColor.RED).build();
    }

    /**
     * Same time calculation as buildTripEstimateMetric. The distance here is the distance to the
     * waypoint, with its unit mapped from the trip distance text.
     */
    @NonNull
    public TravelEstimate buildTripEstimateImperial() {
        long now = System.currentTimeMillis();
        String trip = getTripTimeText();

        int seconds = 0;
        if (trip != null && !trip.trim().isEmpty()) {
            seconds = Integer.parseInt(trip);
        }

        int hours = seconds / 3600;
        int minutes = (seconds - (hours * 3600)) / 60;
        long durationMs = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes);
        long arrivalTime = now + durationMs;
        Distance tripDistance = Distance.create(getDistToWaypointValue(), mapUnitCode(getTripDistanceText()));
        DateTimeWithZone arrival = DateTimeWithZone.create(arrivalTime, TimeZone.getTimeZone("GMT+8:00"));
        TravelEstimate.Builder tripearly = new TravelEstimate.Builder(tripDistance, arrival);
        return tripearly.setRemainingTimeSeconds(TimeUnit.MILLISECONDS.toSeconds(durationMs)).setRemainingTimeColor(CarColor.YELLOW).setRemainingDistanceColor(CarColor.RED).build();
    }

    /**
     * Maps a unit string to the int unit code given to Distance.create: "m" 1, "km" 2, "mi" 4,
     * "ft" 6, "yd" 7. Any other text, such as the two-space placeholder, gives -1. The result is
     * also written to turnSymbolIndex as a side effect, and a null unit throws
     * NullPointerException at the switch.
     */
    public int mapUnitCode(String unit) {
        this.turnSymbolIndex = -1;
        switch (unit) {
            case unitM -> this.turnSymbolIndex = 1;
            case unitKm -> this.turnSymbolIndex = 2;
            case unitMi -> this.turnSymbolIndex = 4;
            case unitFt -> this.turnSymbolIndex = 6;
            case unitYd -> this.turnSymbolIndex = 7;
        }


        return this.turnSymbolIndex;
    }

    public String getTripTimeText() {
        return this.tripTimeText;
    }

    /**
     * Value and unit are joined with no separator, for example "300" and "m" give "300m".
     */
    public String getTurnDistanceText() {
        return this.turnDistance + this.turnDistanceUnit;
    }

    public String getThenText() {
        return this.thenText;
    }

    public String getTripDistanceText() {
        return this.tripDistance;
    }

    /**
     * Parses the current turn distance text. A negative value is returned as 0.0, empty or null
     * text gives 0.0, and non-numeric text throws NumberFormatException.
     */
    public Double getTripDistanceValue() {
        if (this.turnDistance != null && !this.turnDistance.isEmpty()) {
            return Double.parseDouble(this.turnDistance) < 0.0 ? 0.0 : Double.parseDouble(this.turnDistance);
        } else {
            return 0.0;
        }

    }

    public String getTripDistanceUnit() {
        return this.turnDistanceUnit;
    }

    public int getLastTurnInfoCount() {
        return this.turnSymbolId;
    }

    public boolean isSpeedLimitExceeded() {
        return this.speedLimitExceeded;
    }

    /**
     * updateTurnSymbols sets the id to -1 unless a next-turn resource id was found, so this is
     * false whenever no series turn follows.
     */
    public boolean hasNextTurnIcon() {
        return this.turnSymbolId2 > 0;
    }

    public boolean isSpeedAlert() {
        return this.speedAlert;
    }

    public boolean isTunnelCameraAhead() {
        return this.tunnelCameraAhead;
    }

    public boolean isHighwayAhead() {
        return this.highwayAhead;
    }

    public boolean isSpeedCameraAhead() {
        return this.speedCameraAhead;
    }

    public boolean isJunctionViewReady() {
        return this.junctionViewReady;
    }

    public boolean isLastTurn() {
        return this.lastTurnFlag;
    }

    /**
     * Decides whether a junction view image is ready and, if so, converts it to junctionBitmap. It
     * requests the image at a size chosen from the surface's aspect ratio.
     */
    public void updateJunctionView(SurfaceRenderer renderer) {
        if (this.app.getCommonConfigures().isJunctionViewDisabled()) {
            this.junctionViewReady = false;
            return;
        }


        float density = PolnavAndroidApplication.getInstance().getContext().getResources().getDisplayMetrics().density;
        NumberFormat formatter = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));
        // When the car is not connected, the method returns without touching junctionViewReady, so
        // the previous value remains.
        if (!AndroidAutoManager.getInstance().isConnected2()) {
            return;
        }
        int jungctionViewWidth;
        int junctionViewHeight;
        int screenWidth = renderer.getSurfaceWidth();
        int screenHeight = renderer.getSurfaceHeight();
        // The ratio is rounded to two decimals before the comparison. 1600x1000 gives "1.60",
        // which is not above 1.60, so it gets 500x312 dp; 1920x1080 gives 1.78 and gets 800x400
        // dp. Both sizes are multiplied by the display density.
        float aspectRatio = (float) screenWidth / (float) screenHeight;
        // Wide surfaces get the larger junction view image
        if (Float.parseFloat(formatter.format(aspectRatio)) > 1.60) {
            jungctionViewWidth = Math.round(800 * density);
            junctionViewHeight = Math.round(400 * density);
        } else {
            jungctionViewWidth = Math.round(500 * density);
            junctionViewHeight = Math.round(312 * density);
        }

        Polnav6.fiImagePointer junctionImage = PolnavAndroidApplication.getInstance().getRoutePlanner().GetJunctionViewImage(jungctionViewWidth, junctionViewHeight);

        if (junctionImage == null) {
            this.junctionViewReady = false;
            return;
        }

        // A changed image pointer marks the image as new, which lets it through even while the
        // view is suppressed.
        boolean isNewImage = !junctionImage.equals(this.junctionImagePtr);
        boolean changed = false;
        if (isNewImage) {
            this.junctionImagePtr = junctionImage;
            changed = true;
        }
        boolean timeToShow = PolnavAndroidApplication.getInstance().getRoutePlanner().IsTimeToShowJunctionView();

        if (timeToShow) {
            // While suppressed and unchanged, the bitmap is not reconverted and junctionViewReady
            // keeps its previous value.
            if (!this.isJunctionViewSuppressed() || changed) {
                this.junctionBitmap = PolnavAndroidApplication.getInstance().toBitmap(junctionImage);
                this.junctionViewReady = true;
            }
        } else this.junctionViewReady = false;
    }

    private boolean isJunctionViewSuppressed() {
        return this.junctionViewSuppressed;
    }

    /**
     * While true, updateJunctionView converts the junction image only when the engine returns a
     * different image than before.
     */
    public void setJunctionViewSuppressed(boolean suppressed) {
        this.junctionViewSuppressed = suppressed;
    }

    public String getRoadName() {
        return this.roadName;
    }

    public String getTurnText() {
        return this.turnText;
    }

    public String getSpeedValue() {
        return this.speedValue;
    }

    /**
     * Refreshes the current and next turn icons, their resource ids, the distance to the current
     * turn, the last-turn flag and turnDescription. Each call starts from cleared values, so icons
     * and ids left from an earlier turn never survive.
     */
    public void updateTurnSymbols() {
        this.lastTurnFlag = false;
        this.turnSymbolId = -1;
        this.turnSymbolId2 = -1;
        this.turnIcon = null;
        this.nextTurnIcon = null;

        Polnav6.sdkTurnInfoId currentTurn = this.app.getRoutePlanner().GetNextTurn(0);
        Polnav6.sdkTurnInfoId nextTurn = this.app.getRoutePlanner().GetNextTurn(currentTurn);
        // A next icon is built only when a following turn exists and the planner reports the
        // current turn as part of a series.
        boolean hasNextTurn = nextTurn != null && this.app.getRoutePlanner().IsSeriesOfTurn(currentTurn);
        WCharPointer symbolFilename = this.app.getRoutePlanner().GetTurnSymbolFilename(currentTurn, true, false);
        String currentSymbol = this.buildSymbolName(symbolFilename.getString(), "turnsymbol_");
        String destinationIndex = "";
        // Waypoint symbols carry their number in the name. For example, "turnsymbol_waypoint3"
        // yields "3", which is then drawn on the common waypoint0 symbol; only ASCII digits '0' to
        // '9' are collected.
        if (currentSymbol.contains("waypoint")) {
            int length = currentSymbol.length();
            for (int i = 0; i < length; ++i) {
                char ch = currentSymbol.charAt(i);
                if (ch >= 48 && ch <= 57) {
                    destinationIndex = destinationIndex + ch;
                }
            }
        }

        if (destinationIndex.length() > 0) {
            Drawable symbolDrawable = ResourceHelper.getInstance().getDrawableByName("turnsymbol_waypoint0");
            this.turnIcon = this.drawTurnBadge(symbolDrawable, destinationIndex);
        } else {
            this.turnIcon = ResourceHelper.getInstance().getDrawableByName(currentSymbol);
            // The resource id is stored only when the lookup returns non-zero. Otherwise
            // turnSymbolId stays -1 from the reset above.
            int resourceId = ResourceHelper.getInstance().getTurnResourceId(symbolFilename.getString(), "turnsymbol_");

            if (resourceId != 0) {
                this.turnSymbolId = resourceId;
            }
        }

        if (hasNextTurn) {
            WCharPointer nextSymbolFilename = this.app.getRoutePlanner().GetTurnSymbolFilename(nextTurn, true, false);
            String nextSymbol = this.buildSymbolName(nextSymbolFilename.getString(), "turnsymbol_");
            String nextDestinationIndex = "";
            if (nextSymbol.contains("waypoint")) {
                int length = nextSymbol.length();
                for (int i = 0; i < length; ++i) {
                    char ch = nextSymbol.charAt(i);
                    if (ch >= 48 && ch <= 57) {
                        nextDestinationIndex = nextDestinationIndex + ch;
                    }
                }
            }

            if (nextDestinationIndex.length() > 0) {
                Drawable symbolDrawable = ResourceHelper.getInstance().getDrawableByName("turnsymbol_waypoint0");
                // The next turn uses the small badge layout, so its number sits at a different
                // position and size than the current turn's.
                this.nextTurnIcon = this.drawSmallTurnBadge(symbolDrawable, nextDestinationIndex);
            } else {
                this.nextTurnIcon = ResourceHelper.getInstance().getDrawableByName(nextSymbol);
                int resourceId = ResourceHelper.getInstance().getTurnResourceId(nextSymbolFilename.getString(), "turnsymbol_");
                if (resourceId != 0) {
                    this.turnSymbolId2 = resourceId;
                }
            }
        } else {
            this.turnSymbolId2 = -1;
            this.nextTurnIcon = null;
        }

        // Fills speedBuf1 and speedBuf2 with the distance and unit to the current turn. They are
        // copied into turnDistance and turnDistanceUnit below, before any other call can overwrite
        // them.
        this.app.getNaviEngine().GetRoutePlanner().GetDistToTurn(currentTurn, this.speedBuf1, this.speedBuf2);

        int turnInfoCount = app.getNaviEngine().GetRoutePlanner().GetTurnInfoCount();
        // The flag is raised only when the count dropped by exactly one, for example from 5 to 4.
        // A drop from 5 to 3, or no change, leaves it false until the next call resets it.
        if (turnInfoCount == this.lastTurnInfoCount - 1) {
            this.lastTurnFlag = true;
        }
        this.lastTurnInfoCount = turnInfoCount;
        this.turnDistance = this.speedBuf1.getString();
        this.turnDistanceUnit = this.speedBuf2.getString();
        // turnDescription is what turnIconCode matches against to choose the maneuver type.
        this.turnDescription = ResourceHelper.getInstance().getTurnResourceName(symbolFilename.getString(), "turnsymbol_");
    }

    /**
     * Maps the current turn's symbol name to the maneuver type passed to Maneuver.Builder. Exact
     * names are checked first, any name containing "turnsymbol_waypoint" maps to the same value as
     * the destination, and an unknown name gives 0.
     */
    private int turnIconCode() {
        Log.d("Auto", "mTurnDescription = " + this.turnDescription);
        if (turnDescription.equals("turnsymbol_exitferry_left")) {
            return 37;
        } else if (turnDescription.equals("turnsymbol_exitferry_right")) {
            return 37;
        } else if (turnDescription.equals("turnsymbol_enterferry_left")) {
            return 37;
        } else if (turnDescription.equals("turnsymbol_enterferry_right")) {
            return 37;
        } else if (turnDescription.equals("turnsymbol_exitfreeway_left")) {
            return 21;
        } else if (turnDescription.equals("turnsymbol_exitfreeway_right")) {
            return 22;
        } else if (turnDescription.equals("turnsymbol_enterfreeway_left")) {
            return 13;
        } else if (turnDescription.equals("turnsymbol_enterfreeway_right")) {
            return 14;
        } else if (turnDescription.equals("turnsymbol_hard_left")) {
            return 9;
        } else if (turnDescription.equals("turnsymbol_hard_right")) {
            return 10;
        } else if (turnDescription.equals("turnsymbol_keep_left")) {
            return 3;
        } else if (turnDescription.equals("turnsymbol_keep_right")) {
            return 4;
        } else if (turnDescription.equals("turnsymbol_left")) {
            return 7;
        } else if (turnDescription.equals("turnsymbol_right")) {
            return 8;
        } else if (turnDescription.equals("turnsymbol_roundabout_left")) {
            return 43;
        } else if (turnDescription.equals("turnsymbol_roundabout_right")) {
            return 45;
        } else if (turnDescription.equals("turnsymbol_roundabout")) {
            return 43;
        } else if (turnDescription.equals("turnsymbol_slight_left")) {
            return 5;
        } else if (turnDescription.equals("turnsymbol_slight_right")) {
            return 6;
        } else if (turnDescription.equals("turnsymbol_straight")) {
            return 36;
        } else if (turnDescription.equals("turnsymbol_takeramp_left")) {
            return 13;
        } else if (turnDescription.equals("turnsymbol_takeramp_right")) {
            return 14;
        } else if (turnDescription.equals("turnsymbol_uturn_left")) {
            return 11;
        } else if (turnDescription.equals("turnsymbol_uturn_right")) {
            return 12;
        } else if (turnDescription.equals("turnsymbol_startpoint")) {
            return 1;
        } else if (turnDescription.equals("turnsymbol_boardferry")) {
            return 37;
        } else if (turnDescription.equals("turnsymbol_entertunnel")) {
            return 36;
        } else if (turnDescription.equals("turnsymbol_enterbridge")) {
            return 36;
        } else if (turnDescription.equals("turnsymbol_destination")) {
            return 39;
        } else if (turnDescription.contains("turnsymbol_waypoint")) {
            return 39;
        } else {
            return 0;
        }
    }

    /**
     * Builds the current step from turnText and the current turn icon. In truck mode with an
     * along-route alert, a second line with the reason text and an icon is appended.
     */
    @NonNull
    public Step buildTurnStep(@NonNull CarContext carContext) {

        String spannableName = turnText;
        SpannableString spannableString;
        spannableString = new SpannableString(spannableName);
        if (this.app.getRoutePlanner().IsTruckMode()) {
            AlertDetail alert = AndroidAutoManager.getInstance().getRouteCallback();
            if (alert != null) {
                Log.i("1220", "Reason[ " + (String) alert.getReason().getSecond() + " ]," + "Value[" + alert.getValue() + "]," + "Unit[" + alert.getUnit() + "],DTM[" + alert.getDetail() + "]");
                // The alert line is the turn text, a line break, two spaces and the built
                // description. The icon span below replaces one of those spaces.
                String alertText = spannableName + "\n  " + SdkUtil.buildAlongRouteDescription(carContext, (String) alert.getReason().getSecond(), alert.getValue(), alert.getUnit(), alert.getDetail());
                Bitmap band = this.app.toBitmap(this.app.getRoutePlanner().GetTruckForbiddenReasonImage((Integer) alert.getReason().getFirst()));
                spannableString = new SpannableString(alertText);
                CarIcon badge = new CarIcon.Builder(IconCompat.createWithBitmap(band)).build();

                // The icon replaces the first space after the line break
                int start = spannableName.length() + 1;
                int end = spannableName.length() + 2;
                // For turnText "Main St" (length 7), the line break is at index 7 and the icon
                // covers index 8 up to 9.
                CarIconSpan badgeSpan = CarIconSpan.create(badge, 2);
                spannableString.setSpan(badgeSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        // The turn icon is cropped to a square by getTurnIconBitmap before being wrapped as a
        // CarIcon.
        Bitmap turnBitmap = getTurnIconBitmap();
        CarIcon maneuverIcon = new CarIcon.Builder(IconCompat.createWithBitmap(turnBitmap)).build();
        Maneuver maneuver = new Maneuver.Builder(this.turnIconCode()).setIcon(maneuverIcon).build();
        return new Step.Builder(spannableString).setManeuver(maneuver).setRoad(turnText).setCue(spannableString).build();
    }

    /**
     * Takes the file name after the last backslash (92) or, failing that, the last slash (47),
     * drops the extension after the last dot (46), replaces spaces with underscores and adds the
     * prefix. For example, "sym\turn left.png" gives "turnsymbol_turn_left".
     */
    private String buildSymbolName(String path, String prefix) {
        int finalSlash = path.lastIndexOf(92);
        if (finalSlash == -1) {
            finalSlash = path.lastIndexOf(47);

        }
        // With no separator at all, the index becomes 0 and the whole name up to the dot is used.
        finalSlash += 1;
        String result;
        try {

            // A path with no dot, or with its last dot before the last separator, throws here, and
            // the method returns an empty string.
            String result1 = path.substring(finalSlash, path.lastIndexOf(46));
            result = result1.replace(" ", "_");
        } catch (StringIndexOutOfBoundsException e) {
            return "";
        }
        return prefix + result;
    }

    /**
     * Renders the current turn drawable through AndroidAutoManager and crops it to a centered
     * square for the step icon.
     */
    public Bitmap getTurnIconBitmap() {
        Drawable turnImg = this.turnIcon;
        Bitmap band = AndroidAutoManager.getInstance().drawableToBitmap(turnImg);
        return cropToSquare(band);
    }

    public Bitmap getJunctionBitmap() {
        return this.junctionBitmap;
    }

    public int getLaneCount() {
        return this.roadStateCode;
    }

    /**
     * Refills the shared lane struct from the engine on every call. The strip image is rebuilt
     * only when the lane count, taken flags or marking types differ from the previous snapshot.
     * With zero lanes the result is null.
     */
    public Bitmap getLaneBitmap() {
        int count = this.app.getNaviEngine().GetLaneMarkingsInfo(this.laneInfo);
        LaneImageCache newCache = new LaneImageCache(count, this.laneInfo);
        // When nothing changed, the cached bitmap from the earlier build is returned.
        if (this.laneCache != null && this.laneCache.isSameAs(newCache)) return this.laneBitmap;
        this.laneBitmap = newCache.buildImage();
        this.laneCache = newCache;
        return this.laneBitmap;
    }

    /**
     * Combines the current and next turn drawables into one bitmap through AndroidAutoManager;
     * nextTurnIcon is null when no series turn follows.
     */
    public Bitmap getCarBitmap() {
        return AndroidAutoManager.getInstance().combineDrawables(this.turnIcon, this.nextTurnIcon);
    }

    public String getCameraFromPoint() {
        return this.cameraSpeed;
    }

    public String getCameraUnit() {
        return this.cameraUnit;
    }

    /**
     * Reads the camera type last written by IsSpeedCameraAhead.
     */
    public int getCameraType() {
        return this.cameraTypePtr.get();
    }

    /** The road name box shows for display mode 1 (road name) and 2 (city). */
    public boolean isRoadNameVisible() {
        int mode = this.app.getCommonConfigures().getRoadNameMode();
        return mode == 1 || mode == 2;
    }

    /** Clears what refreshNavigation last sent, so the next refresh sends the step again. */
    public void resetState() {
        this.lastRoadName = "";
        this.lastTurnText = "";
        this.lastDistText = "";
        this.lastTripText = "";
    }

    public String getSpeedUnit() {
        return this.speedUnit;
    }

    public String getSpeedLimitText() {
        return this.speedLimitText;
    }

    /**
     * Copies the engine's upcoming highway events and keeps the name, distance and ahead type of
     * the first one. highwayAhead ends false when the engine reports nothing, there are no events,
     * or the first event is unusable.
     */
    public void updateHighwayInfo() {
        this.highwayAhead = this.app.getNaviEngine().GetNextNHighwayInfo(this.highwayInfo);

        if (this.highwayInfo.numEvent() == 0) this.highwayAhead = false;
        int count = this.highwayInfo.numEvent();
        this.highwayEvents.clear();

        // The events are re-collected from scratch each call, so the list never mixes results from
        // two queries.
        for (int i = 0; i < count; i++) {
            Polnav6.sdkHighwayNextNInfo_S event = this.highwayInfo.nextEvent(i);
            this.highwayEvents.add(event);
        }

        if (this.highwayEvents.size() <= 0) {
            this.highwayAhead = false;
            return;
        }

        Polnav6.sdkHighwayNextNInfo_S event = this.highwayEvents.get(0);
        // A null first event, an empty first name or a value of 0 or below clears the shown name
        // and distance.
        if (event == null || event.getNames()[0].isEmpty() || event.value() <= 0) {
            this.highwayAhead = false;
            this.highwayName = "";
            this.highwayDistance = "";
            return;
        }

        this.highwayName = event.getNames()[0];
        // The event value is multiplied by 100 before formatting, so a value of 25 is passed as
        // 2500.
        this.highwayDistance = this.app.formatDistance(event.value() * 100);
        this.highwayAheadType = event.aheadType();

    }

    /**
     * Joins the static name and distance with three spaces. Both are empty after an unusable
     * event, giving three spaces alone.
     */
    public String getHighwayText() {
        return this.highwayName + "   " + this.highwayDistance;
    }

    public int getHighwayAheadType() {
        return this.highwayAheadType;
    }

    /**
     * Reacts only when the planner's road state differs from the last one seen.
     */
    public void updateRoadState() {
        int roadState = this.app.getRoutePlanner().GetHLRoadState();
        if (this.lastRoadState == roadState) {
            return;
        }
        this.lastRoadState = roadState;
        // States 0 to 3 are copied into roadStateCode as they are. Any other value is recorded in
        // lastRoadState but leaves roadStateCode unchanged.
        switch (roadState) {
            case 0 -> this.roadStateCode = 0;
            case 1 -> this.roadStateCode = 1;
            case 2 -> this.roadStateCode = 2;
            case 3 -> this.roadStateCode = 3;
        }

    }

    /**
     * The order matters. updateSpeedCamera runs after updateTrafficCamera so its camera text wins,
     * and updateTurnSymbols runs before updateTurnInfo and updateTripInfo because all three reuse
     * speedBuf1 and speedBuf2 and read them right away. Route-dependent parts run only while
     * tracking a route.
     */
    public void updateAll(SurfaceRenderer renderer, boolean isTracking) {
        this.updateRoadName();
        this.updateSpeed();
        this.updateTrafficCamera();
        this.updateSpeedLimit();
        this.updateSpeedCamera();
        if (isTracking && this.app.getRoutePlanner().HasRoute()) {
            this.updateTurnSymbols();
            this.updateTurnInfo();
            this.updateTripInfo();
            this.updateNextTurnAngle();
            this.updateJunctionView(renderer);
            this.isJunctionViewReady();
        }

    }

    /**
     * Builds turnText from the current turn's name, optionally prefixed with the localized
     * "towards", then swaps in a stop name for waypoint and destination turns. It also builds
     * thenText when the next turn belongs to a series.
     */
    public void updateTurnInfo() {

        Polnav6.sdkTurnInfoId currentTurn = this.app.getNaviEngine().GetRoutePlanner().GetNextTurn(0);

        // The buffers and flag are cleared first, so if the engine writes nothing, the turn text
        // comes out empty instead of repeating the previous turn.
        this.turnTowardsBuf.putString("");
        this.turnNameBuf.putString("");
        this.turnNameFlag.put(false);

        this.app.getNaviEngine().GetRoutePlanner().GetTurnName(currentTurn, this.turnNameBuf, this.turnTowardsBuf, this.turnNameFlag);

        this.turnText = this.app.adjustRoadName(this.turnNameBuf);
        if (turnNameFlag.get()) {
            String text = String.format("%s %s", ResourceHelper.getInstance().getString(R.string.towards), this.turnText);
            this.turnText = text;
        }

        this.turnText = this.resolveDestinationName(this.turnText, currentTurn);
        this.thenText = "";
        Polnav6.sdkTurnInfoId nextTurn = this.app.getNaviEngine().GetRoutePlanner().GetNextTurn(currentTurn);
        boolean seriesNext = this.app.getNaviEngine().GetRoutePlanner().IsSeriesOfTurn(currentTurn);
        // Only a series turn gets thenText. Otherwise it stays the empty string set above.
        if (seriesNext) {
            WCharPointer symbolFilename = this.app.getRoutePlanner().GetTurnSymbolFilename(nextTurn, true, false);
            String symbol = this.buildSymbolName(symbolFilename.getString(), "turnsymbol_");

            try {
                // The string resource for the next maneuver is looked up by its symbol name
                Field field = R.string.class.getDeclaredField(symbol);
                // A symbol with no matching string field throws, the exception is caught and
                // printed, and thenText stays empty.
                int nextResourceId = field.getInt(null);
                String thenLabel = ResourceHelper.getInstance().getString(R.string.then);
                String symbolLabel = ResourceHelper.getInstance().getString(nextResourceId);
                this.thenText = String.format("%s %s", thenLabel, symbolLabel);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns the itinerary stop name for waypoint or destination turns and the given fallback for
     * any other turn.
     */
    private String resolveDestinationName(String fallback, Polnav6.sdkTurnInfoId turnId) {
        List<RouteItem> stops = ItineraryManager.getInstance().getWorkingItinerary().getItems();
        Polnav6.CRoutePlanner planner = this.app.getRoutePlanner();
        WCharPointer path = planner.GetTurnSymbolFilename(turnId, true, false);
        String cleanPath = this.buildSymbolName(path.getString(), "turnsymbol_");
        String name = fallback;

        if (cleanPath.contains("waypoint")) {
            String waypointIndex = "";
            int length = cleanPath.length();
            for (int i = 0; i < length; ++i) {
                char ch = cleanPath.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    waypointIndex = waypointIndex + ch;
                }
            }
            // Waypoint numbers are 1-based. "turnsymbol_waypoint2" reads stops.get(1), and a
            // number larger than the stop list throws IndexOutOfBoundsException.
            if (waypointIndex.length() > 0) {
                name = stops.get(Integer.parseInt(waypointIndex) - 1).getName();
            } else {
                // Without a number, the stop index is the itinerary count minus the remaining trip
                // count. For example, 4 stops with 3 remaining gives index 1.
                int stopCount = app.getNaviEngine().GetRoutePlanner().GetItineraryCount();
                int remaining = app.getNaviEngine().GetRoutePlanner().GetRemainingTripCount();
                int index = stopCount - remaining;
                name = stops.get(index).getName();
            }
        }

        // A destination symbol always returns the last stop in the itinerary, overriding any
        // waypoint name found above.
        if (cleanPath.contains("destination")) {
            return stops.get(stops.size() - 1).getName();
        }

        return name;
    }

    /**
     * Maps engine actions 0 to 10 to maneuver type codes for Maneuver.Builder; any other action
     * gives 17.
     */
    private int mapTurnType(int action) {
        switch (action) {
            case 0 -> {
                return 36;
            }
            case 1 -> {
                return 4;
            }
            case 2 -> {
                return 6;
            }
            case 3 -> {
                return 8;
            }
            case 4 -> {
                return 10;
            }
            case 5 -> {
                return 3;
            }
            case 6 -> {
                return 5;
            }
            case 7 -> {
                return 7;
            }
            case 8 -> {
                return 9;
            }
            case 9 -> {
                return 12;
            }
            case 10 -> {
                return 11;
            }
            default -> {
                return 17;
            }
        }

    }

    /**
     * Sends at most one Trip update per call and nothing while the auto screen is in the
     * foreground. A last-turn pass always sends. Otherwise the first of road name, turn distance
     * or trip time that differs from its saved copy updates that copy and triggers the send.
     */
    public void refreshNavigation(@NonNull CarContext carContext) {
        if (AndroidAutoManager.getInstance().isAutoForeground()) return;
        if (this.isLastTurn()) {
            sendNavigationStep(carContext, this.roadName);
            return;
        }

        // If both the road and the distance changed, this call saves and sends for the road only.
        // lastDistText still differs, so the next call sends again for the distance.
        if (!roadName.equals(lastRoadName)) {
            lastRoadName = roadName;
            sendNavigationStep(carContext, lastRoadName);
            return;

        }


        if (!turnDistance.equals(lastDistText)) {
            lastDistText = turnDistance;
            sendNavigationStep(carContext, lastRoadName);
            return;

        }


        if (!tripTimeText.equals(lastTripText)) {
            lastTripText = tripTimeText;
            sendNavigationStep(carContext, lastRoadName);
            return;

        }
    }

    // Snapshot of the lane markings, used to rebuild the lane image only when they change
    private class LaneImageCache {
        /**
         * The count, taken flags and marking types are copied out of the struct at construction;
         * laneInfo itself is the shared struct, which the engine refills on the next query.
         */
        private int laneCount = 0;
        private final ArrayList<Boolean> takenFlags = new ArrayList();
        private final ArrayList<Integer> laneTypes = new ArrayList();
        private final Polnav6.sdkLaneMarkingsInfo_S laneInfo;

        /**
         * Reads lane marks 0 to count - 1 from the struct, so count must not exceed the lanes the
         * engine filled in.
         */
        public LaneImageCache(int count, Polnav6.sdkLaneMarkingsInfo_S laneInfo) {
            this.laneCount = count;
            this.laneInfo = laneInfo;

            for (int i = 0; i < count; ++i) {
                Polnav6.sdkLaneMarkingPtInfo_S laneMark = laneInfo.laneMark(i);
                this.takenFlags.add(laneMark.isTaken());
                this.laneTypes.add(laneMark.laneMarkingType());
            }

        }

        /**
         * Equal only when both hold the same lane count and, lane by lane, the same taken flag and
         * marking type. A different count returns false at once.
         */
        public boolean isSameAs(LaneImageCache other) {
            if (other == null) return true;

            if (other.laneCount == this.laneCount) {
                for (int i = 0; i < this.laneCount; ++i) {
                    if (other.takenFlags.get(i) != this.takenFlags.get(i) || other.laneTypes.get(i).intValue() != this.laneTypes.get(i).intValue())
                        return false;

                }

                return true;
            } else {
                return false;
            }
        }

        /**
         * Draws the lane strip from the shared struct, so it must run before the next
         * GetLaneMarkingsInfo call; getLaneBitmap calls it right after construction. It lays the
         * lane bitmaps side by side with 10 pixels of padding at each end, over a dark rounded
         * background.
         */
        public Bitmap buildImage() {
            float dimension = PolnavAndroidApplication.getInstance().getContext().getResources().getDimension(R.dimen.land_mark_height);
            int landHeight = (int) dimension;
            // With no lanes there is nothing to draw, and getLaneBitmap stores and returns null.
            if (this.laneCount == 0) {
                return null;
            }
            int landWidth = 0;
            Paint paint = null;
            ArrayList<Bitmap> tempBitmaps = new ArrayList();
            if (this.laneCount == 1) {
                Polnav6.sdkLaneMarkingPtInfo_S markInfo = this.laneInfo.laneMark(0);
                // A single lane uses the same background resource as the last lane in the
                // multi-lane branch.
                ImageView smallLane = createLaneView(markInfo.laneMarkingType(), 2131231261, markInfo.isTaken());
                BitmapDrawable drawable2 = (BitmapDrawable) smallLane.getDrawable();
                Bitmap laneBitmap = drawable2.getBitmap();
                tempBitmaps.add(laneBitmap);
                landWidth = ((Bitmap) tempBitmaps.get(tempBitmaps.size() - 1)).getWidth();
            } else {
                int l = 0;

                int width;
                for (width = 0; l < this.laneCount; ++l) {
                    Polnav6.sdkLaneMarkingPtInfo_S markInfo = this.laneInfo.laneMark(l);
                    ImageView smallLane;
                    int btmWidth;
                    // The last lane uses one background resource id and every other lane another
                    // one, so the right end of the strip can look different.
                    if (l == this.laneCount - 1) {
                        smallLane = createLaneView(markInfo.laneMarkingType(), 2131231261, markInfo.isTaken());
                        tempBitmaps.add(((BitmapDrawable) smallLane.getDrawable()).getBitmap());
                        btmWidth = ((Bitmap) tempBitmaps.get(tempBitmaps.size() - 1)).getWidth();
                    } else {
                        smallLane = createLaneView(markInfo.laneMarkingType(), 2131231262, markInfo.isTaken());
                        tempBitmaps.add(((BitmapDrawable) smallLane.getDrawable()).getBitmap());
                        btmWidth = ((Bitmap) tempBitmaps.get(tempBitmaps.size() - 1)).getWidth();
                    }

                    width += btmWidth;
                }

                landWidth = width;
            }

            // Adds 10 pixels of padding at each end. Three lanes 40 pixels wide give a 140-pixel
            // strip, with lanes starting at x = 10, 50 and 90.
            landWidth += 20;
            Bitmap bitmap = Bitmap.createBitmap(landWidth, landHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            int lastWidth = 10;

            for (int i = 0; i < tempBitmaps.size(); ++i) {
                Bitmap tmpBmp = (Bitmap) tempBitmaps.get(i);
                int tmpHeight;
                // The first lane also draws the background, a filled rounded rectangle with a
                // 1-pixel border as wide as the strip and 10 pixels taller than that lane's
                // bitmap. Drawing it first keeps it behind every lane.
                if (i == 0) {
                    tmpHeight = tmpBmp.getHeight() + 10;
                    paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);
                    paint.setColor(Color.argb(230, 24, 24, 24));
                    canvas.drawRoundRect(0.0F, 0.0F, (float) landWidth, (float) tmpHeight, 10.0F, 10.0F, paint);
                    paint = new Paint();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.0F);
                    paint.setColor(Color.argb(255, 64, 64, 64));
                    canvas.drawRoundRect(0.0F, 0.0F, (float) landWidth, (float) tmpHeight, 10.0F, 10.0F, paint);
                } else {
                    // Each later lane gets a 2-pixel separator at its left edge, from y = 10 down
                    // to its bitmap height, before the lane is drawn over it.
                    tmpHeight = tmpBmp.getHeight();
                    paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);
                    paint.setColor(Color.argb(207, 96, 96, 96));
                    canvas.drawRect((float) lastWidth, 10.0F, (float) (lastWidth + 2), (float) tmpHeight, paint);
                }

                // Every lane is drawn at the top edge, and the x position advances by that lane's
                // own width.
                canvas.drawBitmap(tmpBmp, (float) lastWidth, 0.0F, null);
                lastWidth += tmpBmp.getWidth();
            }

            return bitmap;
        }
    }
}
