/*
 * Shows one installed entry as a row: a logo, a label, an accessory text or icon on the right, and
 * up to five feature icons, each hidden until a setter gives it content. reset hides the accessory
 * and all features and restores the accessory colour, so a recycled row starts empty before the
 * setters run again. Images are placed on the TextViews as compound drawables, loaded through
 * ResourceHelper by resource id or name.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.util.ResourceHelper;

/**
 * 
 * 安装的软件项视图
 * 
 */
public class InstalledItemView extends BaseItemView {

    private TextView textLogo;
    private TextView textLabel;
    private TextView accessoryTextLabel;
    private TextView accessoryText;

    private TextView detailFeature1;
    private TextView detailFeature2;
    private TextView detailFeature3;
    private TextView detailFeature4;
    private TextView detailFeature5;

    public InstalledItemView(Context context) {
        super(context);
    }

    /**
     * Restores the colour from R.color.list_text_background, undoing any setAccessoryTextColor
     * call.
     */
    private void resetAccessoryTextColor() {
        accessoryText.setTextColor(ContextCompat.getColor(getContext(), R.color.list_text_background));
    }

    @Override
    protected void initLayout(Context context) {
        // Inflated with attachToRoot true, so the views become children of this row and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.installed_item_view, this, true);

        textLogo = (TextView) findViewById(R.id.list_item_view_text_logo);
        textLabel = (TextView) findViewById(R.id.list_item_view_text_label);
        accessoryTextLabel = (TextView) findViewById(R.id.list_item_view_accessory_text_label);

        detailFeature1 = (TextView) findViewById(R.id.list_item_view_detail_feature_1);
        detailFeature2 = (TextView) findViewById(R.id.list_item_view_detail_feature_2);
        detailFeature3 = (TextView) findViewById(R.id.list_item_view_detail_feature_3);
        detailFeature4 = (TextView) findViewById(R.id.list_item_view_detail_feature_4);
        detailFeature5 = (TextView) findViewById(R.id.list_item_view_detail_feature_5);

        accessoryText = (TextView) findViewById(R.id.list_item_view_accessory);
    }

    @Override
    public void reset() {
        super.reset();
        // The label's drawable and textLogo are left as they are, so a recycled row keeps them
        // until a setter replaces them.
        textLabel.setText("");
        accessoryText.setText("");
        accessoryText.setVisibility(GONE);
        resetAccessoryTextColor();

        detailFeature1.setVisibility(GONE);
        detailFeature2.setVisibility(GONE);
        detailFeature3.setVisibility(GONE);
        detailFeature4.setVisibility(GONE);
        detailFeature5.setVisibility(GONE);
    }

    public void setAccessoryImage(int resId) {
        // setCompoundDrawables draws a drawable only within its bounds, so the icon from
        // ResourceHelper needs bounds already set; the icon goes on the right.
        accessoryText.setCompoundDrawables(null, null, ResourceHelper.getInstance().getDrawable(resId), null);
        accessoryText.setVisibility(VISIBLE);
    }

    public void setAccessoryText(int resId) {
        accessoryText.setText(resId);
        accessoryText.setVisibility(VISIBLE);
    }

    public void setAccessoryTextColor(int color) {
        accessoryText.setTextColor(color);
    }

    public void setAccessoryTextString(String text) {
        accessoryText.setText(text);
        accessoryText.setVisibility(VISIBLE);
    }

    public void setDetailFeature1Image(int resId) {
        // The icon sits to the left of the feature text. Each of the five feature setters works
        // the same way on its own TextView, and only reset hides them again.
        detailFeature1.setCompoundDrawables(ResourceHelper.getInstance().getDrawable(resId), null, null, null);
        detailFeature1.setVisibility(VISIBLE);
    }

    public void setDetailFeature2Image(int resId) {
        detailFeature2.setCompoundDrawables(ResourceHelper.getInstance().getDrawable(resId), null, null, null);
        detailFeature2.setVisibility(VISIBLE);
    }

    public void setDetailFeature3Image(int resId) {
        detailFeature3.setCompoundDrawables(ResourceHelper.getInstance().getDrawable(resId), null, null, null);
        detailFeature3.setVisibility(VISIBLE);
    }

    public void setDetailFeature4Image(int resId) {
        detailFeature4.setCompoundDrawables(ResourceHelper.getInstance().getDrawable(resId), null, null, null);
        detailFeature4.setVisibility(VISIBLE);
    }

    public void setDetailFeature5Image(int resId) {
        detailFeature5.setCompoundDrawables(ResourceHelper.getInstance().getDrawable(resId), null, null, null);
        detailFeature5.setVisibility(VISIBLE);
    }

    public void setTextLabel(String name) {
        // ResourceHelper turns the name into a string resource id, and the text is loaded from
        // that id.
        textLabel.setText(ResourceHelper.getInstance().getStringId(name));
    }

    public void setTextLabelImageName(String name) {
        textLabel.setCompoundDrawables(ResourceHelper.getInstance().getDrawableByName(name), null, null, null);
    }

    public void setTextLabelString(String text) {
        textLabel.setText(text);
    }

    public void setTextLogoImage(Bitmap bitmap) {
        // A null bitmap removes the logo drawable but leaves the view's visibility unchanged.
        if (bitmap == null) {
            textLogo.setCompoundDrawables(null, null, null, null);
        } else {
            Drawable d = new BitmapDrawable(getResources(), bitmap);
            // Bounds come from the drawable's own size, since setCompoundDrawables uses the bounds
            // as given; with zero bounds the logo would take no space.
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            textLogo.setCompoundDrawables(d, null, null, null);
            textLogo.setVisibility(VISIBLE);
        }
    }

}
