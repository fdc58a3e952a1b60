package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import app.guidance.AlertDetail;

/**
 * Banner for a street closed to trucks ahead of the car while no route is set: the street's start
 * and end names over the closure reason.
 */
public class HeadingToTruckForbiddenView extends DriveOnTruckForbiddenView {

    public HeadingToTruckForbiddenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(String startName, String endName, AlertDetail alertDetail, Bitmap reason) {
        setReasonImage(reason);
        messageText.setText(startName + " - " + endName + "\n" + describe(alertDetail));
    }
}
