/*
 * Singleton whose queries all reduce to isAvailable, which returns false, so isActive, isSupported
 * and checkStatus each return false.
 */
package com.dorritec.polnav.mobile.manager;

public class FeatureGate {
    private static final String TAG = "m";

    private static FeatureGate instance = null;

    private boolean available = false;

    private FeatureGate() {
    }

    /**
     * Synchronized, so threads that race on the first call still get one shared instance.
     */
    public static synchronized FeatureGate getInstance() {
        if (instance == null) {
            instance = new FeatureGate();
        }
        return instance;
    }

    public boolean isAvailable() {
        return false;
    }

    public boolean isActive() {
        if (isAvailable()) {
            return true;
        }
        return false;
    }

    public boolean isSupported() {
        if (isAvailable()) {
            return true;
        }
        return false;
    }

    public boolean checkStatus() {
        isActive();
        return false;
    }
}
