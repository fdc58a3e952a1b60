/*
 * Shows an Android Auto list with Auto, Day and Night rows and keeps the chosen mode in
 * dayNightMode, which starts from the mode the caller passes in. Picking a row sets the mode,
 * saves and applies it through AndroidAutoManager, then pops to NavigationScreen when a route
 * exists or to PlaceListNavigationScreen otherwise. Pressing back instead writes the mode into the
 * application's Config entry, sets and applies it with the car's current dark-mode flag, and
 * removes this screen. The back handler is registered in onStart, which runs because the
 * constructor adds the screen as an observer of its own lifecycle.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class SettingAutoDayNightMode extends Screen implements DefaultLifecycleObserver {

    /**
     * Mode values double as row indices: rows are added in the order Auto, Day, Night, so a
     * selected index of 1 means MODE_DAY.
     */
    public static final int MODE_AUTO = 0;
    public static final int MODE_DAY = 1;
    public static final int MODE_NIGHT = 2;
    /**
     * Current mode, saved as an int through AndroidAutoManager when a row is picked and as its
     * decimal string in the Config entry on back.
     */
    public int dayNightMode = 0;
    private CarContext carContext;
    private SurfaceRenderer surfaceRenderer;

    protected SettingAutoDayNightMode(@NonNull CarContext carContext, int mode, SurfaceRenderer surfaceRenderer) {
        super(carContext);
        this.carContext = carContext;
        getLifecycle().addObserver(this);
        dayNightMode = mode;

        this.surfaceRenderer = surfaceRenderer;
    }

    /**
     * Clamps a mode to a valid row index for setSelectedIndex: 1 and 2 pass through, while 0 and
     * every other value, for example 5 or -1, become MODE_AUTO.
     */
    private int normalizeMode(int value) {
        switch (value) {
            case MODE_DAY:
                return MODE_DAY;
            case MODE_NIGHT:
                return MODE_NIGHT;
            case MODE_AUTO:
            default:
                return MODE_AUTO;
        }
    }

    private void applySelection() {
        // Saving comes before applyConfig for the same key; popping to a named screen then leaves
        // without running the back handler, so on this path the Config entry is not written.
        AndroidAutoManager.getInstance().saveIntConfig("auto_day_night_mode", dayNightMode);
        AndroidAutoManager.getInstance().applyConfig("auto_day_night_mode");
        // The planner's route state picks the return target: NavigationScreen when HasRoute() is
        // true, otherwise PlaceListNavigationScreen.
        if (PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {
            getScreenManager().popTo("NavigationScreen");
        } else {
            getScreenManager().popTo("PlaceListNavigationScreen");
        }
    }

    private void onModeSelected(int selectedIndex) {
        // Unknown indices leave the current mode unchanged
        switch (selectedIndex) {
            case MODE_DAY:
                dayNightMode = MODE_DAY;
                break;
            case MODE_NIGHT:
                dayNightMode = MODE_NIGHT;
                break;
            case MODE_AUTO:
                dayNightMode = MODE_AUTO;
                break;
        }

        Log.i("Lifecycle", "MapOrientation : onSelected[ " + selectedIndex + " ], mCurrentMOde[ " + dayNightMode + " ]");
        applySelection();
    }

    // Writes the selected mode into the stored configuration and saves it
    private void saveToConfig() {
        // The mode is stored as its decimal string, so MODE_NIGHT becomes "2".
        Config cfg = PolnavAndroidApplication.getInstance().findConfig("auto_day_night_mode");
        cfg.setValue(String.valueOf(dayNightMode));
        cfg.setDirtyState(3);

        ConfigManager.getInstance().getConfigs("Configuration").refresh();
    }

    @Override
    @NonNull
    public Template onGetTemplate() {
        ListTemplate.Builder bldr = new ListTemplate.Builder();
        ItemList.Builder bldrItemList = new ItemList.Builder();

        // Copy of the field taken on each template build; normalizeMode keeps the highlighted row
        // within 0 to 2 even if the field holds another value.
        int cur = 0;
        cur = dayNightMode;

        bldrItemList.addItem(new Row.Builder().setTitle(ResourceHelper.getInstance().getString(R.string.auto)).build());
        bldrItemList.addItem(new Row.Builder().setTitle(ResourceHelper.getInstance().getString(R.string.day)).build());
        bldrItemList.addItem(new Row.Builder().setTitle(ResourceHelper.getInstance().getString(R.string.night)).build());
        // The listener receives the tapped row's index, which onModeSelected maps straight to a
        // mode constant.
        bldrItemList.setOnSelectedListener(selectedIndex -> onModeSelected(selectedIndex));
        bldrItemList.setSelectedIndex(normalizeMode(cur)).build();

        return bldr.setTitle(getCarContext().getString(R.string.auto_day_night_mode))
                .setHeaderAction(Action.BACK)
                .setSingleList(bldrItemList.build())
                .build();
    }

    /**
     * These overrides only forward to the interface defaults; onStart is the one lifecycle call
     * with work in it.
     */
    @Override public void onResume(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onResume(owner); }
    @Override public void onCreate(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onCreate(owner); }
    @Override public void onPause(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onPause(owner); }
    @Override public void onStop(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onStop(owner); }
    @Override public void onDestroy(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onDestroy(owner); }

    @Override
    public void onStart(@NonNull LifecycleOwner lifecycleOwner) {
        DefaultLifecycleObserver.super.onStart(lifecycleOwner);
        // Saves the selection when the user navigates back
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.i("SettingAutoDayNightMode", "SettingAutoDayNightMode --- handleOnBackPressed: saveToDB() ");
                // Order matters: store and save the config, set the application value, apply it
                // with carContext.isDarkMode(), and only then remove this screen.
                saveToConfig();
                // The same value goes to the application's config as a string before
                // applyDayNightConfig is called for this key.
                PolnavAndroidApplication.getInstance().setConfigValue("auto_day_night_mode", String.valueOf(dayNightMode));
                PolnavAndroidApplication.getInstance().applyDayNightConfig("auto_day_night_mode", carContext.isDarkMode());
                getScreenManager().remove(SettingAutoDayNightMode.this);
            }
        };
        // The callback exists only after onStart has run, so back handling for this screen starts from
        // that lifecycle call.
        carContext.getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
