/*
 * Starts app screens from a fully qualified class name. Each start method resolves the name with
 * Class.forName and builds an explicit Intent with the optional Bundle as extras. It then either
 * calls startActivityForResult on the calling Activity, hands the Intent to an
 * ActivityResultLauncher, or returns the Intent to the caller. The public *_CLASS_NAME constants
 * supply those names from the activity classes themselves. Most start variants funnel into
 * startActivityByClassName or startActivityByClassNameWithFlags, and those without an explicit
 * request code pass the caller's task id in that slot. The launcher is a lazily created singleton
 * with no state of its own.
 */
package com.dorritec.polnav.mobile.comm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;

import com.dorritec.polnav.mobile.activities.AgreePageActivity;
import com.dorritec.polnav.mobile.activities.AndroidAutoMainLockActivity;
import com.dorritec.polnav.mobile.activities.EventMapActivity;
import com.dorritec.polnav.mobile.activities.FreewayPaymentActivity;
import com.dorritec.polnav.mobile.activities.GpsInfoActivity;
import com.dorritec.polnav.mobile.activities.GridItemActivity;
import com.dorritec.polnav.mobile.activities.HomeActivity;
import com.dorritec.polnav.mobile.activities.ListItemActivity;
import com.dorritec.polnav.mobile.activities.MapInfoActivity;
import com.dorritec.polnav.mobile.activities.MapUpdateSubscribeAnnouncementActivity;
import com.dorritec.polnav.mobile.activities.MemberLoginActivity;
import com.dorritec.polnav.mobile.activities.PermissionActivity;
import com.dorritec.polnav.mobile.activities.PhotoReviewDetailActivity;
import com.dorritec.polnav.mobile.activities.PolnavMapActivity;
import com.dorritec.polnav.mobile.activities.PrivacyDisclaimerActivity;
import com.dorritec.polnav.mobile.activities.RouteFunctionActivity;
import com.dorritec.polnav.mobile.activities.SearchActivity;
import com.dorritec.polnav.mobile.activities.SelectMapActivity;
import com.dorritec.polnav.mobile.activities.ShoppingCartActivity;
import com.dorritec.polnav.mobile.activities.TruckDetailDataActivity;
import com.dorritec.polnav.mobile.activities.VehicleTypeActivity;
import com.dorritec.polnav.mobile.activities.VehicleTypeDialogThemeActivity;
import com.dorritec.polnav.mobile.activities.WarrantyDisclaimerActivity;
import com.dorritec.polnav.mobile.activities.WizardActivity;
import com.dorritec.polnav.mobile.activities.itinerary.CityRoadActivity;
import com.dorritec.polnav.mobile.activities.itinerary.CoordinateActivity;
import com.dorritec.polnav.mobile.activities.itinerary.FavoriteModifyNameActivity;
import com.dorritec.polnav.mobile.activities.itinerary.InterestPoiFtsActivity;
import com.dorritec.polnav.mobile.activities.itinerary.ItineraryDestinationEditActivity;
import com.dorritec.polnav.mobile.activities.itinerary.ItineraryDetailActivity;
import com.dorritec.polnav.mobile.activities.itinerary.ItineraryInsertDestinationEditActivity;
import com.dorritec.polnav.mobile.activities.itinerary.ItineraryModifyNameActivity;
import com.dorritec.polnav.mobile.activities.itinerary.ItinerarySaveActivity;
import com.dorritec.polnav.mobile.activities.itinerary.MyItineraryActivity;
import com.dorritec.polnav.mobile.activities.itinerary.PeripheryActivity;
import com.dorritec.polnav.mobile.activities.itinerary.PeripheryResultActivity;
import com.dorritec.polnav.mobile.activities.itinerary.TurnListActivity;
import com.dorritec.polnav.mobile.activities.report.POIReportActivity;
import com.dorritec.polnav.mobile.activities.report.RoadReportActivity;
import com.dorritec.polnav.mobile.member.MemberAuthActivity;
import com.dorritec.polnav.mobile.member.MemberForgetActivity;
import com.dorritec.polnav.mobile.member.MemberForgetCheckActivity;
import com.dorritec.polnav.mobile.member.MemberRegActivity;
import com.dorritec.polnav.mobile.tripadv.TripAdvDetailActivity;
import com.dorritec.polnav.mobile.tripadv.TripAdvListActivity;

