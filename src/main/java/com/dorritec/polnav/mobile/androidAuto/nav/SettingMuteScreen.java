/*
 * A car app list screen that lets the user switch the "mute" setting between On and Off. The
 * constructor reads the stored boolean so the current choice is shown as selected. Picking a row
 * saves "ON" or "OFF" through AndroidAutoManager, applies it, then pops back to NavigationScreen
 * while a route exists, otherwise to PlaceListNavigationScreen. Pressing back takes a different
 * path: it writes the label into the Config object, marks it dirty, refreshes the "Configuration"
 * set, applies it, and removes this screen.
 */
package com.dorritec.polnav.mobile.androidAuto.nav;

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
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class SettingMuteScreen extends Screen implements DefaultLifecycleObserver {

    private CarContext carContext;
    /**
     * Row positions: On is added first (index 0) and Off second (index 1). As compile-time
     * constants, these can serve as switch case labels.
     */
    private final int optionOnIndex = 0;
    private final int optionOffIndex = 1;
    private boolean muted = false;

    public SettingMuteScreen(@NonNull CarContext carContext) {
        super(carContext);
        this.carContext = carContext;

        // Observing its own lifecycle is what makes onStart below run and register the back
        // handler.
        this.getLifecycle().addObserver(this);
        muted = PolnavAndroidApplication.getInstance().getConfigBool(
            PolnavAndroidApplication.getInstance().findConfig("mute"));
    }

    private String getMuteLabel() {
        return muted ? "ON" : "OFF";
    }

    private int getMuteIndex(boolean value) {
        return value ? optionOnIndex : optionOffIndex;
    }

    private void applyAndNavigate() {
        AndroidAutoManager.getInstance().saveStringConfig("mute", getMuteLabel());
        AndroidAutoManager.getInstance().applyConfig("mute");
        if (PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {
            // popTo drops every screen above the one pushed with this marker.
            getScreenManager().popTo("NavigationScreen");
        } else {
            getScreenManager().popTo("PlaceListNavigationScreen");
        }
    }

    private void onOptionSelected(int index) {
        switch (index) {
            case optionOnIndex:
                muted = true;
                break;
            case optionOffIndex:
                muted = false;
                break;
            // An unknown index leaves muted unchanged, but the current value is still saved and
            // the screen still navigates away.
            default:
                break;
        }
        applyAndNavigate();
    }

    private void saveConfig() {
        Config c = PolnavAndroidApplication.getInstance().findConfig("mute");
        c.setValue(getMuteLabel());
        // Dirty state is set before the configuration set is refreshed.
        c.setDirtyState(3);
        ConfigManager.getInstance().getConfigs("Configuration").refresh();
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ListTemplate.Builder template = new ListTemplate.Builder();

        ItemList.Builder listBuilder = new ItemList.Builder();

        Row.Builder onOption = new Row.Builder().setTitle(ResourceHelper.getInstance().getString(R.string.auto_on));
        listBuilder.addItem(onOption.build());

        Row.Builder offOption = new Row.Builder().setTitle(ResourceHelper.getInstance().getString(R.string.auto_off));
        listBuilder.addItem(offOption.build());

        // Setting a selected index makes the list selectable and highlights the stored choice.
        listBuilder.setOnSelectedListener(this::onOptionSelected)
                .setSelectedIndex(getMuteIndex(muted))
                .build();

        return template.setTitle(getCarContext().getString(R.string.mute)).setHeaderAction(Action.BACK).setSingleList(listBuilder.build()).build();
    }

    /**
     * These lifecycle overrides only forward to the no-op defaults. onStart is the only hook with
     * behavior.
     */
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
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

    // Saves the mute setting when the user navigates back.
    @Override
    public void onStart(@NonNull LifecycleOwner lifecycleOwner) {
        // Created enabled, so it handles back presses as soon as it is registered.
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.i("MapOrientation", "MapOrientationScreen --- handleOnBackPressed: saveToDB() ");
                saveConfig();
                Config c = PolnavAndroidApplication.getInstance().findConfig("mute");
                PolnavAndroidApplication.getInstance().applyConfig(c);
                SettingMuteScreen.this.getScreenManager().remove(SettingMuteScreen.this);
            }
        };

        // Passing this screen as lifecycle owner means the dispatcher uses the callback only while
        // the screen is started.
        carContext.getOnBackPressedDispatcher().addCallback(this, backCallback);
    }
}
