/*
 * A list row with a text label and a switch. The view registers itself as the switch's change
 * listener. It passes each change to the inherited listItemAdapter as a Bundle with
 * switch_is_checked set to ON or OFF, together with the inherited position. The switch state is
 * also set as the same ON/OFF strings, and a separate click listener can be added for taps.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import android.widget.Switch;

public class SwitchItemView extends BaseItemView implements CompoundButton.OnCheckedChangeListener {
    private TextView textLabel;

    private Switch switchView;

    public SwitchItemView(Context context) {
        super(context);
    }

    @Override
    protected void initLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.text_switch_item_view, this, true);

        this.textLabel = (TextView) this.findViewById(R.id.text_switch_item_view_text_label);

        this.switchView = (Switch)this.findViewById(R.id.text_switch_item_view_accessory_switch);

        this.switchView.setFocusable(true);
        this.switchView.setClickable(true);

        // Registered once here. Because Switch calls this listener on any state change,
        // setAccessorySwitchOnOrOff also dispatches an action whenever it changes the state.
        this.switchView.setOnCheckedChangeListener(this);

    }

    /**
     * Runs on taps only, in addition to onCheckedChanged.
     */
    public void setSwitchClickListener(View.OnClickListener listener){
        this.switchView.setOnClickListener(listener);
    }

    public void clearPadding(){
        this.textLabel.setPadding(0,0,0,0);
    }

    public boolean getAccessorySwitchOnOrOff(){
        return switchView.isChecked();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Bundle bundle = new Bundle();


        if(isChecked) {
            bundle.putString("switch_is_checked","ON");
        } else {
            bundle.putString("switch_is_checked","OFF");
        }
        listItemAdapter.dispatchItemAction(null,this,buttonView,position, bundle);
    }

    /**
     * Only the exact string ON turns the switch on; anything else, including null or "on", turns
     * it off.
     */
    public void setAccessorySwitchOnOrOff(String onOroff) {
        if("ON".equals(onOroff)){
            this.switchView.setChecked(true);
        }else{
            this.switchView.setChecked(false);
        }

    }

    /**
     * The 12-pixel left padding is applied only when the label is cleared, and a later non-empty
     * name keeps it.
     */
    public void setTextLabel(String textName) {
        if (textName==null||textName.isEmpty()){
            this.textLabel.setText("");
            this.textLabel.setPadding(12,0,0,0);

        }else{
            int id = ResourceHelper.getInstance().getStringId(textName);
            this.textLabel.setText(id);

        }
    }

    /**
     * The bitmap goes left of the label with bounds set to its own size, which
     * setCompoundDrawables needs in order to draw it. The padding values are raw pixels.
     */
    public void setTextLabelImage(Bitmap bitmap) {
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
    /**
     * Unlike setTextLabelImage, this path sets no bounds or drawable padding itself and uses the
     * drawable exactly as ResourceHelper returns it.
     */
    public void setTextLabelImageName(String name){
        if (name==null||name.isEmpty()){
            this.textLabel.setCompoundDrawables(null,null,null,null);
            this.textLabel.setPadding(12,0,0,0);
        }else{
            AppLogger.debug2("ELEMENT",">>> icon["+name+"]");
            Drawable drawable = ResourceHelper.getInstance().getDrawableByName(name);
            this.textLabel.setCompoundDrawables(drawable,null,null,null);
        }
    }
    public void setTextLabelString(String textString) {
        if (textString==null||textString.isEmpty()){
            this.textLabel.setText("");
        }else{
            this.textLabel.setText(textString);
        }

    }
}
