package com.dorritec.polnav.mobile.common;

import com.dorritec.polnav.mobile.manager.LicenseManager;

import java.io.File;

/**
 * Start-up licence check: the engine data folder must exist and the engine must report a valid licence.
 */
public class LicenseChecker {

    public boolean checkLicense(String polnavPath) {
        return polnavPath != null && new File(polnavPath).isDirectory()
                && LicenseManager.getInstance().isActivated();
    }
}
