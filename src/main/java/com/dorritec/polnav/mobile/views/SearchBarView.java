/*
 * A search bar built from an inflated layout with a text field and a voice button. The field
 * starts non-focusable and not long-clickable, so a tap works as a click routed to
 * setOnClickListener rather than typing. Callers can make it focusable again, change its hint, and
 * attach separate click handlers to the field and the voice button.
 */
package com.dorritec.polnav.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dorritec.polnav.mobile.R;

public class SearchBarView extends FrameLayout {

  private EditText editText;
  private LinearLayout voiceButtonLayout = null;
  private Button voiceButton;

  public SearchBarView(Context context) {
    super(context);

    initViews();
  }

  public SearchBarView(Context context, AttributeSet attrs) {
    super(context, attrs);

    initViews();
  }

  private void initViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.naviview_search_bar,
            this);

    editText = findViewById(R.id.search_bar_edit_text);
    voiceButtonLayout = findViewById(R.id.search_bar_voice_button_layout);

    editText.setLongClickable(false);

    voiceButton = findViewById(R.id.search_bar_voice_button);

    editText.setFocusable(false);
    // The voice button is visible from the start, so showVoiceButton only repeats this state.
    voiceButtonLayout.setVisibility(VISIBLE);
}

  public void showVoiceButton(){
    voiceButtonLayout.setVisibility(VISIBLE);
  }

  public void applyWindowFlags(Activity activity) {
    // FLAG_ALT_FOCUSABLE_IM inverts whether the window interacts with the input method, for the
    // whole activity window rather than only this view.
    activity.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
  }

  public void setEditTextFocus(boolean focus){
    editText.setFocusable(focus);
  }

  public void setEditTextHint(int textId) {
    editText.setHint(textId);
  }

  public void setEditTextHint(String hintText){
    editText.setHint(hintText);
  }

  @Override
  public void setOnClickListener(OnClickListener l) {
    // Listeners go to the text field rather than this frame, so taps on other parts of the bar do
    // not trigger them.
    editText.setOnClickListener(l);
  }

  public void setOnClickListenerToVoiceBtn(OnClickListener l) {
    voiceButton.setOnClickListener(l);
  }
}
