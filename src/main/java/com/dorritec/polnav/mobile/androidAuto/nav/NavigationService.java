package com.dorritec.polnav.mobile.androidAuto.nav;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarContext;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.NavigationManagerCallback;

/**
 * Service the car sessions bind to while they are started. It holds the session's car context and
 * registers the navigation callback that the host requires before navigationStarted() is called.
 */
public class NavigationService extends Service {

    private final IBinder binder = new LocalBinder();
    @Nullable
    private CarContext carContext;

    /**
     * Binder handed to the sessions; it gives them this service.
     */
    public class LocalBinder extends Binder {
        public NavigationService getService() {
            return NavigationService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The host's stop request and auto drive keep the callback's default handling.
     */
    public void setCarContext(@NonNull CarContext carContext) {
        this.carContext = carContext;
        carContext.getCarService(NavigationManager.class)
                .setNavigationManagerCallback(new NavigationManagerCallback() {});
    }

    public void clearCarContext() {
        carContext = null;
    }

    public void shutdown() {
        clearCarContext();
        stopSelf();
    }
}
