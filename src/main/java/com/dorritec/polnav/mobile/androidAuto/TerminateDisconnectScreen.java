/*
 * Lets the driver turn the terminate-after-disconnect setting on or off from a two-row selectable
 * list. The current value is read from the app config once at construction into terminateEnabled,
 * which drives the highlighted row and the "ON" or "OFF" text saved back. Picking a row saves and
 * applies the value through AndroidAutoManager, then pops to the navigation screen when a route
 * exists, else to the place list; a back press saves the value and removes only this screen.
 */
package com.dorritec.polnav.mobile.androidAuto;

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

public class TerminateDisconnectScreen extends Screen implements DefaultLifecycleObserver {
    /**
     * Row positions, matching the order in which rows are added in onGetTemplate; as constant
     * final ints they can serve as switch case labels.
     */
    private final int ON_INDEX = 0;
    private final int OFF_INDEX = 1;

    private boolean terminateEnabled = false;
    private CarContext carContext;

    /**
     * Static accessor so the back callback in onStart can read the status text of the enclosing
     * screen.
     */
    static String statusTextOf(TerminateDisconnectScreen screen) {
        return screen.getStatusText();
    }


    public TerminateDisconnectScreen(@NonNull CarContext carContext) {
        super(carContext);
        getLifecycle().addObserver(this);
        this.carContext = carContext;
        Config config = PolnavAndroidApplication.getInstance().findConfig("terminate_after_auto_disconnect");
        terminateEnabled = PolnavAndroidApplication.getInstance().getConfigBool(config);
    }

    private String getStatusText() {
        return terminateEnabled ? "ON" : "OFF";
    }

    /**
     * true maps to row 0 (ON), false to row 1 (OFF).
     */
    private int toIndex(boolean terminateEnable)
    {
        if(terminateEnable)
            return ON_INDEX;
        return OFF_INDEX;
    }

    /**
     * The saved text comes from terminateEnabled, so the flag must be set before this runs; the
     * route check then picks which marker to pop back to.
     */
    private void saveAndNavigate()
    {
        AndroidAutoManager.getInstance().saveStringConfig("terminate_after_auto_disconnect", getStatusText());
        AndroidAutoManager.getInstance().applyConfig("terminate_after_auto_disconnect");

        if (PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {
            getScreenManager().popTo("NavigationScreen");
        }
        else {
            getScreenManager().popTo("PlaceListNavigationScreen");
        }
    }

    private void onOptionSelected(int index)
    {
        // Any index other than 0 or 1 leaves the flag as it was, yet the value is still saved and
        // the screen left.
        switch (index) {
            case ON_INDEX:
                terminateEnabled = true;
                break;
            case OFF_INDEX:
                terminateEnabled = false;
                break;
        }
        saveAndNavigate();
    }

    private void saveConfig() {
        Config terminate = PolnavAndroidApplication.getInstance().findConfig("terminate_after_auto_disconnect");
        terminate.setValue(getStatusText());
        terminate.setDirtyState(3);
        ConfigManager.getInstance().getConfigs("Configuration").refresh();
    }

    @Override
    @NonNull
    public Template onGetTemplate() {
        ListTemplate.Builder builder = new ListTemplate.Builder();
        ItemList.Builder itemBuilder = new ItemList.Builder();

        itemBuilder.addItem(new Row.Builder()
                .setTitle(ResourceHelper.getInstance().getString(R.string.auto_on))
                .build()
        );
        itemBuilder.addItem(new Row.Builder()
                .setTitle(ResourceHelper.getInstance().getString(R.string.auto_off))
                .build()
        );

        // Setting a selected listener makes the rows a single-choice list with the current value
        // pre-selected.
        itemBuilder.setOnSelectedListener(this::onOptionSelected)
                .setSelectedIndex(toIndex(terminateEnabled))
                .build();

        return builder.setTitle(getCarContext().getString(R.string.terminate_after_auto_disconnect))
                .setHeaderAction(Action.BACK)
                .setSingleList(itemBuilder.build())
                .build();
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Back saves the value read at construction, since choosing a row already leaves the
        // screen, and then removes only this screen instead of popping to a marker.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The back arrow in the top/navigation bar was pressed.
                AndroidAutoManager.getInstance().saveStringConfig(
                        "terminate_after_auto_disconnect",
                        statusTextOf(TerminateDisconnectScreen.this));

                AndroidAutoManager.getInstance().applyConfig("terminate_after_auto_disconnect");
                getScreenManager().remove(TerminateDisconnectScreen.this);
            }
        };
        carContext.getOnBackPressedDispatcher().addCallback(this, callback);
    }

}
