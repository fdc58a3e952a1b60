/*
 * Shows a favourite category as a single text label. The text can be given as a resource id, as
 * literal text, or as a resource name that ResourceHelper turns into an id.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class FavoriteCategoryItemView extends BaseItemView {
    private TextView textView;

    public FavoriteCategoryItemView(Context context) {
        super(context);
    }

    @Override
    protected void initLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.favorite_category_item, this, true);

        textView = (TextView) this.findViewById(R.id.favorite_category_text_view);
    }

    /**
     * The id goes straight to TextView.setText, so it must be a valid string resource.
     */
    public void setTextLabel(@StringRes int textId) {
        this.textView.setText(textId);
    }

    public void setTextLabelString(String textLabel) {
        if (textLabel==null||textLabel.isEmpty()){
            this.textView.setText("");
        }else{
            this.textView.setText(textLabel);
        }

    }

    /**
     * A null or empty name clears the label instead of looking up a resource.
     */
    public void setTextLabel(String textName) {
        if (textName==null||textName.isEmpty()){
            this.textView.setText("");
        }else{
            int id = ResourceHelper.getInstance().getStringId(textName);
            this.textView.setText(id);
        }
    }
}
