package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorritec.polnav.mobile.util.ResourceHelper;

import app.guidance.AlertDetail;

/**
 * Navi-view banner shown while the car drives on a street closed to trucks: the engine's image of
 * the closure reason, with room for a line of text that the heading banners fill.
 */
public class DriveOnTruckForbiddenView extends LinearLayout {

    protected final ImageView reasonImage;
    protected final TextView messageText;

    public DriveOnTruckForbiddenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setVisibility(GONE);
        reasonImage = new ImageView(context);
        messageText = new TextView(context);
        addView(reasonImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(messageText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setReasonImage(Bitmap bitmap) {
        reasonImage.setImageBitmap(bitmap);
    }

    /**
     * Reason name, value and unit (names translated), then the detail, as the car screen shows
     * them, e.g. "height_limit 3.5m".
     */
    protected static String describe(AlertDetail alertDetail) {
        ResourceHelper helper = ResourceHelper.getInstance();
        String text = helper.getLocalizedString(alertDetail.getReason().getSecond()) + " "
                + alertDetail.getValue() + helper.getLocalizedString(alertDetail.getUnit());
        if (alertDetail.getDetail() != null) {
            text += " " + alertDetail.getDetail();
        }
        return text;
    }
}
