package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import app.guidance.AlertDetail;

/**
 * Banner for a street closed to trucks on the planned route: the closure reason only.
 */
public class HeadingToTruckForbiddenOnRouteView extends DriveOnTruckForbiddenView {

    public HeadingToTruckForbiddenOnRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(AlertDetail alertDetail, Bitmap reason) {
        setReasonImage(reason);
        messageText.setText(describe(alertDetail));
    }
}
