/*
 * A list row with a text label and a seek bar that runs from 0 to 100. The view listens to its own
 * seek bar. It passes each progress change to the inherited listItemAdapter, with the value in a
 * Bundle under seek_bar_progress, together with this view and the inherited position. Progress can
 * be set from a numeric string, and the label text and its left icon from resource names.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class SeekBarItemView extends BaseItemView implements SeekBar.OnSeekBarChangeListener{

    private TextView textLabel;

    private SeekBar seekBar;

    /**
     * Upper bound of the seek bar. setAccessorySeekbarProgress checks against the literal 100, so
     * the two must change together.
     */
    private final static int maxProgress = 100;

    public SeekBarItemView(Context context) {
        super(context);
    }

    @Override
    protected void initLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.text_seekbar_item_view, this, true);

        this.textLabel = (TextView) this.findViewById(R.id.text_seekbar_item_view_text_label);

        this.seekBar = (SeekBar)this.findViewById(R.id.text_seekbar_item_view_accessory_seekbar);
        this.seekBar.setMax(maxProgress);

        this.seekBar.setFocusable(true);
        this.seekBar.setClickable(true);

        this.seekBar.setOnSeekBarChangeListener(this);
    }

    public void clearPadding(){
        this.textLabel.setPadding(0,0,0,0);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        Bundle bundle = new Bundle();
        bundle.putInt("seek_bar_progress", progress);
        // Dispatched whether or not fromUser is true, so progress set in code through
        // setAccessorySeekbarProgress is reported too whenever the value actually changes.
        listItemAdapter.dispatchItemAction(null,this,seekBar,position,bundle);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Null or empty input sets 0. A number outside 0 to 100, such as "150", is ignored and the old
     * progress stays. A non-numeric string makes Integer.valueOf throw NumberFormatException.
     */
    public void setAccessorySeekbarProgress(String value) {
        if(value==null|| value.isEmpty()){
            this.seekBar.setProgress(0);
        }else{
            int progress = Integer.valueOf(value);
            if(progress>=0 && progress <=100) {
                this.seekBar.setProgress(progress);
            }
        }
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
     * With no name the icon is removed and a 12-pixel left padding is applied. Otherwise the icon
     * goes left of the text, separated by the setting_icon_textlabel_padding dimension.
     */
    public void setTextLabelImageName(String name){
        if (name==null||name.isEmpty()){
            this.textLabel.setCompoundDrawables(null,null,null,null);
            this.textLabel.setPadding(12,0,0,0);
        }else{
            Drawable drawable = ResourceHelper.getInstance().getDrawableByName(name);
            this.textLabel.setCompoundDrawables(drawable,null,null,null);
            this.textLabel.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.setting_icon_textlabel_padding));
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
