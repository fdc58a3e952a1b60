/*
 * A list row with a check box, a logo image, a text label and an order-number text. The check box
 * and the order text work as a pair: toggleCheckBoxWithText writes the given number when checking
 * and clears it when unchecking. hideCheckBox swaps the check box out for the order text. Images
 * come either by resource name into the logo view or as a bitmap placed left of the text label.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class ImageImageTextItemView extends BaseItemView {
    private CheckBox checkBox;
    private ImageView logoView;
    private TextView textLabel;
    private TextView orderText;

    public ImageImageTextItemView(Context context) {
        super(context);
    }

    @Override
    protected void initLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.image_image_text_item_view, this, true);

        checkBox = (CheckBox) this.findViewById(R.id.img_img_text_item_view_checkbox);

        logoView = (ImageView) this.findViewById(R.id.img_img_text_item_view_logo);

        this.textLabel = (TextView) this.findViewById(R.id.img_img_text_item_view_text_label);

        this.orderText = (TextView) this.findViewById(R.id.img_img_text_item_view_order_text);
    }
    /**
     * GONE lets the check box give up its layout space to the order text.
     */
    public void hideCheckBox() {
        checkBox.setVisibility(GONE);
        orderText.setVisibility(VISIBLE);
    }

    public void showLimitToast(int limitCount) {
        // limitCount is put into the checkbox_select_limits_toast string through String.format
        // before the short toast is shown.
        String toastLabel = String.format(getResources().getString(R.string.checkbox_select_limits_toast),limitCount);
        ToastManager.getInstance().showTextToast(getContext(),toastLabel,Toast.LENGTH_SHORT);
    }
    public boolean toggleCheckBox(){
        // Returns the state after flipping. A listener set through setCheckboxCheckListener is
        // notified as well, because CheckBox calls it on every change.
        checkBox.setChecked(!checkBox.isChecked());
        return checkBox.isChecked();
    }
    /**
     * The order text is set before checking and cleared before unchecking, so a check listener
     * already sees the new text.
     */
    public boolean toggleCheckBoxWithText(String text){
        if(this.checkBox.isChecked()){
            orderText.setText("");
            this.checkBox.setChecked(false);
        } else {
            orderText.setText(text);
            this.checkBox.setChecked(true);
        }
        return this.checkBox.isChecked();
    }

    public void setCheckboxCheckListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkBox.setOnCheckedChangeListener(listener);
    }
    public void setCheckboxState(boolean isChecked) {
        this.checkBox.setChecked(isChecked);
    }
    public boolean isCheckboxChecked() {
        return this.checkBox.isChecked();
    }
    /**
     * Sets the logo as the view background; a null or empty name removes it.
     */
    public void setImageLogoImageName(String fileName){

        if(fileName!=null && !fileName.isEmpty()) {
            this.logoView.setBackground(ResourceHelper.getInstance().getDrawableByName(fileName));
        }else{
            this.logoView.setBackground(null);
        }
    }
    public void setNumberBox(String text) {
        this.orderText.setText(text);
    }
    public void setTextLabel(String textName) {
        if (textName==null||textName.isEmpty()){
            this.textLabel.setText("");
        }else{
            int id = ResourceHelper.getInstance().getStringId(textName);
            this.textLabel.setText(id);
        }
    }

    /**
     * Places the bitmap left of the text label, not in the logo view. Bounds are set to the bitmap
     * size because setCompoundDrawables draws with the drawable's own bounds. Padding values are
     * raw pixels, and the null branch removes the drawable but keeps any padding from an earlier
     * call.
     */
    public void setImageLogoImageName(Bitmap bitmap) {
        if(bitmap==null){
            this.textLabel.setCompoundDrawables(null, null, null, null);
        } else {
            Drawable drawable = new BitmapDrawable(getResources(),bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

            this.textLabel.setCompoundDrawables(drawable, null, null, null);

            this.textLabel.setCompoundDrawablePadding(6);

            this.textLabel.setPadding(12, 0, 0, 0);
        }
    }
}
