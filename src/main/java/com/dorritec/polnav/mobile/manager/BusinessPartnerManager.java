package com.dorritec.polnav.mobile.manager;

/**
 * The redeem-code / business-licence client (issue 12 writes the whole of it). Only the one check
 * the data layer calls is here: with no redeemed business licence, no item is enabled by it.
 */
public class BusinessPartnerManager {

    private static BusinessPartnerManager instance;

    public static synchronized BusinessPartnerManager getInstance() {
        if (instance == null) {
            instance = new BusinessPartnerManager();
        }
        return instance;
    }

    public boolean isItemEnabled(String title, int itemId) {
        return false;
    }
}
