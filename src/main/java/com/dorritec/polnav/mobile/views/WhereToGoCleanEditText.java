/*
 * Search bar built from the search_bar layout: an EditText plus a voice button inside a layout
 * that showVoiceButton can reveal. The public methods forward hint, typeface, focusability and
 * click listeners to those children. setOnClickListener is overridden so clicks reach the edit
 * text instead of this frame.
 */
package com.dorritec.polnav.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dorritec.polnav.mobile.R;

public class WhereToGoCleanEditText extends FrameLayout {

	private EditText editText;
	private Button voiceButton;
	private LinearLayout voiceButtonLayout = null;
	
	/**
	 * The fields are set here, and every forwarding method dereferences them, so this must run
	 * before any of those methods. Long clicks on the edit text are turned off.
	 */
	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.search_bar, this);
		
		editText = (EditText) findViewById(R.id.search_bar_edit_text);
		voiceButtonLayout = (LinearLayout) findViewById(R.id.search_bar_voice_button_layout);
		
		editText.setLongClickable(false);
		voiceButton = (Button) findViewById(R.id.search_bar_voice_button);
	}
	
	public WhereToGoCleanEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initViews();
    }
	
	public WhereToGoCleanEditText(Context context) {
        super(context);
    }
	
	public void setEditTextHint(String hint){
		editText.setHint(hint);
	}
	
	public void showVoiceButton(){
		voiceButtonLayout.setVisibility(View.VISIBLE);
	}
	
	public void disableFullscreenEditor(Activity activity) {
		// The flag is set on the whole activity window, so it affects every view in that activity,
		// not only this search bar.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	
	public void setEditTextFocus(boolean hasFocus) {
	    editText.setFocusable(hasFocus);
	}
	
	public void setEditTextHint(int resId){
		editText.setHint(resId);
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener) {
		editText.setOnClickListener(listener);
	}
	
	public void setEditTextHintTypeface(Typeface tf) {
	    editText.setTypeface(tf);
	}
	
	public void setOnClickListenerToVoiceBtn(OnClickListener listener) {
		voiceButton.setOnClickListener(listener);
	}
	
}
