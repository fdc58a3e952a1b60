package com.dorritec.polnav.mobile.activities.itinerary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.Itinerary;
import com.dorritec.polnav.mobile.dao.ItineraryDao;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ToastManager;

/**
 * Renames an itinerary given by the "name" extra. An empty name only warns, an unchanged name goes
 * straight back, and a taken name asks before overwriting.
 */
public class ItineraryModifyNameActivity extends ModifyNameActivity {
    // the original name of the itinerary being renamed
    private String originalName = "";
    /**
     * Shared with ItinerarySaveActivity, which queries through this dao.
     */
    protected final ItineraryDao itineraryDao = DatabaseManager.getInstance().getItineraryDao();
    protected final ItineraryManager itineraryManager = ItineraryManager.getInstance();


    /**
     * Gets the hint string to display in the EditText when it has no value.
     * @return The message ID.
     */
    @Override
    protected int getHintResource() {
    	return R.string.hint_input_itinerary_name;
    }
    
    /**
     * Gets the the value to pre-set the EditText to, if any.
     * @return The preset value.
     */
    @Override
    protected String getInputValue() {
    	return originalName;
    }

    /**
     * Loads those arguments we require from the passed in Bundle.
     */
    @Override
    protected void loadArguments() {
    	// The caller must supply "name": getString returns null when it is absent, and onSubmit
    	// calls equals on this value.
    	originalName = arguments.getString("name");
    }
    
    /**
     * The derived-from class has called back to notify us that the user has submitted their input.
     * However, it's up to us to do any sub-classed validation/handling, etc.
     */
    @Override
    protected void onSubmit() {
        String newName = inputView.getInputText();

        if (newName.equals("")) {
            ToastManager.getInstance().showResToastWithDuration(this.getApplicationContext(),
                    R.string.itinerary_empty_name, Toast.LENGTH_SHORT);
        } else {
            // An unchanged name skips the database entirely and returns to the list.
            if (originalName.equals(inputView.getInputText())) {
                returnToItineraryList();
            } else {
                // Matches on name alone, so any itinerary with that name, the current one
                // included, triggers the overwrite prompt.
                Itinerary itinerary = (Itinerary) itineraryDao.queryBuilder().where(ItineraryDao.Properties.name.eq(inputView.getInputText())).unique();
                // check if this itinerary name already exists
                if (itinerary == null) {
                    itineraryManager.renameItinerary(originalName, inputView.getInputText());
                    returnToItineraryList();
                } else {
                	showOverwriteDialog();
                }
            }
        }
    }

    private void showOverwriteDialog() {
    	DialogHelper.showConfirmDialog(this, R.string.save,
                R.string.itinerary_save_hint, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button renames and navigates. Any other choice changes
                    // nothing.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ItineraryManager.getInstance().renameItinerary(originalName, inputView.getInputText());
                        returnToItineraryList();
                    }
                }
            }
        );    			
    }
    
    /*
     * Return to 'My Itinerary' list
     */
    private void returnToItineraryList() {
        Bundle bundle = new Bundle();
        bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.myItineraryDestinationContextName);
        bundle.putInt("TopActionBarId", R.string.itinerary_mine);
        // CLEAR_TOP returns to a running list instance and closes everything above it, this screen
        // included, instead of stacking a new copy.
        navigator.startActivityWithBundleAndFlags(this, bundle, ActivityLauncher.MY_ITINERARY_CLASS_NAME,
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
