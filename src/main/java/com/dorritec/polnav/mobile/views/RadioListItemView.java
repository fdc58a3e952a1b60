/*
 * A list item from ListItemView that reveals the radio button in its layout and implements
 * Checkable by passing every call to it, so a list can drive the row's checked state.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.RadioButton;

import com.dorritec.polnav.mobile.R;

public class RadioListItemView extends ListItemView implements Checkable {

  private RadioButton radioButton;

  public RadioListItemView(Context context) {
    super(context);
  }

  @Override
  protected void initLayout(Context context) {
    // The parent inflates the layout; the radio button is looked up and shown only after that.
    super.initLayout(context);

    radioButton = this.findViewById(R.id.list_item_view_radio_btn);
    radioButton.setVisibility(View.VISIBLE);
  }

  @Override
  public boolean isChecked() {
    return radioButton.isChecked();
  }

  @Override
  public void setChecked(boolean checked) {
    radioButton.setChecked(checked);
  }

  @Override
  public void toggle() {
    boolean currentState = radioButton.isChecked();
    radioButton.setChecked(!currentState);
  }

  @Override
  public void setHeadCheckedBoxState(boolean showChecked) {
  }
}