/**
 * Has no instance fields, so every method works only on its arguments and the static constants,
 * and the shared instance carries nothing between calls.
 */
public class ActivityLauncher {
    /**
     * Class.getName yields the binary name that Class.forName in the start methods resolves back
     * to the same class, so these constants are the intended className arguments and stay correct
     * if an activity class is moved to another package.
     */
    public static final String POLNAV_MAP_CLASS_NAME = PolnavMapActivity.class.getName();
    public static final String EVENT_MAP_CLASS_NAME = EventMapActivity.class.getName();
    public static final String HOME_CLASS_NAME = HomeActivity.class.getName();
    public static final String LIST_ITEM_CLASS_NAME = ListItemActivity.class.getName();
    public static final String COORDINATE_CLASS_NAME = CoordinateActivity.class.getName();
    public static final String PERIPHERY_CLASS_NAME = PeripheryActivity.class.getName();
    public static final String PERIPHERY_RESULT_CLASS_NAME = PeripheryResultActivity.class.getName();
    public static final String INTEREST_POI_FTS_CLASS_NAME = InterestPoiFtsActivity.class.getName();
    public static final String CITY_ROAD_CLASS_NAME = CityRoadActivity.class.getName();
    public static final String SEARCH_CLASS_NAME = SearchActivity.class.getName();
    public static final String GRID_ITEM_CLASS_NAME = GridItemActivity.class.getName();
    public static final String TURN_LIST_CLASS_NAME = TurnListActivity.class.getName();
    public static final String FAVORITE_MODIFY_NAME_CLASS_NAME = FavoriteModifyNameActivity.class.getName();
    public static final String ITINERARY_DETAIL_CLASS_NAME = ItineraryDetailActivity.class.getName();
    public static final String ITINERARY_INSERT_DESTINATION_EDIT_CLASS_NAME = ItineraryInsertDestinationEditActivity.class.getName();
    public static final String WIZARD_CLASS_NAME = WizardActivity.class.getName();
    public static final String SHOPPING_CART_CLASS_NAME = ShoppingCartActivity.class.getName();
    public static final String PHOTO_REVIEW_DETAIL_CLASS_NAME = PhotoReviewDetailActivity.class.getName();
    public static final String WARRANTY_DISCLAIMER_CLASS_NAME = WarrantyDisclaimerActivity.class.getName();
    public static final String PRIVACY_DISCLAIMER_CLASS_NAME = PrivacyDisclaimerActivity.class.getName();
    public static final String MAP_UPDATE_SUBSCRIBE_ANNOUNCEMENT_CLASS_NAME = MapUpdateSubscribeAnnouncementActivity.class.getName();
    public static final String MY_ITINERARY_CLASS_NAME = MyItineraryActivity.class.getName();
    public static final String ITINERARY_SAVE_CLASS_NAME = ItinerarySaveActivity.class.getName();
    public static final String GPS_INFO_CLASS_NAME = GpsInfoActivity.class.getName();
    public static final String ITINERARY_MODIFY_NAME_CLASS_NAME = ItineraryModifyNameActivity.class.getName();
    public static final String MAP_INFO_CLASS_NAME = MapInfoActivity.class.getName();
    public static final String ITINERARY_DESTINATION_EDIT_CLASS_NAME = ItineraryDestinationEditActivity.class.getName();
    public static final String FREEWAY_PAYMENT_CLASS_NAME = FreewayPaymentActivity.class.getName();
    public static final String POI_REPORT_CLASS_NAME = POIReportActivity.class.getName();
    public static final String ROAD_REPORT_CLASS_NAME = RoadReportActivity.class.getName();
    public static final String ROUTE_FUNCTION_CLASS_NAME = RouteFunctionActivity.class.getName();
    public static final String SELECT_MAP_CLASS_NAME = SelectMapActivity.class.getName();
    public static final String MEMBER_REG_CLASS_NAME = MemberRegActivity.class.getName();
    public static final String MEMBER_FORGET_CLASS_NAME = MemberForgetActivity.class.getName();
    public static final String MEMBER_FORGET_CHECK_CLASS_NAME = MemberForgetCheckActivity.class.getName();
    public static final String MEMBER_AUTH_CLASS_NAME = MemberAuthActivity.class.getName();
    public static final String MEMBER_LOGIN_CLASS_NAME = MemberLoginActivity.class.getName();
    public static final String TRIP_ADV_LIST_CLASS_NAME = TripAdvListActivity.class.getName();
    public static final String TRIP_ADV_DETAIL_CLASS_NAME = TripAdvDetailActivity.class.getName();
    public static final String VEHICLE_TYPE_CLASS_NAME = VehicleTypeActivity.class.getName();
    public static final String VEHICLE_TYPE_DIALOG_THEME_CLASS_NAME = VehicleTypeDialogThemeActivity.class.getName();
    public static final String AGREE_PAGE_CLASS_NAME = AgreePageActivity.class.getName();
    public static final String PERMISSION_CLASS_NAME = PermissionActivity.class.getName();
    public static final String ANDROID_AUTO_MAIN_LOCK_CLASS_NAME = AndroidAutoMainLockActivity.class.getName();
    public static final String TRUCK_DETAIL_DATA_CLASS_NAME = TruckDetailDataActivity.class.getName();

