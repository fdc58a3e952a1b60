package com.dorritec.polnav.mobile.manager;

import com.dorritec.polnav.mobile.jni.Polnav6;

/**
 * The application's licence state as the navigation engine reports it (CConfigManager.IsLicenseValid).
 */
public class LicenseManager {

    private static LicenseManager instance;

    private LicenseManager() {
    }

    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    public boolean isActivated() {
        return new Polnav6.CConfigManager().IsLicenseValid();
    }
}
