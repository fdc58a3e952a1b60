/*
 * Keeps a static list of car-mode listeners behind a lazily created singleton. On car-mode
 * broadcasts it records the mode in AndroidAutoManager and then notifies those listeners. When no
 * listener is registered, the notification falls back to MobileApplication.handleCarModeEvent.
 */
package com.dorritec.polnav.mobile.activities;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.app.MobileApplication;

import java.util.ArrayList;
import java.util.List;

import listeners.CarModeListener;
import listeners.CarModeListenerRegistry;

/**
 * Singleton holding car-mode listeners. As a receiver, it records entering and leaving car mode in
 * AndroidAutoManager's alert-shown flag and then notifies the listeners.
 */
public class AndroidAutoCarModeReceiver extends BroadcastReceiver implements MobileApplication.CarModeCallback, CarModeListenerRegistry {
    private static AndroidAutoCarModeReceiver instance;
    /**
     * Static, so every instance of the receiver shares this list, including one created to handle
     * a broadcast; it stays null until getInstance first runs.
     */
    private static List<CarModeListener> listeners;

    private void resetState() {

    }

    /**
     * Creates the instance and the listener list together on the first call. add and remove
     * dereference the list, so getInstance must have run before either is used.
     */
    public static AndroidAutoCarModeReceiver getInstance() {
        if (AndroidAutoCarModeReceiver.instance == null) {
            AndroidAutoCarModeReceiver.instance = new AndroidAutoCarModeReceiver();
            AndroidAutoCarModeReceiver.listeners = new ArrayList<CarModeListener>();
        }
        return AndroidAutoCarModeReceiver.instance;
    }

    /**
     * Registering the same listener twice has no effect, so each listener is notified at most once
     * per event.
     */
    @Override
    public void addCarModeListener(CarModeListener listener) {
        if (!AndroidAutoCarModeReceiver.listeners.contains(listener)) {
            AndroidAutoCarModeReceiver.listeners.add(listener);
        }
    }

    @Override
    public void removeCarModeListener(CarModeListener listener) {
        if (AndroidAutoCarModeReceiver.listeners.contains(listener)) {
            AndroidAutoCarModeReceiver.listeners.remove(listener);
        }
    }

    /**
     * With a null or empty list the event goes to MobileApplication instead, so it is still
     * handled when no screen has registered.
     */
    @Override
    public void notifyCarModeListeners() {
        if (AndroidAutoCarModeReceiver.listeners != null && AndroidAutoCarModeReceiver.listeners.size() > 0) {
            if (AndroidAutoCarModeReceiver.listeners.size() > 0) {
                for (CarModeListener listener : AndroidAutoCarModeReceiver.listeners) {
                    listener.onCarModeChanged();
                }
            }
        } else {
            MobileApplication.getInstance().handleCarModeEvent();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (UiModeManager.ACTION_ENTER_CAR_MODE.equals(action)) {
            AndroidAutoManager.getInstance().setAlertShown(true);
        } else if (UiModeManager.ACTION_EXIT_CAR_MODE.equals(action)) {
            AndroidAutoManager.getInstance().setAlertShown(false);
        } else {
            // Broadcasts other than entering or leaving car mode change nothing and notify nobody.
            return;
        }
        notifyCarModeListeners();
    }
}
