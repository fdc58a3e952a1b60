/*
 * An AddOnPurchaseItem that differs only in the subdirectory name it supplies.
 */
package com.dorritec.polnav.mobile.purchase;

public class SpeedCameraPurchaseItem extends AddOnPurchaseItem {
    @Override
    protected String getSubDirName() {
        return "SpeedCamera";
    }

}
