/*
 * Shows a destination menu of tappable entries and a search bar with a voice button; each entry
 * opens another screen. Most listeners pack a Bundle with a title resource, and often a
 * list-context name, then pass it to the navigator or activity launcher with a target class name.
 * Two request codes come back through onActivityResult. Code 1005 from the nearby screen clears
 * the engine's current record. Code 1012 from speech recognition sends the first recognized phrase
 * into the same keyword search that the search bar starts. onCreate, on a fresh start with a ready
 * application, and onConfigurationChanged both load the layout and call initViews to bind
 * everything again.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.BasicActivity;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.keyboards.InputMethod;
import com.dorritec.polnav.mobile.keyboards.inputs.PolnavInput;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.image.ImageLoader;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

public class WhereToGoActivity extends BasicActivity {

    /**
     * Opens the periphery category screen with request code 1005, so returning from it reaches the
     * clearCurrentRecord branch of onActivityResult. The bundle is passed to the engine's
     * fillCursorBundle with argument 0 before launch.
     */
    private final View.OnClickListener nearbyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            LoggerManager.getInstance().pushTagAndLog("Nearby");

            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.periphery);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.peripheryCategoryContextName);
            navEngine.fillCursorBundle(bundle, 0);

            navigator.startActivityWithRequestCodeAndFlags(WhereToGoActivity.this, bundle, 1005, ActivityLauncher.PERIPHERY_CLASS_NAME, Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        }
    };

    private final View.OnClickListener emergencyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            LoggerManager.getInstance().pushTagAndLog("Emergency");

            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.emergency);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.emergencyListItemContextName);
            navigator.startActivityForTask(WhereToGoActivity.this, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
        }
    };

    private final View.OnClickListener gpsPictureClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Without read-storage permission a short toast is shown, and the picture grid screen
            // is still opened afterward.
            int permissionExternalStorage = ContextCompat.checkSelfPermission(WhereToGoActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionExternalStorage != PackageManager.PERMISSION_GRANTED) {
                ToastManager.getInstance().showResToastWithDuration(WhereToGoActivity.this, R.string.request_permission_message_storage, Toast.LENGTH_SHORT);
            }

            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.gps_picture);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.pictureContextName);
            navigator.startActivityForTask(WhereToGoActivity.this, bundle, ActivityLauncher.GRID_ITEM_CLASS_NAME);
        }
    };

    private final View.OnClickListener coordinateClickListener  = new View.OnClickListener() {
        public void onClick(View v) {
            LoggerManager.getInstance().pushTagAndLog("Coordinate");
            navigator.startActivityByName(WhereToGoActivity.this, ActivityLauncher.COORDINATE_CLASS_NAME);
        }
    };

    private final View.OnClickListener tripAdvisorClickListener  = new View.OnClickListener() {
        public void onClick(View v) {
            // Needs a network connection. Without one, only a toast is shown and nothing is
            // launched.
            if (!ConnectionUtils.isNetworkConnected(WhereToGoActivity.this))
                ToastManager.getInstance().showResToastWithDuration(WhereToGoActivity.this, R.string.no_internet, Toast.LENGTH_SHORT);
            else {
                IntPointer longi = new IntPointer(), lati = new IntPointer();
                // The engine writes the current car position into the two IntPointers as integers,
                // longitude first, then latitude.
                navEngine.getNaviEngine().GetCurrentCarPos (longi, lati);
                // convert lati & longi from 1/100000 degree units to degrees
                double tripAdv_lati = (double)lati.get() / 100000;
                // Longitude uses the same scaling; for example, a raw value of 12150000 becomes
                // 121.5 degrees.
                double tripAdv_longi = (double)longi.get() / 100000;

                // Launches through ActivityLauncher.getInstance() rather than the navigator. The
                // bundle carries the position in degrees under tripAdv_lati and tripAdv_longi.
                ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
                Bundle bundle = new Bundle();
                bundle.putDouble("tripAdv_lati", tripAdv_lati);
                bundle.putDouble("tripAdv_longi", tripAdv_longi);
                activityLauncher.startActivityForTask(WhereToGoActivity.this, bundle, ActivityLauncher.TRIP_ADV_LIST_CLASS_NAME);
            }
        }
    };

    private final View.OnClickListener phoneNumberClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            LoggerManager.getInstance().pushTagAndLog("PhoneNumber");

            // Opens the generic search screen with a phone search type, the input method class and
            // a phone-number hint resource, on top of the list context.
            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.phonenum);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.phoneNumberContextName);
            bundle.putString("polnav_search_type", PolnavInput.phoneClassName);
            bundle.putString("input_method_type", InputMethod.POLNAV_INPUT_METHOD_CLASS);
            bundle.putInt("search_bar_hint", R.string.hint_input_phone_number);
            navigator.startActivityForTask(WhereToGoActivity.this, bundle, ActivityLauncher.SEARCH_CLASS_NAME);
        }
    };

    private final View.OnClickListener keywordSearchClickListener  = new View.OnClickListener() {
        public void onClick(View v) {
            LoggerManager.getInstance().pushTagAndLog("KeywordSearch");
            startKeywordSearch(null);
        }
    };

    /**
     * Shared by the search bar tap, where text is null, and by speech results. The input text is
     * added only when it is non-null and non-empty; otherwise both paths build the same bundle
     * with category 0 and the free keyboard flag set.
     */
    private void startKeywordSearch(String text) {
        Bundle bundle = new Bundle();
        bundle.putInt("PeripheryCategory", 0);
        bundle.putBoolean("free_keyboard", true);
        if (text != null && !text.isEmpty())
            bundle.putString("search_bar_input", text);

        navEngine.fillCursorBundle(bundle, 0);
        navigator.startActivityForTask(WhereToGoActivity.this, bundle, ActivityLauncher.INTEREST_POI_FTS_CLASS_NAME);
    }

    private final View.OnClickListener favoriteClickListener  = new View.OnClickListener() {
        public void onClick(View v) {
            LoggerManager.getInstance().pushTagAndLog("Favorite");
            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.my_favorite);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.favoriteContextName);
            navigator.startActivityForTask(WhereToGoActivity.this, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
        }
    };

    private final View.OnClickListener cityRoadClickListener  = new View.OnClickListener() {
        public void onClick(View v) {
            // Unlike the list screens, this one gets no list context and is launched with
            // FLAG_ACTIVITY_PREVIOUS_IS_TOP.
            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.city_road);
            navigator.startActivityWithBundleAndFlags(WhereToGoActivity.this, bundle, ActivityLauncher.CITY_ROAD_CLASS_NAME, Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        }
    };

    private final View.OnClickListener historyClickListener  = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.history);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.recordContextName);
            navigator.startActivityForTask(WhereToGoActivity.this, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
        }
    };

    private final View.OnClickListener voiceClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If no activity can handle the speech intent, startActivityForResult throws
            // ActivityNotFoundException, which becomes a toast. A successful launch returns here
            // as request 1012.
            Intent intent = navEngine.createSpeechIntent();
            try {
                startActivityForResult(intent, 1012);
            } catch (ActivityNotFoundException a) {
                ToastManager.getInstance().showResToastWithDuration(WhereToGoActivity.this, R.string.input_keyword_not_support_recognize_speech, Toast.LENGTH_SHORT);
            }
        }
    };

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Codes 1005 and 1012 are handled here and are not passed to super. Any other code goes to
        // the base class.
        switch (req) {
            case 1005:
                navEngine.clearCurrentRecord();
                break;
            case 1012:
                // Only a successful recognition is used. EXTRA_RESULTS is ordered by decreasing
                // confidence, so entry 0 is the best candidate.
                if (res == RESULT_OK) {
                    String speechText = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);
                    startKeywordSearch(speechText);
                }
                break;
            default:
                super.onActivityResult(req, res, data);
        }
    }

    private void initViews() {
        WhereToGoCleanEditText searchBar = (WhereToGoCleanEditText) findViewById(R.id.wheretogo_searchbar);
        TextView nearbyText = (TextView) findViewById(R.id.periphery);
        TextView historyText = (TextView) findViewById(R.id.history);
        TextView favoriteText = (TextView) findViewById(R.id.my_favorite);
        TextView phoneNumberText = (TextView) findViewById(R.id.phonenum);
        TextView emergencyText = (TextView) findViewById(R.id.emergency);

        TextView gpsPictureText = (TextView) findViewById(R.id.gps_picture);
        TextView coordinateText = (TextView) findViewById(R.id.coordinate);

        TextView tripAdvisorText = (TextView) findViewById(R.id.trip_advisor);

        // 16sp converted to whole pixels for this display; at a scaled density of 2.0 this gives
        // 32 px. The negative padding that follows pulls each entry's compound drawable that far
        // toward its text.
        int DEFAULT_OFFSET = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics());
        nearbyText.setCompoundDrawablePadding(-DEFAULT_OFFSET);
        historyText.setCompoundDrawablePadding(-DEFAULT_OFFSET);
        favoriteText.setCompoundDrawablePadding(-DEFAULT_OFFSET);
        phoneNumberText.setCompoundDrawablePadding(-DEFAULT_OFFSET);
        emergencyText.setCompoundDrawablePadding(-DEFAULT_OFFSET);
        gpsPictureText.setCompoundDrawablePadding(-DEFAULT_OFFSET);
        coordinateText.setCompoundDrawablePadding(-DEFAULT_OFFSET);
        tripAdvisorText.setCompoundDrawablePadding(-DEFAULT_OFFSET);

        // Every findViewById result is used without a null check, so the layout must contain all
        // these ids.
        nearbyText.setOnClickListener(nearbyClickListener);
        historyText.setOnClickListener(historyClickListener);
        favoriteText.setOnClickListener(favoriteClickListener);
        phoneNumberText.setOnClickListener(phoneNumberClickListener);
        emergencyText.setOnClickListener(emergencyClickListener);
        gpsPictureText.setOnClickListener(gpsPictureClickListener);
        coordinateText.setOnClickListener(coordinateClickListener);

        tripAdvisorText.setOnClickListener(tripAdvisorClickListener);

        // A tap on the bar starts a keyword search with no text, and edit focus is turned off. The
        // voice button gets its own listener.
        searchBar.setOnClickListener(keywordSearchClickListener);
        searchBar.disableFullscreenEditor(this);
        searchBar.setEditTextHint(R.string.input_keyword);
        searchBar.setEditTextFocus(false);
        searchBar.showVoiceButton();
        searchBar.setOnClickListenerToVoiceBtn(voiceClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Setup runs only on a fresh start with a ready application; otherwise no layout is
            // set here.
            if (application.isReady()) {
                setContentView(R.layout.where_to_go_activity);
                setTitleResource(R.string.home_where_you_go_n);
                initViews();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs the screen tag on every resume, including returns from the screens opened here, and
        // calls ImageLoader.preconnect each time.
        LoggerManager.getInstance().pushTagAndLog("WhereToGo");
        ImageLoader.preconnect();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout is inflated again for the new configuration, so initViews must bind all
        // listeners to the new views.
        AppLogger.trace2(logTag, "onConfigurationChanged");
        setContentView(R.layout.where_to_go_activity);
        setTitleResource(R.string.home_where_you_go_n);
        initViews();
    }
}
