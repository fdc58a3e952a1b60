package com.dorritec.polnav.mobile.activities.itinerary;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.BasicActivity;
import com.dorritec.polnav.mobile.views.CleanEditText;

/**
 * Base for single-field name screens. Subclasses supply the hint, the preset text, argument
 * parsing and submit handling.
 */
public abstract class ModifyNameActivity extends BasicActivity {
	protected Bundle arguments;
	protected CleanEditText inputView = null;

    /*
     * Gets the hint string to display in the EditText when it has no value.
     * @return The message ID.
     */
    protected abstract int getHintResource();

    /*
     * Gets the the value to pre-set the EditText to, if any.
     * @return The preset value.
     */
    protected abstract String getInputValue();

    /*
     * This method loads those arguments we require from the passed in Bundle.
     */
    protected abstract void loadArguments();
    
    /*
     * Called when the user submits the input.
     */
    protected abstract void onSubmit();

	/*
	 * Sets up the search input definition.
	 */
	private void setupInputView() {
		// establish the input
		inputView = (CleanEditText) findViewById(R.id.search_activity_clean_edit_text);
		
		if (inputView != null) {
			inputView.setTextHint(getHintResource());
			inputView.setClickListenerToCleanButton(clearClickListener);
			inputView.hideSearchIcon();
			// set the default input value
			inputView.setEditTextInputValue(getInputValue());
			// Puts the cursor after the preset text.
			inputView.setEditTextSelection(inputView.getEditable().length());
			inputView.setOnKeyDoneListener(keyDoneListener);
		}
	}

	/*
	 * Just passes the call on to the subclass's onSubmit() method where it's handled.
	 */
	private final CleanEditText.OnKeyDoneListener keyDoneListener = new CleanEditText.OnKeyDoneListener() {
		@Override
		public boolean onKeyDone() {
			onSubmit();
			return true;
		}
	};
	
	/*
	 * Restores the hint when the clean button is clicked.
     */
    private final View.OnClickListener clearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing the field restores the hint.
			inputView.setEditTextHint(getHintResource());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup runs only on a fresh start with feature flags ready. Otherwise arguments stays
        // unset, no layout is set, and inputView stays null.
        if (savedInstanceState == null) {
        	if(application.isReady()) {
		        arguments = getIntent().getExtras();
		        // loadArguments runs before setupInputView so that getInputValue can read what it
		        // loaded.
		        loadArguments();
		        setContentView(R.layout.search_activity);
		        
		    	// A "top_action_bar_name" string takes precedence. A "TopActionBarId" of 0, which
		    	// is also the value when the key is absent, leaves the title unset.
		    	String topActionBarName = arguments.getString("top_action_bar_name");
		        if (topActionBarName != null) {
		            this.setTitleText(topActionBarName);
		        } else {
		        	int topActionBarId = arguments.getInt("TopActionBarId");
					if (topActionBarId != 0) {
			            this.setTitleResource(topActionBarId);
					}
				}
				setupInputView();
         	}
		}
	}
}
