/*
 * Lets the driver pick one of three map orientations from a list and applies the choice to the
 * map. The mode passed in is the current heading state; the list highlights its row through
 * toMenuIndex, and a selection goes back through onOptionSelected to a heading state. A selection
 * saves the value through AndroidAutoManager, changes the vehicle heading only if the stored value
 * differs from the map panel's, then pops to NavigationScreen when a route exists or to
 * PlaceListNavigationScreen otherwise. Back instead writes the value to the Configuration store,
 * redraws and removes only this screen.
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

public class MapOrientationSettingScreen extends Screen implements DefaultLifecycleObserver {


    // Map Route Option Menu

    private final int UI_INDEX_3D = 0;
    /**
     * Row positions, in the order onGetTemplate adds the rows.
     */
    private final int UI_INDEX_2D = 1;
    private final int UI_INDEX_NORTH = 2;

    /**
     * Heading states; each value equals the number later passed to SetVehicleHeadingState for it.
     */
    private final int HEADING_STATE_3D = 0;
    private final int HEADING_STATE_2D = 1;
    private final int HEADING_STATE_NORTH = 2;
    /**
     * Holds a heading state, not a row index; starts as the mode given to the constructor.
     */
    private int selectedOption = HEADING_STATE_3D;
    private CarContext carContext;

    @NonNull
    private final
    SurfaceRenderer
    renderer;

    public MapOrientationSettingScreen(@NonNull CarContext carContext, int mode, @NonNull SurfaceRenderer renderer) {
        super(carContext);

        getLifecycle().addObserver(this);
        this.carContext = carContext;
        selectedOption = mode;
        this.renderer = renderer;

    }

    @NonNull
    @Override
    public Template onGetTemplate() {

        ListTemplate.Builder listBuilder = new ListTemplate.Builder();

        ItemList.Builder mapStyleList = new ItemList.Builder();

        mapStyleList.addItem(new Row.Builder().setTitle(ResourceHelper.getInstance().getString(R.string.three_d_head)).build());
        mapStyleList.addItem(new Row.Builder().setTitle(ResourceHelper.getInstance().getString(R.string.two_d_head)).build());
        mapStyleList.addItem(new Row.Builder().setTitle(ResourceHelper.getInstance().getString(R.string.two_d_north)).build());

        // The pair maps index 0 to state 2, 1 to 1, and 2 to 0; toMenuIndex is the inverse, so the
        // highlighted row matches the last selection.
        mapStyleList.setOnSelectedListener((index) -> onOptionSelected(index)).setSelectedIndex(toMenuIndex(selectedOption)).build();

        Action backAction = Action.BACK;

        // The header BACK action goes through the dispatcher callback registered in onStart.
        return
                listBuilder.setTitle(getCarContext().getString(R.string.map_orientation)).setHeaderAction(backAction).setSingleList(mapStyleList.build()).build();

    }

    /**
     * Example: mode 0 gives row 2, mode 1 gives row 1, and mode 2 or any other value gives row 0.
     */
    private int toMenuIndex(int mode) {
        switch (mode) {
            case HEADING_STATE_3D:
                return UI_INDEX_NORTH;

            case HEADING_STATE_2D:
                return UI_INDEX_2D;

            case HEADING_STATE_NORTH:
            default:
                return UI_INDEX_3D;

        }
    }

    /**
     * Saves before applying, so applyHeadingState compares the map panel against the stored value,
     * not against selectedOption.
     */
    private void applyAndReturn() {
        AndroidAutoManager.getInstance().saveIntConfig("map_orientation", selectedOption);
        applyHeadingState();

        // return to the matching screen
        if(PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute())
            getScreenManager().popTo("NavigationScreen");
        else
            getScreenManager().popTo("PlaceListNavigationScreen");


    }

    /**
     * Maps the selected list index to a heading state and applies it.
     */
    private void onOptionSelected(int index) {
        // An index outside 0–2 leaves selectedOption unchanged, but the current value is still
        // saved and applied.
        switch (index) {

            case UI_INDEX_NORTH:
                selectedOption = HEADING_STATE_3D;
                break;

            case UI_INDEX_2D:
                selectedOption = HEADING_STATE_2D;
                break;

            case UI_INDEX_3D:
                selectedOption = HEADING_STATE_NORTH;
                break;
        }
        Log.i("Lifecycle", "MapOrientation : onSelected[ " + index + " ], mCurrentOption[ " + selectedOption + " ]");
        applyAndReturn();
    }

    /**
     * Saves the current map orientation to the "Configuration" store.
     */
    private void saveToDb() {
        // Writes the value as a string and marks it with dirty state 3, then refreshes the
        // Configuration set; the read back only feeds the log line.
        Config configMockItem = PolnavAndroidApplication.getInstance().findConfig("map_orientation");
        configMockItem.setValue(String.valueOf(selectedOption));
        configMockItem.setDirtyState(3);
        ConfigManager.getInstance().getConfigs("Configuration").refresh();
        String LogConfigMockMode = PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig("map_orientation"));
        Log.i("MapOrientation", "After saveToDB() => mCurrentOption[" + selectedOption +
            "],DB_Val[" + LogConfigMockMode + "]");
    }

    /**
     * Applies the stored orientation only when it differs from the map panel's heading. Example:
     * stored "1" and panel heading 0 give SetVehicleHeadingState(1) and a redraw. A non-numeric
     * stored value makes parseInt throw.
     */
    private void applyHeadingState() {
        String formerConf;
        boolean isDirty = false;
        formerConf = PolnavAndroidApplication.getInstance().getConfigValueByMode(PolnavAndroidApplication.getInstance().findConfig("map_orientation"));

        // to check if different

        if (Integer.parseInt(formerConf) != PolnavAndroidApplication.getInstance().getMapViewPanel().GetHeadingState())
            isDirty = true;
        else
            return;

        if (isDirty) {
            // A stored value outside 0–2 matches no case, yet the map is still redrawn.
            switch (Integer.parseInt(formerConf)) {
                case HEADING_STATE_NORTH: {
                    PolnavAndroidApplication.getInstance().getConfigManager().SetVehicleHeadingState(2);
                    break;
                }
                case HEADING_STATE_3D: {
                    PolnavAndroidApplication.getInstance().getConfigManager().SetVehicleHeadingState(0);
                    break;
                }
                case HEADING_STATE_2D: {
                    PolnavAndroidApplication.getInstance().getConfigManager().SetVehicleHeadingState(1);
                    break;
                }
            }
            renderer.redrawMap();
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {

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

        // Each start registers a back callback with this screen as lifecycle owner, so the
        // dispatcher ties it to this screen's lifecycle.
        Log.i("MapOrientation", "MapOrientationScreen onStart(): initRouteOptionList()");
        final OnBackPressedCallback callback =
            new OnBackPressedCallback(true /* enabled by default */) {
                @Override
                public void handleOnBackPressed() {

                    Log.i("MapOrientation", "MapOrientationScreen --- handleOnBackPressed: saveToDB() ");
                    saveOnBack(MapOrientationSettingScreen.this);
                    PolnavAndroidApplication.getInstance().redraw();
                    // Only this screen is removed, unlike a list selection, which pops down to the
                    // navigation or place-list screen.
                    getScreenManager().remove(MapOrientationSettingScreen.this);


                }

                private void saveOnBack(MapOrientationSettingScreen activity) {
                    activity.saveToDb();
                }

            };
        carContext.getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
