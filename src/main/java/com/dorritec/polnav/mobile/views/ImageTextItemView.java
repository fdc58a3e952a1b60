/*
 * Shows an image and an optional text label in a square cell, because SquareItemView measures the
 * height with the width spec. Whenever the label has no text it is set to GONE, so it takes no
 * layout space.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class ImageTextItemView extends SquareItemView {
    private ImageView logoView;
    private TextView textLabel;

    public ImageTextItemView(Context context) {
        super(context);
    }

    @Override
    protected void initLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.image_text_item_view, this, true);

        this.logoView = (ImageView) this.findViewById(R.id.image_text_item_view_image_logo);

        this.textLabel = (TextView) this.findViewById(R.id.image_text_item_view_text_label);
    }

    public void setImageLogo(String fileName){

        if(fileName!=null && !fileName.isEmpty()) {
            this.logoView.setImageDrawable(ResourceHelper.getInstance().getDrawableByName(fileName));
        }else{
            this.logoView.setImageDrawable(null);
        }
    }

    public void setTextLabel(@StringRes int textId) {
        // An id of zero means no label, and the view is hidden rather than left empty.
        if (textId==0) {
            this.textLabel.setText("");
            this.textLabel.setVisibility(GONE);
        } else {
            this.textLabel.setText(textId);
            this.textLabel.setVisibility(VISIBLE);
        }
    }

    public void setTextLabelString(String textLabel) {
        if (textLabel==null || textLabel.isEmpty()) {
            this.textLabel.setText("");
            this.textLabel.setVisibility(GONE);
        } else {
            this.textLabel.setText(textLabel);
            this.textLabel.setVisibility(VISIBLE);
        }
    }

    /**
     * Gives callers direct access to the image view.
     */
    public ImageView getImageView(){
        return this.logoView;
    }
}
