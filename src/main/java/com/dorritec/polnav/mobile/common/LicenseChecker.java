package com.dorritec.polnav.mobile.common;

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
}