    /**
     * A request code is handed back to the caller's onActivityResult. startActivityForResult
     * treats a negative code such as REQUEST_CODE_NONE as a plain start that delivers no result.
     */
    public static final int REQUEST_CODE_NONE = -9999;
    public static final int REQUEST_CODE_1001 = 1001;
    public static final int REQUEST_CODE_1002 = 1002;
    public static final int REQUEST_CODE_1004 = 1004;
    public static final int REQUEST_CODE_1005 = 1005;
    public static final int REQUEST_CODE_1006 = 1006;
    public static final int REQUEST_CODE_1007 = 1007;
    public static final int REQUEST_CODE_1008 = 1008;
    public static final int REQUEST_CODE_1009 = 1009;
    public static final int REQUEST_CODE_1010 = 1010;
    public static final int REQUEST_CODE_1012 = 1012;
    public static final int REQUEST_CODE_1013 = 1013;
    public static final int REQUEST_CODE_1014 = 1014;
    public static final int REQUEST_CODE_1015 = 1015;
    public static final int REQUEST_CODE_1016 = 1016;
    public static final int REQUEST_CODE_1017 = 1017;
    public static final int REQUEST_CODE_1018 = 1018;
    public static final int REQUEST_CODE_1019 = 1019;

    private static ActivityLauncher instance = null;

    private ActivityLauncher() {

    }

