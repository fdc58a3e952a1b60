package com.dorritec.polnav.mobile.common;

<<<<<<< HEAD
/**
 * Checks the device licence of the data in the Polnav directory. The licence server and the
 * vendor's licence files cannot be had here, so this check refuses: no path is licensed.
 */
public class LicenseChecker
{
	public boolean checkLicense(String polnavPath)
	{
		return false;
	}
=======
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
>>>>>>> purchase
}
