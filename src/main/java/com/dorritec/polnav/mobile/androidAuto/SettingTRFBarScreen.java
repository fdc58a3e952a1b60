/*
 * Lets the driver switch the traffic route bar On or Off in Android Auto, starting from the
 * boolean value of the traffic_route_bar Config entry. The choice is kept in barEnabled and stored
 * as the string "ON" or "OFF" through AndroidAutoManager, both when a row is picked and when back
 * is pressed. Picking a row also applies the setting and pops to NavigationScreen or
 * PlaceListNavigationScreen by route state, while back applies it and removes only this screen.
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

public class SettingTRFBarScreen extends Screen implements DefaultLifecycleObserver {

    private final int STATE_ON = 0;
    private final int STATE_OFF = 1;
    private boolean barEnabled = false;
    private CarContext carContext;

    public SettingTRFBarScreen(@NonNull CarContext carContext) {
        super(carContext);
        this.carContext = carContext;
        getLifecycle().addObserver(this);
        Config config = PolnavAndroidApplication.getInstance().findConfig("traffic_route_bar");
            barEnabled = PolnavAndroidApplication.getInstance().getConfigBool(config);

    }

    /**
     * The stored form of the flag: true saves "ON", false saves "OFF".
     */
    private String getStateText() {
        return barEnabled ? "ON" : "OFF";
    }

    /**
     * Row index to highlight: On is the first row (0), Off the second (1).
     */
    private int toIndex(boolean on) {
        return on ? 0 : 1;
    }

    private void applySelection() {
        // Saving precedes applyConfig for the same key; popTo then leaves this screen without
        // running the back handler.
        AndroidAutoManager.getInstance().saveStringConfig("traffic_route_bar", getStateText());
        AndroidAutoManager.getInstance().applyConfig("traffic_route_bar");
        if (PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {
            getScreenManager().popTo("NavigationScreen");
        } else {
            getScreenManager().popTo("PlaceListNavigationScreen");
        }
    }

    private void onToggleSelected(int selectedIndex) {
        // Example: tapping the second row (index 1) sets barEnabled to false, so applySelection
        // saves "OFF"; any other index keeps the previous value but still saves and pops.
        switch (selectedIndex) {
            case 0:
                barEnabled = true;
                break;
            case 1:
                barEnabled = false;
                break;
        }
        applySelection();
    }

    /**
     * Writes the same ON/OFF string straight into the application's Config entry, marks it with
     * dirty state 3 and refreshes the Configuration group.
     */
    private void saveToConfig() {
        Config cfg = PolnavAndroidApplication.getInstance().findConfig("traffic_route_bar");
        cfg.setValue(getStateText());
        cfg.setDirtyState(3);

        ConfigManager.getInstance().getConfigs("Configuration").refresh();
    }

    @Override
    @NonNull
    public Template onGetTemplate() {
        ListTemplate.Builder bldr = new ListTemplate.Builder();
        ItemList.Builder bldrItemList = new ItemList.Builder();

        bldrItemList.addItem(new Row.Builder().setTitle(ResourceHelper.getInstance().getString(R.string.auto_on)).build());
        bldrItemList.addItem(new Row.Builder().setTitle(ResourceHelper.getInstance().getString(R.string.auto_off)).build());
        bldrItemList.setOnSelectedListener(selectedIndex -> onToggleSelected(selectedIndex));
        bldrItemList.setSelectedIndex(toIndex(barEnabled)).build();

        return bldr.setTitle(getCarContext().getString(R.string.traffic_route_bar))
                .setHeaderAction(Action.BACK)
                .setSingleList(bldrItemList.build())
                .build();
    }

    /**
     * Empty bodies override the interface defaults, so only onStart does work.
     */
    @Override public void onResume(@NonNull LifecycleOwner owner) {}
    @Override public void onCreate(@NonNull LifecycleOwner owner) {}
    @Override public void onPause(@NonNull LifecycleOwner owner) {}
    @Override public void onStop(@NonNull LifecycleOwner owner) {}
    @Override public void onDestroy(@NonNull LifecycleOwner owner) {}

    @Override
    public void onStart(@NonNull LifecycleOwner lifecycleOwner) {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back saves and applies the current flag even if no row was picked, then removes
                // this screen rather than popping to a named one.
                AndroidAutoManager.getInstance().saveStringConfig("traffic_route_bar", getStateText());
                AndroidAutoManager.getInstance().applyConfig("traffic_route_bar");
                getScreenManager().remove(SettingTRFBarScreen.this);
            }
        };
        carContext.getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
