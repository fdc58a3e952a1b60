/*
 * Drives the phone screen shown while the app is connected to Android Auto, wiring the disconnect,
 * turn-list, simulation and debug buttons. It registers with AndroidAutoManager as a listener and,
 * through a reflected Method, as the target of f1, which moves drawing back to the phone. While
 * resumed it is the application's lock activity and ListenerManager's guidance listener. When no
 * countries are installed or feature 20 is not purchased, onResume and onFinished2 leave for the
 * purchase list or finish. They first set the rerouting flag, which onDestroy reads to choose
 * between plain cleanup and terminating the car app with an application restart.
 */
package com.dorritec.polnav.mobile.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.manager.FeatureGate;
import com.dorritec.polnav.mobile.manager.FinishListener;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import carapp.AutoCallback;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Android Auto主畫面 Activity
 *
 */
public class AndroidAutoMainLockActivity extends BasicActivity implements FinishListener, AutoCallback {

    private Button turnListButton = null;
    /**
     * Opens the turn list through ActivityLauncher, passing the trip-list title id and the
     * direction-with-event adapter context in the bundle.
     */
    private final View.OnClickListener turnListClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher launcher = ActivityLauncher.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putInt("TopActionBarId", R.string.trip_list);
                    bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.directionWithEventContextName);

                    launcher.startActivityForTask(AndroidAutoMainLockActivity.this, bundle,
                            ActivityLauncher.TURN_LIST_CLASS_NAME);
                }
            };

    Button disconnectButton;
    /**
     * Marks the navigation screen as not ready before terminating the car app; any exception is
     * printed and swallowed, so a failed disconnect leaves the screen running.
     */
    private final View.OnClickListener disconnectClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AndroidAutoManager.getInstance().setNaviScreenReady(false);
                        AndroidAutoManager.getInstance().terminateCarApp2(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

    private Button drawVisibleAreaButton = null;

    /**
     * The debug toggle is shown only when Config/AndroidAutoDebug.ini exists under the data path
     * or FeatureGate is active, and a hidden button gets no click listener. Each click flips
     * AndroidAutoManager's search-active flag.
     */
    private void setupDrawVisibleAreaButton() {

        this.drawVisibleAreaButton = (Button) this.findViewById(R.id.android_auto_main_lock_activity_draw_visible_area_btn);
        if (this.drawVisibleAreaButton == null) {
            return;
        }

        String fileName = MobileApplication.dataPath + "Config/AndroidAutoDebug.ini";
        File iniFile = new File(fileName);

        if (!iniFile.exists() && !FeatureGate.getInstance().isActive()) {
            this.drawVisibleAreaButton.setVisibility(View.INVISIBLE);
            return;
        } else {
            this.drawVisibleAreaButton.setVisibility(View.VISIBLE);
        }

        this.drawVisibleAreaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidAutoManager.getInstance().setSearchActive(!AndroidAutoManager.getInstance().isSearchActive());
            }
        });
    }

    private Button demoButton = null;

    /**
     * Uses the same debug gate as the visible-area button. It then shows the button only while a
     * route exists and navigation is running, labelled by whether simulation is active.
     * onFinished2 calls it again to refresh the button after a state change.
     */
    private void setupDemoButton() {
        this.demoButton = (Button) this.findViewById(R.id.android_auto_main_lock_activity_demo_btn);
        if (this.demoButton == null) {
            return;
        }

        String fileName = MobileApplication.dataPath + "Config/AndroidAutoDebug.ini";
        File iniFile = new File(fileName);

        if (!iniFile.exists() && !FeatureGate.getInstance().isActive()) {
            this.demoButton.setVisibility(View.INVISIBLE);
            return;
        }

        if (!PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute() || !MobileApplication.getInstance().isNavigating()) {
            this.demoButton.setVisibility(View.INVISIBLE);
        } else {
            this.demoButton.setVisibility(View.VISIBLE);
            if (PolnavAndroidApplication.getInstance().getNaviEngine().IsSimulate()) {
                this.demoButton.setText(ResourceHelper.getInstance().getString(R.string.stop_simulate_navigation));
            } else {
                this.demoButton.setText(ResourceHelper.getInstance().getString(R.string.simulate_navigation));
            }
        }

        // The listener is attached even when the route check hid the button. A click stops a
        // running simulation and otherwise calls AndroidAutoManager.resetRouteSettings.
        this.demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PolnavAndroidApplication.getInstance().getNaviEngine().IsSimulate()) {
                    PolnavAndroidApplication.getInstance().stopDemo();
                } else {
                    AndroidAutoManager.getInstance().resetRouteSettings();
                }
            }
        });
    }

    private void setupDisconnectButton() {
        this.disconnectButton = (Button) this.findViewById(R.id.android_auto_main_lock_activity_disconnect_btn);

        if (this.disconnectButton == null) {
            return;
        }

        this.disconnectButton.setOnClickListener(this.disconnectClickListener);
    }

    private void setupTurnListButton() {
        this.turnListButton = (Button) this.findViewById(R.id.android_auto_main_lock_activity_turn_list_btn);

        if (this.turnListButton == null) {
            return;
        }

        this.turnListButton.setOnClickListener(this.turnListClickListener);

        this.updateTurnListButtonVisibility();
    }

    /**
     * Visible only while navigating; onFinished2 calls this again, and onRouteReset hides the
     * button directly.
     */
    private void updateTurnListButtonVisibility() {
        if (MobileApplication.getInstance().isNavigating()) {
            this.turnListButton.setVisibility(View.VISIBLE);
        } else {
            this.turnListButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes car state and display settings in AndroidAutoManager before touching any view.
     * Label texts are set through findViewById with no null check, before the setup methods that
     * do check. The demo label gets the start text first, so setupDemoButton can replace it with
     * the stop text while a simulation runs.
     */
    private void setupButtons() {
        AndroidAutoManager.getInstance().refreshCarState();
        AndroidAutoManager.getInstance().applyDisplaySettings();

        String s = ResourceHelper.getInstance().getString(R.string.auto_disconnect);
        Button button = (Button) this.findViewById(R.id.android_auto_main_lock_activity_disconnect_btn);
        button.setText(s);

        s = ResourceHelper.getInstance().getString(R.string.trip_list);
        button = (Button) this.findViewById(R.id.android_auto_main_lock_activity_turn_list_btn);
        button.setText(s);

        setupDisconnectButton();
        setupTurnListButton();

        s = ResourceHelper.getInstance().getString(R.string.simulate_navigation);
        button = (Button) this.findViewById(R.id.android_auto_main_lock_activity_demo_btn);
        button.setText(s);

        setupDemoButton();
        setupDrawVisibleAreaButton();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Inflating the layout again replaces every button, so setupButtons must rewire them. The
        // AndroidAutoManager listener and the f1 callback registered in onCreate stay in place.
        setContentView(R.layout.android_auto_main_lock_activity);
        setTitleText("Android Auto");

        setupButtons();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing is inflated or registered when the activity is restored from saved state or the
        // application is not yet initialized.
        if (savedInstanceState == null && application.isInitialized())
        {
            AndroidAutoManager.getInstance().addListener(this);

            setContentView(R.layout.android_auto_main_lock_activity);
            setTitleText("Android Auto");

            setupButtons();

            try {
                // f1 is invoked by name through reflection
                Method onConnect2 = AndroidAutoMainLockActivity.class.getMethod("f1");
                // getMethod finds only public methods, so f1 must stay public and take no
                // arguments. If it is renamed, the lookup throws and the callback is never set.
                AndroidAutoManager.getInstance().setCallback(this, onConnect2);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops listening to AndroidAutoManager and stops UpdateManager's threads on every
        // destroy, whichever branch follows.
        AndroidAutoManager.getInstance().removeListener(this);
        UpdateManager.getInstance().stopThreads();

        // AndroidAutoCarModeReceiver sets the alert-shown flag on entering car mode and clears it
        // on leaving. While the flag is set, destroying this screen only drops it as lock activity
        // and clears the rerouting flag.
        if (AndroidAutoManager.getInstance().isAlertShown()) {
            MobileApplication.getInstance().setLockActivity(null);
            AndroidAutoManager.getInstance().setReRouting(false);
        } else {
            // onResume and onFinished2 set rerouting just before they leave this screen.
            // Destroying it in that state terminates the car app, and the finally block still
            // clears the lock activity and restarts the application even when termination threw.
            if (AndroidAutoManager.getInstance().isReRouting()) {
                try {
                    AndroidAutoManager.getInstance().terminateCarApp2(false);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    MobileApplication.getInstance().setLockActivity(null);
                    Log.i("04210222", "restartApplication by destroy AndroidAutoMainLockActivity ");
                    MobileApplication.getInstance().restartApplication();

                }
            } else {
                MobileApplication.getInstance().setLockActivity(null);
            }

            // When the alert-shown flag is clear, truck mode is switched off in the common
            // configuration if the route planner reports it on.
            if (PolnavAndroidApplication.getInstance() != null && PolnavAndroidApplication.getInstance().getRoutePlanner().IsTruckMode()) {
                this.navEngine.getCommonConfigures().setTruckMode(false);
            }
        }
    }

    /**
     * Left empty so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    private boolean resumed = false;

    public boolean isScreenResumed() {
        return this.resumed;
    }

    private void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    /**
     * While connected, there are three cases. With no countries installed it opens the purchase
     * list with CLEAR_TOP. Without feature 20 it finishes, which onDestroy turns into a car-app
     * termination and restart unless the alert-shown flag is set. Otherwise it refreshes the
     * turn-list and demo buttons. All three cases then clear the car-app finishing flag. When
     * disconnected, it terminates the car app and disables the disconnect button.
     */
    @Override
    public void onFinished2() {
        if (AndroidAutoManager.getInstance().isConnected2()) {
            if (PolnavAndroidApplication.getInstance().hasNoCountries()) {
                AndroidAutoManager.getInstance().setReRouting(true);

                ActivityLauncher launcher = ActivityLauncher.getInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("TopActionBarId", R.string.purchase_menu);
                bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.purchaseContextName);
                bundle.putString("element_group_name", "Root");
                bundle.putString("element_pair_name", "Purchase");
                launcher.startActivityWithBundleAndFlags(this, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (!PurchaseInfoManager.getInstance().isFeature20Purchased()) {
                AndroidAutoManager.getInstance().setReRouting(true);
                finish();
            } else {
                this.updateTurnListButtonVisibility();
                this.setupDemoButton();
            }

            AndroidAutoManager.getInstance().setCarAppFinishing(false);
        } else {
            try {
                AndroidAutoManager.getInstance().terminateCarApp2(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.disconnectButton.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops receiving guidance updates and marks the screen as not resumed, mirroring
        // onResume.
        ListenerManager.getInstance().removeGuidaleListener(this);
        this.setResumed(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing rerouting first means that returning to this screen cancels the restart
        // onDestroy would otherwise perform.
        AndroidAutoManager.getInstance().setReRouting(false);

        ListenerManager listenerManager = ListenerManager.getInstance();
        // The listener manager is handed to the application before this activity is added to it as
        // the guidance listener.
        PolnavAndroidApplication.getInstance().set_listener_manager(null, listenerManager);
        listenerManager.putGuidaleListener(this);
        this.setResumed(true);

        MobileApplication.getInstance().setLockActivity(this);

        // Same purchase check as onFinished2, but here both the no-countries and the
        // unpurchased-feature cases open the purchase list with CLEAR_TOP instead of finishing.
        if (PolnavAndroidApplication.getInstance().hasNoCountries()) {
            AndroidAutoManager.getInstance().setReRouting(true);

            ActivityLauncher launcher = ActivityLauncher.getInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.purchase_menu);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.purchaseContextName);
            bundle.putString("element_group_name", "Root");
            bundle.putString("element_pair_name", "Purchase");
            launcher.startActivityWithBundleAndFlags(this, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (!PurchaseInfoManager.getInstance().isFeature20Purchased()) {
            AndroidAutoManager.getInstance().setReRouting(true);

            ActivityLauncher launcher = ActivityLauncher.getInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.purchase_menu);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.purchaseContextName);
            bundle.putString("element_group_name", "Root");
            bundle.putString("element_pair_name", "Purchase");
            launcher.startActivityWithBundleAndFlags(this, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // Truck mode is switched off on every resume, independent of the purchase redirects above.
        if (PolnavAndroidApplication.getInstance().getRoutePlanner().IsTruckMode()) {
            navEngine.getCommonConfigures().setTruckMode(false);
        }
    }

    /**
     * Reached through the reflected Method passed to AndroidAutoManager.setCallback. It detaches
     * the car display and stops graphics and real-car drawing, then switches to phone display. If
     * the turn bar is shown, it dismisses it and clears its flags. Last, it starts the home
     * activity and refreshes the phone display.
     */
    public void f1() {
        Log.i(logTag, "android auto switchToPhoneDisplay");
        MobileApplication.getInstance().detachCarDisplay();

        PolnavAndroidApplication.getInstance().stop_graphics();
        PolnavAndroidApplication.getInstance().getConfigManager().SetDrawRealCar(false);
        MobileApplication.getInstance().setPhoneDisplay(true);

        if (AndroidAutoManager.getInstance().isTurnBarShown()) {
            AndroidAutoManager.getInstance().dismissTurnBar();
            AndroidAutoManager.getInstance().setTurnBarShown(false);
            AndroidAutoManager.getInstance().setCarDisplayActive(false);
        }

        ActivityLauncher.getInstance().startHomeActivity(this);

        MobileApplication.getInstance().refreshPhoneDisplay();
    }

    /**
     * Hides the turn list when the route is reset; it is shown again only through
     * updateTurnListButtonVisibility while navigating.
     */
    @Override
    public void onRouteReset() {
        this.turnListButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the demo button; only setupDemoButton shows it again.
     */
    @Override
    public void refresh() {
        this.demoButton.setVisibility(View.INVISIBLE);
    }
}
