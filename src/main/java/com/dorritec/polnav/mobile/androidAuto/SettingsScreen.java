/*
 * Builds the top-level Android Auto settings list from current config values and opens a
 * sub-screen from each row: route options, map orientation, day/night mode, mute and, when traffic
 * is purchased, the traffic map and traffic route bar. Each onStart rebuilds items, a list of
 * OptionItem snapshots for the route plan style, the four avoid toggles and the map orientation,
 * each holding a saved and an edited value. The back handler, registered once, writes every item
 * to its Config entry when any of them changed, applies the stored map orientation to the engine,
 * then removes this screen. Template rows read config afresh on every build.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.content.SharedPreferences;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.model.Toggle;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.androidAuto.nav.SettingMuteScreen;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.util.ArrayList;

public class SettingsScreen extends Screen implements DefaultLifecycleObserver {

    /**
     * Points at the first entry of items, the route_plan_style option, and is set by buildItems.
     */
    protected OptionItem routeOption = null;
    /**
     * True only when the route plan style read during buildItems is the string "7".
     */
    protected boolean routeStyleCustom = false;
    protected OptionItem mapOrientationItem = null;
    /**
     * Order matters: index 0 is route_plan_style, 1 to 4 the avoid toggles in the order
     * getRouteOptionKey maps them, and 5 map_orientation.
     */
    protected final ArrayList<OptionItem> items = new ArrayList<>();
    private boolean settingsChanged = false;
    private final int TYPE_PLAIN = 0;
    private final int TYPE_TOGGLE = 1;
    private final int TYPE_CHOICE = 2;
    /**
     * Private "SETTINGS" preferences opened from the car context at construction.
     */
    @NonNull
    final SharedPreferences prefs;
    private CarContext carContext;
    /**
     * Non-null once onStart has registered the back handler, which stops later onStart calls from
     * adding a second one.
     */
    private OnBackPressedCallback backCallback;

    @NonNull
    private final SurfaceRenderer surfaceRenderer;

    SettingsScreen(@NonNull CarContext carContext, @NonNull SurfaceRenderer surfaceRenderer) {
        super(carContext);
        getLifecycle().addObserver(this);
        prefs =
                carContext.getSharedPreferences("SETTINGS", CarContext.MODE_PRIVATE);
        this.carContext = carContext;
        this.surfaceRenderer = surfaceRenderer;
    }

    @NonNull
    private Row buildToggleRow(int titleResId, int index) {
        return new Row.Builder()
                .setTitle(getCarContext().getString(titleResId))
                .setToggle(
                        new Toggle.Builder(isOn -> setItemValue(index, isOn))
                                .setChecked(isRouteOptionEnabled(index))
                                .build())
                .build();
    }

    /**
     * Indices 1 to 4 give the keys in the same order buildItems adds the avoid toggles, so one
     * toggle index addresses both items and the config.
     */
    private String getRouteOptionKey(int index) {
        switch (index) {
            case 1:
                return "avoid_trail";
            case 2:
                return "avoid_waterway";
            case 3:
                return "avoid_toll_station";
            case 4:
                return "avoid_highway";
        }
        return "";
    }

    private String getToggleState(String configName) {
        return PolnavAndroidApplication.getInstance().getConfigBool(PolnavAndroidApplication.getInstance().findConfig(configName)) ? "ON" : "OFF";
    }

    private String getRoutePlanStyle() {
        return PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig("route_plan_style"));
    }

    /**
     * Parses the stored mode, so a non-numeric value throws NumberFormatException; 0, 1 and 2 give
     * the Auto, Day and Night labels and any other number an empty label.
     */
    private String getDayNightLabel() {
        String currentValue = PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig("auto_day_night_mode"));
        int cur = Integer.parseInt(currentValue);
        switch (cur) {
            case 0:
                return ResourceHelper.getInstance().getString(R.string.auto);
            case 1:
                return ResourceHelper.getInstance().getString(R.string.day);
            case 2:
                return ResourceHelper.getInstance().getString(R.string.night);
        }

        return "";
    }

    /**
     * Same pattern for orientation: for example, a stored "1" gives the two_d_head label.
     */
    private String getMapOrientationLabel() {
        String currentValue = PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig("map_orientation"));
        int cur = Integer.parseInt(currentValue);
        switch (cur) {
            case 0:
                return ResourceHelper.getInstance().getString(R.string.two_d_north);
            case 1:
                return ResourceHelper.getInstance().getString(R.string.two_d_head);
            case 2:
                return ResourceHelper.getInstance().getString(R.string.three_d_head);
        }

        return "";
    }

    private String getToggleLabel(String state) {
        return "ON".equals(state)
                ? ResourceHelper.getInstance().getString(R.string.auto_on)
                : ResourceHelper.getInstance().getString(R.string.auto_off);
    }

    /**
     * Only the exact string "ON" counts as enabled; any other stored text gives false.
     */
    private boolean isRouteOptionEnabled(int index) {
        String value = PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig(getRouteOptionKey(index)));
        if (value.equals("ON")) return true;

        return false;
    }

    private String getTrafficMapLabel() {
        boolean isTrafficOn = PolnavAndroidApplication.getInstance().getCommonConfigures().isTrafficFlowShown();
        if (isTrafficOn) return ResourceHelper.getInstance().getString(R.string.auto_on);

        return ResourceHelper.getInstance().getString(R.string.auto_off);
    }
    /**
     * Called from each onStart, so saved values are read again whenever the screen starts and
     * earlier in-memory edits are discarded.
     */
    private void buildItems() {
        if (items.size() > 0) {
            items.clear();
        }
        OptionItem optionItem = new OptionItem(R.string.route_plan_style, TYPE_CHOICE, "route_plan_style");
        routeOption = optionItem;
        items.add(optionItem);
        items.add(new OptionItem(R.string.avoid_trail, TYPE_TOGGLE, "avoid_trail"));
        items.add(new OptionItem(R.string.avoid_waterway, TYPE_TOGGLE, "avoid_waterway"));
        items.add(new OptionItem(R.string.avoid_toll_station, TYPE_TOGGLE, "avoid_toll_station"));
        items.add(new OptionItem(R.string.avoid_highway, TYPE_TOGGLE, "avoid_highway"));
        routeStyleCustom =
                String.valueOf(7).equals(routeOption.currentValue);
        OptionItem item = new OptionItem(R.string.map_orientation, TYPE_CHOICE, "map_orientation");
        mapOrientationItem = item;
        items.add(item);
    }

    /**
     * Stores "ON" or "OFF" as the edited value; isChanged later compares it with the value read at
     * build time.
     */
    private void setItemValue(int index, boolean isOn) {
        String value = Boolean.valueOf(isOn).booleanValue() ? "ON" : "OFF";
        items.get(index).currentValue = value;

        return;
    }

    private void openRouteOptions() {
        getScreenManager().push(new RouteOptionScreen(getCarContext(), surfaceRenderer));
    }

    private void openMapOrientation(int currentMode) {
        getScreenManager().push(new MapOrientationSettingScreen(getCarContext(), currentMode, surfaceRenderer));
    }

    private void openDayNightMode(int currentMode) {
        getScreenManager().push(new SettingAutoDayNightMode(getCarContext(), currentMode, surfaceRenderer));
    }

    private void openMuteScreen() {
        getScreenManager().push(new SettingMuteScreen(carContext));
    }

    private void openTrafficMapScreen() {
        getScreenManager().push(new SettingMapShowTreTrfScreen(carContext));
    }

    private void openTrafficBarScreen() {
        getScreenManager().push(new SettingTRFBarScreen(carContext));
    }

    private void stopSimulation() {
        // Acts only during simulation, pausing the demo and leaving this screen; otherwise nothing
        // happens.
        if (PolnavAndroidApplication.getInstance().getNaviEngine().IsSimulate()) {
            PolnavAndroidApplication.getInstance().getNaviEngine().PauseDemo();
            getScreenManager().remove(this);
        }
    }

    private void writeItemsToConfig() {
        // Every item is written, not only those whose value changed, and the Configuration group
        // is refreshed once after the loop.
        for (OptionItem item : items) {
            Config cfg = PolnavAndroidApplication.getInstance().findConfig(item.key);
            cfg.setValue(item.currentValue);
            cfg.setDirtyState(3);
        }

        ConfigManager.getInstance().getConfigs("Configuration").refresh();
    }

    // Applies the stored map orientation to the engine if it differs from the current heading state
    private void applyMapOrientation() {
        String currentState = PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig("map_orientation"));
        // Returning early here also skips the redraw.
        if (Integer.parseInt(currentState) == PolnavAndroidApplication.getInstance().getMapViewPanel().GetHeadingState())
            return;

        // Only 0, 1 and 2 set a heading state; any other number passes the switch without a call
        // but still reaches the redraw.
        switch (Integer.parseInt(currentState)) {
            case 0:
                PolnavAndroidApplication.getInstance().getConfigManager().SetVehicleHeadingState(0);
                break;
            case 1:
                PolnavAndroidApplication.getInstance().getConfigManager().SetVehicleHeadingState(1);
                break;
            case 2:
                PolnavAndroidApplication.getInstance().getConfigManager().SetVehicleHeadingState(2);
                break;

        }
        surfaceRenderer.redrawMap();
    }
    private void resetAndroidAuto() {
        AndroidAutoManager.getInstance().resetRouteSettings();
        getScreenManager().remove(this);
    }

    private void resetToDefaults() {
        // The demo is stopped and the itinerary state reset before the route planner is synced
        // with the working itinerary's items; removing the screen comes last.
        PolnavAndroidApplication.getInstance().stopDemo();
        ItineraryManager.getInstance().markDestinationsPending();
        PolnavAndroidApplication.getInstance().getCommonConfigures().setNaviMode(0);
        ItineraryManager.getInstance().setItineraryFlag(false);
        ItineraryManager.getInstance().syncRoutePlanner(ItineraryManager.getInstance().getWorkingItinerary().getItems());
        getScreenManager().remove(this);
    }

    @Override
    @NonNull
    public Template onGetTemplate() {
        ItemList.Builder list = new ItemList.Builder();

        // The route plan style is parsed as an int to look up the strategy name shown under the
        // row.
        String currentState = PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig("route_plan_style"));
        list.addItem(
            new Row.Builder()
                .setTitle(ResourceHelper.getInstance().getString(R.string.route_options))
                .addText(PolnavAndroidApplication.getInstance().getRouteStrategyName(Integer.parseInt(currentState)))
                .setBrowsable(true)
                .setOnClickListener(this::openRouteOptions)
                .build());

        currentState = PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig("map_orientation"));
        // Held in a final local so the click lambda captures the value present when this template
        // was built; a stored "2" opens the orientation screen with 2.
        final int cur = Integer.parseInt(currentState);
        list.addItem(
            new Row.Builder()
                .setTitle(ResourceHelper.getInstance().getString(R.string.map_orientation))
                .addText(getMapOrientationLabel())
                .setBrowsable(true)
                .setOnClickListener(() -> openMapOrientation(cur))
                .build());

        Config cfg = ConfigManager.getInstance().findConfig("Configuration", "auto_day_night_mode");
        if (cfg != null) {
            String rawValue = cfg.getValue();
        }

        currentState = PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig("auto_day_night_mode"));
        final int mode  = Integer.parseInt(currentState);
        list.addItem(
            new Row.Builder()
                .setTitle(ResourceHelper.getInstance().getString(R.string.auto_day_night_mode))
                .addText(getDayNightLabel())
                .setBrowsable(true)
                .setOnClickListener(() -> openDayNightMode(mode))
                .build());

        // Mute shows the localized On/Off label of the boolean mute config.
        list.addItem(
            new Row.Builder()
                .setTitle(ResourceHelper.getInstance().getString(R.string.mute))
                .addText(getToggleLabel(getToggleState("mute")))
                .setBrowsable(true)
                .setOnClickListener(this::openMuteScreen)
                .build());

        // Traffic rows are only offered when traffic is available
        if (TrafficManager.getInstance().isTrafficPurchased()) {

            list.addItem(
                    new Row.Builder()
                            .setTitle(ResourceHelper.getInstance().getString(R.string.auto_tre_trf_map))
                            .addText(getTrafficMapLabel())
                            .setBrowsable(true)
                            .setOnClickListener(this::openTrafficMapScreen)
                            .build());

            // The route bar row uses the same boolean-config label as mute, while the traffic map
            // row above reads the common configuration flag instead.
            list.addItem(
                    new Row.Builder()
                            .setTitle(ResourceHelper.getInstance().getString(R.string.traffic_route_bar))
                            .addText(getToggleLabel(getToggleState("traffic_route_bar")))
                            .setBrowsable(true)
                            .setOnClickListener(this::openTrafficBarScreen)
                            .build());
        }

        return new ListTemplate.Builder()
                .setSingleList(list.build())
                .setHeaderAction(Action.BACK)
                .setTitle(getCarContext().getString(R.string.setting))
                .build();
    }

    @Override public void onResume(LifecycleOwner owner) { DefaultLifecycleObserver.super.onResume(owner); }
    /**
     * onCreate passes the parsed route_plan_style value to setSpeedLimit; the other overrides only
     * forward to the interface defaults.
     */
    @Override public void onCreate(@NonNull LifecycleOwner owner) { AndroidAutoManager.getInstance().setSpeedLimit(Integer.parseInt(getRoutePlanStyle())); }
    @Override public void onPause(LifecycleOwner owner) { DefaultLifecycleObserver.super.onPause(owner); }
    @Override public void onStop(LifecycleOwner owner) { DefaultLifecycleObserver.super.onStop(owner); }
    @Override public void onDestroy(LifecycleOwner owner) { DefaultLifecycleObserver.super.onDestroy(owner); }

    @Override
    public void onStart(@NonNull LifecycleOwner lifecycleOwner) {
        buildItems();
        // Items are rebuilt on every start, but the handler is added only on the first.
        if (backCallback != null) return;
        // On back, store changed options and apply the map orientation
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Reset before the scan so a change found on an earlier back press does not carry
                // over.
                settingsChanged = false;
                for (OptionItem item : items) {
                    if (item.isChanged()) {
                        settingsChanged = true;
                        break;
                    }
                }
                if (settingsChanged) {
                    writeItemsToConfig();
                }
                // Orientation is applied whether or not any item changed.
                applyMapOrientation();
                getScreenManager().remove(SettingsScreen.this);
            }
        };
        backCallback = callback;
        carContext.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Snapshot of one config entry: savedValue is read by key when created and currentValue starts
     * equal to it, then holds edits from the toggles.
     */
    protected class OptionItem {
        public String title = null;
        public String key = null;
        public String savedValue = null;
        public String currentValue = null;
        public final int titleResId;
        public final int itemType;

        public OptionItem(int titleResId, int itemType, String key) {
            this.titleResId = titleResId;
            this.title = getCarContext().getResources().getString(titleResId);
            this.itemType = itemType;
            this.key = key;
            this.savedValue = PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig(key));
            this.currentValue = this.savedValue;
        }

        public boolean isChanged() {
            String current;
            String saved = this.savedValue;
            // False when either value is null or both match; for example, saved "OFF" and current
            // "ON" give true.
            return (saved == null || (current = this.currentValue) == null || saved.equals(current)) ? false : true;
        }
    }
}
