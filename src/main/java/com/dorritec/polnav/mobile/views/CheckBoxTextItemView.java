/*
 * Shows one check box beside a text label as a list row. initLayout inflates the row into this
 * view and caches both children, so the other methods need it to have run first. The label text
 * comes from a string resource that ResourceHelper finds by name.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class CheckBoxTextItemView extends BaseItemView {
    private CheckBox checkBox;
    private TextView textView;

    public CheckBoxTextItemView(Context context) {
        super(context);
    }

    @Override
    protected void initLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.checkbox_text_item_view, this, true);

        this.checkBox = (CheckBox) this.findViewById(R.id.checkbox_text_item_view_checkbox);
        this.textView = (TextView) this.findViewById(R.id.checkbox_text_item_view_textview);
    }
    /**
     * Flips the check box and returns the new state; for example, a checked box becomes unchecked
     * and the method returns false.
     */
    public boolean toggle(){
        if(this.checkBox.isChecked()) {
            this.checkBox.setChecked(false);
        } else {
            this.checkBox.setChecked(true);
        }
        return this.checkBox.isChecked();
    }
    public boolean isChecked() {
        return this.checkBox.isChecked();
    }
    public void setCheckboxState(boolean isChecked) {
        this.checkBox.setChecked(isChecked);
    }
    /**
     * The name is turned into a string resource id with no null or empty check, so the lookup
     * always runs.
     */
    public void setTextLabel(String textStringName) {
        this.textView.setText(ResourceHelper.getInstance().getStringId(textStringName));
    }

    /**
     * A sub map is shown indented under its main map.
     */
    public void setSubMapStyle(boolean isSubMap) {
        setIndented(isSubMap);
    }
}
