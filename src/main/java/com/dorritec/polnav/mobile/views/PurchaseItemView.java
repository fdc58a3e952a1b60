/*
 * A purchase list row with a main label, an accessory text label, an accessory icon and a
 * subscription info section. Text can be given as a resource name that ResourceHelper resolves, or
 * as literal text. Each accessory setter also makes its view visible.
 * setAccessoryTextLabelVisibility is the only call here that can hide the accessory text again.
 * applyLevel sets the label's indent and text size by nesting level.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class PurchaseItemView extends BaseItemView {
    private TextView textLabel;

    private TextView accessoryTextLabel;

    private TextView accessoryView;

    private LinearLayout subscriptionLayout;
    private TextView subscriptionInfo;

    public PurchaseItemView(Context context) {
        super(context);
    }

    @Override
    protected void initLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.text_purchase_item_view, this, true);

        this.textLabel = (TextView) this.findViewById(R.id.text_purchase_item_view_text_label);

        this.accessoryTextLabel = (TextView) this.findViewById(R.id.text_purchase_item_view_accessory_text_label);

        this.accessoryView = (TextView) this.findViewById(R.id.text_purchase_item_view_accessory);

        this.subscriptionLayout = (LinearLayout) this.findViewById(R.id.purchase_subscription_layout);

        this.subscriptionInfo = (TextView) this.findViewById(R.id.purchase_subscription_info);
    }

    /**
     * Level 0 gets the level-0 left padding and 20dp text, and level 1 gets its own padding and
     * 18dp text. Any other level leaves the padding and size as they were, so a reused row keeps
     * the previous level's style.
     */
    public void applyLevel(int level) {
        switch (level) {
            case 0: {
                this.textLabel.setPadding(getResources().getDimensionPixelSize(R.dimen.purchase_level0_left_padding), 0, 0, 0);

                this.textLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                break;
            }

            case 1: {
                this.textLabel.setPadding(getResources().getDimensionPixelSize(R.dimen.purchase_level1_left_padding), 0, 0, 0);

                this.textLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

                break;
            }
        }
    }

    public void setAccessoryImage(int drawableId) {
        // The drawable goes on the right side of the text view. setCompoundDrawables draws it with
        // the bounds the drawable already has.
        this.accessoryView.setCompoundDrawables(null, null, ResourceHelper.getInstance().getDrawable(drawableId), null);
        this.accessoryView.setVisibility(VISIBLE);
    }

    public void setAccessoryTextBackgroundColor(int color) {
        this.accessoryTextLabel.setBackgroundColor(color);
        this.accessoryTextLabel.setVisibility(VISIBLE);
    }

    /**
     * Shows the accessory label even when the name is null or empty, which leaves it visible but
     * blank.
     */
    public void setAccessoryTextLabel(String textName) {
        if (textName==null||textName.isEmpty()){
            this.accessoryTextLabel.setText("");
        }else{
            int id = ResourceHelper.getInstance().getStringId(textName);
            this.accessoryTextLabel.setText(id);
        }
        this.accessoryTextLabel.setVisibility(VISIBLE);
    }

    public void setAccessoryTextLabelString(String textLabel) {
        if (textLabel==null || textLabel.isEmpty()) {
            this.accessoryTextLabel.setText("");
        } else {
            this.accessoryTextLabel.setText(textLabel);
        }

        this.accessoryTextLabel.setVisibility(VISIBLE);
    }

    public void setAccessoryTextLabelVisibility(int visibility) {
        this.accessoryTextLabel.setVisibility(visibility);
    }

    /**
     * Sets only the info text; the section's visibility is set separately through
     * setSubscriptionLayoutViisible.
     */
    public void setSubscription(String str){
        this.subscriptionInfo.setText(str);
    }
    public void setSubscriptionLayoutViisible(int visibility){
        this.subscriptionLayout.setVisibility(visibility);
    }

    /**
     * A null or empty name clears the label; any other name is resolved to a string resource id.
     */
    public void setTextLabel(String textName) {
        if (textName==null||textName.isEmpty()){
            this.textLabel.setText("");
        }else{
            int id = ResourceHelper.getInstance().getStringId(textName);
            this.textLabel.setText(id);
        }
    }

    public void setTextLabelString(String textLabel) {
        if (textLabel==null||textLabel.isEmpty()){
            this.textLabel.setText("");
        }else{
            this.textLabel.setText(textLabel);
        }
    }
}
