/*
 * Runs the cluster car session, wiring its lifecycle to shared app state and to NavigationService.
 * The constructor registers one observer, so from onCreate the car context is handed to
 * AndroidAutoManager and the connection is flagged. onStart binds NavigationService and onStop
 * unbinds it; onResume and onStop start and stop the SurfaceRenderer made in onCreateScreen.
 * onDestroy removes location updates, clears the connected flag, stops the navigation service and
 * terminates the car app. Location fixes become title text on that renderer.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dorritec.polnav.mobile.androidAuto.nav.NavigationService;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.util.AppLogger;

/**
 * A {@link Session} which shows a {@link ClusterNavigationScreen} on the navigation cluster.
 */
public class ClusterNavigationSession extends Session {
    static final String LOG_TAG = "ClusterNavigationSession";
    static final String CLUSTER_PREFERENCE_KEY = "polnavmobile_cluster";
    static final String NAVIGATION_CLUSTER_NAME = "navigation_cluster";

    /**
     * Null until onCreateScreen runs; the lifecycle callbacks check it before use.
     */
    @Nullable SurfaceRenderer renderer;
    @Nullable
    NavigationScreen navigationScreen;

    @Nullable NavigationService navigationService;

    LocationListener
        locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            // No null check, so this listener assumes location updates arrive only after
            // onCreateScreen has set the renderer.
            renderer.setTitleText(describeLocation(location));
        }

        @Override
        @Deprecated
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(@NonNull String provider) {
        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {
        }
    };

    final ServiceConnection
        serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder service) {
            // The cast holds only because NavigationService runs in this process and returns its
            // LocalBinder from onBind.
            NavigationService.LocalBinder binder = (NavigationService.LocalBinder) service;
            navigationService = binder.getService();
            navigationService.setCarContext(getCarContext());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this only when the connection is lost unexpectedly, after
            // onServiceConnected has set the field, so it is non-null here.
            navigationService.clearCarContext();
            navigationService = null;
        }
    };
    private final LifecycleObserver
            lifecycleObserver =
        new DefaultLifecycleObserver() {
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                if (renderer != null) {
                    renderer.startRendering();
                }

            }

            @Override
            public void onCreate(@NonNull LifecycleOwner owner) {
                Log.i("Cluster", "cluster onCreate()");
                AndroidAutoManager.getInstance().updateCarContext(getCarContext());
                AndroidAutoManager.getInstance().setConnected(true);
                MobileApplication.getInstance().onCarSessionCreated();
            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                // Pairs with the bind in onStart so each start/stop cycle holds exactly one
                // binding; the field is cleared by hand because an explicit unbind does not
                // trigger onServiceDisconnected.
                getCarContext().unbindService(serviceConnection);
                navigationService = null;

                if (renderer != null) {
                    renderer.stopRendering();
                }

            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                LocationManager locationManager;
                // Removes this session's listener from the system LocationManager so no further
                // fixes reach the renderer after destroy.
                locationManager = (LocationManager) getCarContext().getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(locationListener);

                AndroidAutoManager.getInstance().setConnected(false);
                AndroidAutoManager.getInstance().stopNavigationService();

                // Usually already null, since onStop runs before onDestroy and clears the field.
                if(navigationService != null) {
                    navigationService.shutdown();
                }
                // Any exception from terminating the car app is caught and printed, so the rest of
                // teardown is not cut short.
                try {
                    AppLogger.log("InitialLog",
                        "AUTO_CRASH: ClusterNavigationSession - In onDestroy( terminateCarApp(true) )");
                    AndroidAutoManager.getInstance().terminateCarApp2(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                Log.i("Cluster", "cluster onStart()");
                getCarContext().bindService(
                    new Intent(getCarContext(), NavigationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }

        };

    /**
     * A fix with time 1000, lat 52.5 and lng 13.4 becomes "time: 1000 lat: 52.5 lng: 13.4"; a null
     * fix gives "unknown".
     */
    static String describeLocation(@Nullable Location location) {
        if (location == null) {
            return "unknown";
        } else {
            return "time: " + location.getTime() + " lat: " + location.getLatitude() + " lng: " + location.getLongitude();
        }
    }

    /**
     * Adding the observer here, before any lifecycle event, lets it receive onCreate and every
     * event after it.
     */
    ClusterNavigationSession() {

        getLifecycle().addObserver(lifecycleObserver);

    }

    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        // Process an incoming navigation intent.
        String action = intent.getAction();
        // Only the NAVIGATE action shows a toast with the intent's data string; any other intent
        // goes straight to screen creation.
        if (action != null
            && "androidx.car.app.action.NAVIGATE".equals(action)) {
            CarToast.makeText(
                getCarContext(),
                "Navigation intent: "
                    + intent.getDataString(),
                CarToast.LENGTH_LONG)
                .show();
        }

        // A new renderer is bound to this session's lifecycle on each call and kept in the field
        // so the observer can start and stop it.
        renderer = new SurfaceRenderer(getCarContext(), getLifecycle());

        return
                new ClusterNavigationScreen(getCarContext(), renderer);

    }
}
