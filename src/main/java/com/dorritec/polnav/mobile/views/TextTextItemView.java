/*
 * A list row with an optional left logo, a main text label, and an accessory label with an
 * optional accessory image. The logo and the accessory image are shown when given a drawable and
 * set to GONE when cleared, so an absent image takes no space. Accessory images come as a
 * Drawable, a resource id or a resource name, and the id and name forms both pass through the
 * Drawable overload. The main label also has padding and ellipsis controls.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class TextTextItemView extends BaseItemView {

    private ImageView logoView;
    private TextView textLabel;
    private TextView accessoryTextLabel;

    private ImageView accessoryImage;

    public TextTextItemView(Context context) {
        super(context);
    }

    @Override
    protected void initLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.text_text_item_view, this, true);

        this.logoView = (ImageView) this.findViewById(R.id.text_text_item_view_logo);

        this.textLabel = (TextView) this.findViewById(R.id.text_text_item_view_text_label);

        this.accessoryTextLabel = (TextView) this.findViewById(R.id.text_text_item_view_accessory_text_label);

        this.accessoryImage = (ImageView) this.findViewById(R.id.text_text_item_view_accessory_text_label_image);
    }

    public void clearPadding(){
        this.textLabel.setPadding(0,0,0,0);

    }

    /**
     * Cuts long text at the end with an ellipsis and keeps the label on one line.
     */
    public void setSingleLineEllipsis(){
        this.textLabel.setEllipsize(TextUtils.TruncateAt.END);
        this.textLabel.setSingleLine();
    }

    public void setTextPadding(int left,int top,int right, int bottom){

        this.textLabel.setPadding(left,top,right,bottom);
    }

    public void setAccessoryTextLabel(String textName) {
        if (textName==null||textName.isEmpty()){
            this.accessoryTextLabel.setText("");
        }else{
            int id = ResourceHelper.getInstance().getStringId(textName);
            this.accessoryTextLabel.setText(id);
        }
    }

    /**
     * Each accessory-image overload ends here, so visibility always follows whether a drawable is
     * present.
     */
    public void setAccessoryTextLabelImage(Drawable drawable){

        if(drawable==null){
            this.accessoryImage.setBackground(null);
            this.accessoryImage.setVisibility(GONE);
        }else {
            this.accessoryImage.setBackground(drawable);
            this.accessoryImage.setVisibility(VISIBLE);
        }
    }

    public void setAccessoryTextLabelImage(int id){

        setAccessoryTextLabelImage(ResourceHelper.getInstance().getDrawable(id));
    }

    /** A null or empty name removes the image. */
    public void setAccessoryTextLabelImageName(String name){
        if (name == null || name.isEmpty()) {
            setAccessoryTextLabelImage((Drawable) null);
        } else {
            setAccessoryTextLabelImage(ResourceHelper.getInstance().getDrawableByName(name));
        }
    }

    public void setAccessoryTextLabelString(String textLabel) {
        if (textLabel==null || textLabel.isEmpty()) {
            this.accessoryTextLabel.setText("");
        } else {
            this.accessoryTextLabel.setText(textLabel);
        }
    }

    public void setEllipsize(TextUtils.TruncateAt e){
        this.textLabel.setEllipsize(e);
    }

    public void setTextLabel(String textName) {
        // Unlike the other setters, this passes the name to getLocalizedString without a null or
        // empty check.
        this.textLabel.setText(ResourceHelper.getInstance().getLocalizedString(textName));
    }

    /**
     * The bitmap becomes the logo's background with an 8dp left padding that the display helper
     * converts to pixels. The application context must be a MobileApplication, or the cast throws
     * ClassCastException. Null hides the logo.
     */
    public void setTextLabelImage(Bitmap bitmap) {
        if(bitmap==null){
            this.logoView.setBackground(null);
            this.logoView.setVisibility(GONE);
        } else {
            Drawable drawable= new BitmapDrawable(getResources(),bitmap);;
            this.logoView.setBackground(drawable);

            int padding = (int)((MobileApplication)getContext().getApplicationContext()).getDisplayHelper().dpToPx(8);
            this.logoView.setPadding(padding, 0, 0, 0);
            this.logoView.setVisibility(VISIBLE);
        }
    }
    /**
     * Uses raw pixel padding: 4 when an icon is shown, and 12 when it is cleared and hidden.
     */
    public void setTextLabelImageName(String name){
        if (name==null||name.isEmpty()){
            this.logoView.setBackground(null);
            this.logoView.setPadding(12,0,0,0);
            this.logoView.setVisibility(GONE);
        }else{
            this.logoView.setPadding(4,0,0,0);
            Drawable drawable = ResourceHelper.getInstance().getDrawableByName(name);
            this.logoView.setBackground(drawable);
            this.logoView.setVisibility(VISIBLE);

        }
    };

    public void setTextLabelString(String textString) {
        if (textString==null||textString.isEmpty()){
            this.textLabel.setText("");
        }else{
            this.textLabel.setText(textString);
        }

    }
}
