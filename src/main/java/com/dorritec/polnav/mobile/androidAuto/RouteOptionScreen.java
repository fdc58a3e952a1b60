/*
 * Lets the driver review route options on the car screen and apply them to the stored
 * configuration. Items are loaded from config in onCreate. onGetTemplate reads the pending plan
 * style from AndroidAutoManager.getSpeedLimit, which this screen seeds from config and the plan
 * list screen overwrites. Toggle rows change only the pending values held in items. The apply
 * action writes changed values and the pending style back to config, applies them to the
 * itinerary, then returns to navigation or the place list. Back restores the stored style and
 * closes this screen.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.OnClickListener;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.model.Toggle;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.util.ArrayList;

public class RouteOptionScreen extends Screen implements DefaultLifecycleObserver {
    /**
     * The route plan item, kept separately because its value decides multi-route mode.
     */
    protected RouteOptionItem planItem = null;
    protected boolean multiRouteMode = false;
    protected RouteOptionItem orientationItem = null;
    
    /**
     * Filled in onCreate in a fixed order: 0 plan style, 1 to 4 the avoid toggles, 5 map
     * orientation; the toggle rows address items by these positions.
     */
    protected final ArrayList<RouteOptionItem> items = new ArrayList<>();

    /**
     * One config entry with its value at load time and its pending value; saveSettings writes back
     * only entries whose pending value differs.
     */
    protected class RouteOptionItem {
        public final int resId;
        public String title = null;
        public final int type;
        public String key = null;
        public String originalValue = null;
        public String value = null;

        public RouteOptionItem(int resId, int type, String key) {
            this.resId = resId;
            this.title = getCarContext().getResources().getString(resId);
            this.type = type;
            this.key = key;
            // Both values start from the config entry for the current mode, so a fresh item
            // reports no change.
            this.value = this.originalValue = PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig(key));
        }

        public boolean isChanged() {
            // A null on either side counts as unchanged, so such an item is never written.
            return (originalValue == null || value == null) ? false : !originalValue.equals(value);
        }
    }

    private CarContext carContext;

    private OnClickListener autoApplyAction = new OnClickListener() {
        @Override
        public void onClick() {
            // The config must be saved first, since the following steps reread route_plan_style
            // from it.
            saveSettings();
            ItineraryManager.getInstance().applyRoutePlanSettings();
            AndroidAutoManager.getInstance().setSpeedLimit(Integer.parseInt(getRoutePlanStyle()));
            openRouteOrPlaces();
        }
    };

    @NonNull
    final SharedPreferences preferences;
    /**
     * Item kinds recorded on each RouteOptionItem.
     */
    private final int typeNone = 0;
    private final int typeToggle = 1;
    private final int typeChoice = 2;

    @NonNull
    private SurfaceRenderer surfaceRenderer;

    public RouteOptionScreen(@NonNull CarContext carContext, @NonNull SurfaceRenderer surfaceRenderer) {
        super(carContext);
        getLifecycle().addObserver(this);
        this.surfaceRenderer = surfaceRenderer;
        this.carContext = carContext;
        // Mode 0 is Context.MODE_PRIVATE, so the "SETTINGS" file is private to this app.
        this.preferences = this.carContext.getSharedPreferences("SETTINGS", 0);
    }

    /**
     * The toggle writes straight into items at the given position; the change stays pending until
     * apply.
     */
    @NonNull
    private Row buildToggleRow(int resId, int index) {
        return new Row.Builder()
                .setTitle(getCarContext().getString(resId))
                .setToggle(new Toggle.Builder((isChecked) ->
                    { setOptionValue(index, isChecked); }
                )
                .setChecked(isOptionOn(index))
                .build()
                )
                .build();
    }

    private String getRoutePlanStyle() {
        return PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig("route_plan_style"));
    }

    /**
     * Parses the stored orientation mode: 0 gives 2D north-up, 1 gives 2D heading-up, 2 gives 3D
     * heading-up, and any other number gives an empty label. A non-numeric value makes parseInt
     * throw NumberFormatException.
     */
    private String getMapOrientationLabel() {
        int orientationMode = Integer.parseInt(PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig("map_orientation")));
        String label = "";
        switch (orientationMode) {
            case 0:
                label = ResourceHelper.getInstance().getString(R.string.two_d_north);
                break;
            case 2:
                label = ResourceHelper.getInstance().getString(R.string.three_d_head);
                break;
            case 1:
                label = ResourceHelper.getInstance().getString(R.string.two_d_head);
                break;
        }
        return label;
    }

    private boolean isOptionOn(int index) {
        // Reads the pending value in items, so a toggle set but not yet saved keeps its state when
        // the template is rebuilt.
        return (items.get(index).value.equals("ON") ? true : false);
    }

    /**
     * With a route, map rotation is turned on and the stack returns to the navigation screen if it
     * is current; otherwise the route is reset before returning to the place list.
     */
    private void openRouteOrPlaces() {
        if (PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {
            AndroidAutoManager.getInstance().setMapRotationOn(true);
            String currentScreen = AndroidAutoManager.getInstance().getCurrentScreen();
            
            if ("NavigationScreen".equals(currentScreen)) {
                getScreenManager().popTo("NavigationScreen");
            } else {
                PolnavAndroidApplication.getInstance().getRoutePlanner().Reset();
                getScreenManager().popTo("PlaceListNavigationScreen");
            }
        } else {
            getScreenManager().popTo("PlaceListNavigationScreen");
        }
    }

    /**
     * Adding order fixes the positions that buildToggleRow indices 1 to 4 rely on.
     */
    private void buildItems() {
        planItem = new RouteOptionItem(R.string.route_plan_style, typeChoice, "route_plan_style");
        items.add(planItem);
        items.add(new RouteOptionItem(R.string.avoid_trail, typeToggle, "avoid_trail"));
        items.add(new RouteOptionItem(R.string.avoid_waterway, typeToggle, "avoid_waterway"));
        items.add(new RouteOptionItem(R.string.avoid_toll_station, typeToggle, "avoid_toll_station"));
        items.add(new RouteOptionItem(R.string.avoid_highway, typeToggle, "avoid_highway"));

        // Style 7 is treated as multi-route mode.
        multiRouteMode = String.valueOf(7).equals(planItem.value);
        
        String planString = PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig("route_plan_style"));
        // Seeds the pending style from config so onGetTemplate and the plan list start from the
        // stored style.
        AndroidAutoManager.getInstance().setSpeedLimit(Integer.parseInt(planString));


        orientationItem = new RouteOptionItem(R.string.map_orientation, typeChoice, "map_orientation");
        items.add(orientationItem);
    }

    /**
     * Stores the toggle as "ON" or "OFF", matching the text isOptionOn compares against.
     */
    private void setOptionValue(int index, boolean isChecked) {
        String status = isChecked ? "ON" : "OFF";
        items.get(index).value = status;
    }

    
    private void openMultiRoutePlan() {
        // Multi-route mode always opens the list with style 7, which maps to row 0.
        getScreenManager().push(new RouteOptionRoutePlanListScreen(getCarContext(), 7));
    }

    private void openRoutePlan() {
        // Passes the style saved in config, not the pending value held by AndroidAutoManager.
        getScreenManager().push(new RouteOptionRoutePlanListScreen(getCarContext(), Integer.parseInt(getRoutePlanStyle())));
    }

    /**
     * Reads a preference keyed by the resource id as a string; only "ON" gives true.
     */
    private boolean getStoredOption(int resId, String defaultValue) {
        String value = this.preferences.getString(String.valueOf(resId), defaultValue);
        return (value.equals("ON") ? true : false);
    }

    /**
     * Any changed item turns map rotation on before its config entry is updated and marked with
     * dirty state 3.
     */
    private void saveSettings() {
        for (RouteOptionItem item: items) {
            if (item.isChanged()) {
                AndroidAutoManager.getInstance().setMapRotationOn(true);
                Config config = PolnavAndroidApplication.getInstance().findConfig(item.key);
                config.setValue(item.value);
                config.setDirtyState(3);
            }
        }
        // The route plan style is always written from the pending value, whether or not the plan
        // item changed, so a choice made on the list screen is saved here.
        Config config = PolnavAndroidApplication.getInstance().findConfig("route_plan_style");
        config.setValue(String.valueOf(AndroidAutoManager.getInstance().getSpeedLimit()));
        config.setDirtyState(3);
        (ConfigManager.getInstance().getConfigs("Configuration")).refresh();
    }

    /**
     * commit writes synchronously and blocks until the preference file is updated.
     */
    private void storeOption(int key, String value) {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        preferencesEditor.putString(String.valueOf(key), value);
        preferencesEditor.commit();
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // Recomputed on every rebuild, so returning from the plan list with a new style switches
        // the layout.
        multiRouteMode = AndroidAutoManager.getInstance().getSpeedLimit() == 7;
        ListTemplate.Builder templateBuilder = new ListTemplate.Builder();
        ItemList.Builder itemListBuilder = new ItemList.Builder();

        // In multi-route mode only the plan row is shown and the avoid toggles are hidden.
        if (multiRouteMode) {
            itemListBuilder.addItem(
                    new Row.Builder()
                    .setTitle(ResourceHelper.getInstance().getString(R.string.route_plan_style))
                    .addText(ResourceHelper.getInstance().getString(R.string.multi_route))
                    .setBrowsable(true)
                    .setOnClickListener(this::openMultiRoutePlan)
                    .build()
            );
        } else {
            itemListBuilder.addItem(
                    new Row.Builder()
                        .setTitle(ResourceHelper.getInstance().getString(R.string.route_plan_style))
                        .addText(PolnavAndroidApplication.getInstance().getRouteStrategyName(AndroidAutoManager.getInstance().getSpeedLimit()))
                        .setBrowsable(true)
                        .setOnClickListener(this::openRoutePlan)
                        .build()
            );
            // The second argument is the position in items, not a row position in this list.
            itemListBuilder.addItem(buildToggleRow(R.string.avoid_trail, 1));
            itemListBuilder.addItem(buildToggleRow(R.string.avoid_waterway, 2));
            itemListBuilder.addItem(buildToggleRow(R.string.avoid_toll_station, 3));
            itemListBuilder.addItem(buildToggleRow(R.string.avoid_highway, 4));
        }

        // The apply button is added in both modes and runs autoApplyAction.
        ActionStrip.Builder actionStripBuilder = new ActionStrip.Builder();
        actionStripBuilder.addAction(new Action.Builder().setTitle(getCarContext().getResources().getString(R.string.auto_apply)).setOnClickListener(autoApplyAction).build());

        return templateBuilder
                .setSingleList(itemListBuilder.build())
                .setActionStrip(actionStripBuilder.build())
                .setHeaderAction(Action.BACK)
                .setTitle(this.getCarContext().getString(R.string.route_plan))
                .build();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        buildItems();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        androidx.activity.OnBackPressedCallback callback = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back discards a pending plan choice by restoring the style saved in config
                // before closing.
                AndroidAutoManager.getInstance().setSpeedLimit(Integer.parseInt(getRoutePlanStyle()));
                getScreenManager().remove(RouteOptionScreen.this);
            }
        };
        carContext.getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