    /**
     * Makes sure the launcher exists before its class names are compared.
     */
    public static void init() {
        getInstance();
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the private
     * constructor makes this the only way to obtain one.
     */
    public static ActivityLauncher getInstance() {
        if (instance == null) {
            instance = new ActivityLauncher();
        }

        return instance;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing HomeActivity in the task
     * and brings it forward, carrying map_home_action set to true; the caller's task id is passed
     * as the request code.
     */
    public void startHomeActivity(Activity activity) {
        Bundle b = new Bundle();
        b.putBoolean("map_home_action", true);
        startActivityWithBundleAndFlags(activity, b, HOME_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * The empty Bundle means the started activity receives no extras from this call.
     */
    public void startActivityWithRequestCode(Activity activity, int requestCode, String className) {
        startActivityByClassName(activity, new Bundle(), requestCode, className);
    }

    /**
     * If className cannot be loaded, the exception is printed and nothing starts, and the caller
     * is not told. A null bundle attaches no extras. Any result returns to
     * activity.onActivityResult with requestCode, provided requestCode is not negative.
     */
    public void startActivityByClassName(Activity activity, Bundle bundle, int requestCode, String className) {
        Class<?> clz = null;
        Intent intent = null;
        try {
            clz = Class.forName(className);
            intent = new Intent(activity, clz);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (intent != null) {
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Works like startActivityByClassName, except that setFlags replaces every flag on the Intent
     * with flags rather than adding to them. For example, passing FLAG_ACTIVITY_CLEAR_TOP leaves
     * that flag as the only one set.
     */
    public void startActivityByClassNameWithFlags(Activity activity, Bundle bundle, int requestCode, String className, int flags) {
        Class<?> clz = null;
        Intent intent = null;
        try {
            clz = Class.forName(className);
            intent = new Intent(activity, clz);
            intent.setFlags(flags);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (intent != null) {
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * No separate request code is taken: the caller's task id is passed in its place, so
     * onActivityResult receives that id whenever it is non-negative.
     */
    public void startActivityForTask(Activity activity, Bundle bundle, String className) {
        startActivityByClassName(activity, bundle, activity.getTaskId(), className);
    }

    /**
     * The caller's task id again serves as the request code, and flags replace any flags already
     * on the Intent.
     */
    public void startActivityWithBundleAndFlags(Activity activity, Bundle bundle, String className, int flags) {
        startActivityByClassNameWithFlags(activity, bundle, activity.getTaskId(), className, flags);
    }

    /**
     * Same effect as startActivityForTask with an empty Bundle.
     */
    public void startActivityByName(Activity activity, String className) {
        startActivityByClassName(activity, new Bundle(), activity.getTaskId(), className);
    }

    /**
     * Passes a null bundle, so the Intent carries the flags but no extras.
     */
    public void startActivityWithFlags(Activity activity, String className, int flags) {
        startActivityByClassNameWithFlags(activity, null, activity.getTaskId(), className, flags);
    }

    /**
     * Passes every argument unchanged to startActivityByClassNameWithFlags.
     */
    public void startActivityWithRequestCodeAndFlags(Activity activity, Bundle bundle, int requestCode, String className, int flags) {
        startActivityByClassNameWithFlags(activity, bundle, requestCode, className, flags);
    }

    /**
     * Makes exactly the same call as startActivityForTask.
     */
    public void startActivityWithBundleForTask(Activity activity, Bundle bundle, String className) {
        startActivityByClassName(activity, bundle, activity.getTaskId(), className);
    }

    /**
     * Reaches startActivityByClassNameWithFlags through startActivityWithRequestCodeAndFlags, with
     * the task id as the request code.
     */
    public void startActivityWithBundleAndFlagsForTask(Activity activity, Bundle bundle, String className, int flags) {
        startActivityWithRequestCodeAndFlags(activity, bundle, activity.getTaskId(), className, flags);
    }

    /**
     * Opens PolnavMapActivity with the caller's task id as the request code.
     */
    public void startPolnavMapActivity(Activity activity, Bundle bundle) {
        startActivityByClassName(activity, bundle, activity.getTaskId(), POLNAV_MAP_CLASS_NAME);
    }

    /**
     * Opens PolnavMapActivity with a request code chosen by the caller, so the result can be told
     * apart in onActivityResult.
     */
    public void startPolnavMapActivityForResult(Activity activity, Bundle bundle, int requestCode) {
        startActivityByClassName(activity, bundle, requestCode, POLNAV_MAP_CLASS_NAME);
    }

    /**
     * Opens ListItemActivity through startActivityForTask, so the task id is the request code.
     */
    public void startListItemActivity(Activity activity, Bundle bundle) {
        startActivityForTask(activity, bundle, LIST_ITEM_CLASS_NAME);
    }

    /**
     * The result goes to the callback that launcher was registered with, not to onActivityResult,
     * so no request code is involved. An unknown className prints the exception and launches
     * nothing.
     */
    public void launchActivityWithLauncher(Activity activity, Bundle bundle, ActivityResultLauncher<Intent> launcher, String className) {
        Class<?> clz = null;
        Intent intent = null;
        try {
            clz = Class.forName(className);
            intent = new Intent(activity, clz);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (intent != null) {
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            launcher.launch(intent);
        }
    }

    /**
     * Returns null when className cannot be loaded, without logging, so callers must check the
     * result before starting it.
     */
    public Intent createActivityIntent(Activity activity, Bundle bundle, String className) {
        Class<?> clz = null;
        Intent intent = null;
        try {
            clz = Class.forName(className);
            intent = new Intent(activity, clz);
            if (bundle != null) intent.putExtras(bundle);
        } catch (ClassNotFoundException e) {

        }
        return intent;
    }

    /**
     * setFlags runs after the extras are attached and replaces any flags. A missing class is
     * ignored and null is returned.
     */
    public Intent createActivityIntentWithBundleAndFlags(Activity activity, Bundle bundle, String className, int flags) {
        Class<?> clz = null;
        Intent intent = null;
        try {
            clz = Class.forName(className);
            intent = new Intent(activity, clz);
            if (bundle != null) intent.putExtras(bundle);
            intent.setFlags(flags);
        } catch (ClassNotFoundException ignored) {
        }
        return intent;
    }

    /**
     * A null bundle gives an Intent with the flags and no extras, or null if className cannot be
     * loaded.
     */
    public Intent createActivityIntentWithFlags(Activity activity, String className, int flags) {
        return createActivityIntentWithBundleAndFlags(activity, null, className, flags);
    }
}
