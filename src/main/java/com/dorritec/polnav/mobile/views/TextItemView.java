/*
 * A list row with a single text label that can carry an icon on its left. The text can come from a
 * resource id, from literal text, or from a resource name that ResourceHelper resolves to an id.
 * Null or empty strings clear it.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class TextItemView extends BaseItemView {
    public TextItemView(Context context) {
        super(context);
    }

    private TextView textLabel;

    @Override
    protected void initLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.text_item_view, this, true);

        this.textLabel = (TextView) this.findViewById(R.id.text_item_view_text_label);

    }

    public void setTextLabel(@StringRes int textId) {
        this.textLabel.setText(textId);
    }

    /**
     * The icon is drawn with the drawable's own bounds, because setCompoundDrawables does not size
     * it. A null or empty name removes it.
     */
    public void setTextLabelImageName(String fileName){

        if(fileName!=null && !fileName.isEmpty()) {
            this.textLabel.setCompoundDrawables(ResourceHelper.getInstance().getDrawableByName(fileName),null,null,null);
        }else{
            this.textLabel.setCompoundDrawables(null,null,null,null);
        }
    }

    public void setTextLabelString(String textLabel) {
        if (textLabel==null||textLabel.isEmpty()){
            this.textLabel.setText("");
        }else{
            this.textLabel.setText(textLabel);
        }
    }

    /**
     * A null or empty name clears the label; otherwise the name is resolved to a string resource
     * id first.
     */
    public void setTextLabel(String textName) {
        if (textName==null||textName.isEmpty()){
            this.textLabel.setText("");
        }else{
            int id = ResourceHelper.getInstance().getStringId(textName);
            this.textLabel.setText(id);
        }
    }
}
