/*
 * Offers an On/Off choice for showing traffic flow on the Android Auto map, starting from the flag
 * in the common configuration. Choosing a row updates the common configuration and the navigation
 * engine at once, cancels the TrafficManager countdown when switched off, and pops to
 * NavigationScreen or PlaceListNavigationScreen depending on whether a route exists. Back only
 * removes the screen, since nothing is held for a later save.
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
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class SettingMapShowTreTrfScreen extends Screen implements DefaultLifecycleObserver {

    /**
     * Row positions: On is added first and Off second, matching toIndex and the cases in
     * onToggleSelected.
     */
    private final int STATE_ON = 0;
    private final int STATE_OFF = 1;
    private boolean trafficFlowEnabled = false;
    private CarContext carContext;

    public SettingMapShowTreTrfScreen(@NonNull CarContext carContext) {
        super(carContext);
        this.carContext = carContext;
        getLifecycle().addObserver(this);
        // Read once here, so the highlighted row reflects the configuration at the time the screen
        // was created.
        trafficFlowEnabled = PolnavAndroidApplication.getInstance().getCommonConfigures().isTrafficFlowShown();
    }

    private String getStateText() {
        return trafficFlowEnabled ? "ON" : "OFF";
    }

    /**
     * Maps the flag to the row to highlight: true gives 0 (On), false gives 1 (Off).
     */
    private int toIndex(boolean on) {
        return on ? 0 : 1;
    }

    private void onToggleSelected(int selectedIndex) {
        switch (selectedIndex) {
            // Turning on sets both traffic enabled and flow shown; turning off clears only flow
            // shown and leaves the enabled flag as it was.
            case 0:
                trafficFlowEnabled = true;
                PolnavAndroidApplication.getInstance().getCommonConfigures().setTrafficEnabled(true);
                PolnavAndroidApplication.getInstance().getCommonConfigures().setTrafficFlowShown(true);
                break;
            case 1:
                trafficFlowEnabled = false;
                PolnavAndroidApplication.getInstance().getCommonConfigures().setTrafficFlowShown(false);
                break;
        }
        // An index other than 0 or 1 leaves the flag unchanged, yet the engine is still set from
        // it and the screen still pops.
        if (trafficFlowEnabled) {
            PolnavAndroidApplication.getInstance().getNaviEngine().SetShowTrafficFlow(true);
        } else {
            PolnavAndroidApplication.getInstance().getNaviEngine().SetShowTrafficFlow(false);
            TrafficManager.getInstance().cancelCountDown();
        }
        
        if (PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {
            getScreenManager().popTo("NavigationScreen");
        } else {
            getScreenManager().popTo("PlaceListNavigationScreen");
        }
    }

    @Override
    @NonNull
    public Template onGetTemplate() {
        ListTemplate.Builder bldr = new ListTemplate.Builder();
        ItemList.Builder bldrItemList = new ItemList.Builder();

        bldrItemList.addItem(new Row.Builder().setTitle(ResourceHelper.getInstance().getString(R.string.auto_on)).build());
        bldrItemList.addItem(new Row.Builder().setTitle(ResourceHelper.getInstance().getString(R.string.auto_off)).build());
        bldrItemList.setOnSelectedListener(selectedIndex -> onToggleSelected(selectedIndex));
        bldrItemList.setSelectedIndex(toIndex(trafficFlowEnabled)).build();

        return bldr.setTitle(getCarContext().getString(R.string.auto_tre_trf_map))
                .setHeaderAction(Action.BACK)
                .setSingleList(bldrItemList.build())
                .build();
    }

    /**
     * Empty bodies replace the interface defaults, so onStart is the only lifecycle call that does
     * anything here.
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
                // No save is needed here because every choice was already applied in
                // onToggleSelected.
                getScreenManager().remove(SettingMapShowTreTrfScreen.this);
            }
        };
        carContext.getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
