/*
 * Shows a single text label from the text_multi_item_view layout. The text is set either from a
 * resource name that ResourceHelper resolves or from literal text. Both setters clear the label on
 * null or empty input.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class TextMultiItemView extends BaseItemView {
    public TextMultiItemView(Context context) {
        super(context);
    }

    private TextView textLabel;

    @Override
    protected void initLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.text_multi_item_view, this, true);

        this.textLabel = (TextView) this.findViewById(R.id.text_multi_item_view_text_label);

    }

    /**
     * The name is looked up as a string resource id only when it is non-empty.
     */
    public void setTextLabel(String textName) {
        if (textName==null||textName.isEmpty()){
            this.textLabel.setText("");
        }else{
            int id = ResourceHelper.getInstance().getStringId(textName);
            this.textLabel.setText(id);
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
