/*
 * Saves the current itinerary under a name the user types, reusing the rename screen's input flow.
 * The field starts with the shared-itinerary label when the isFromItineraryShared extra is true,
 * or the manager's next generated name otherwise. On submit, an empty name shows a toast. A new
 * name creates an itinerary, and a name already used by a non-current itinerary asks before
 * calling saveAsItinerary. Both save paths end in showSaveSuccess, which goes to the current
 * itinerary's detail screen.
 */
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
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ItinerarySharingManager;
import com.dorritec.polnav.mobile.manager.ToastManager;

public class ItinerarySaveActivity extends ItineraryModifyNameActivity {

	@Override
	protected String getInputValue() {
		// Bundle.getBoolean gives false for a missing key, so screens launched without the flag
		// get a generated name.
		if (arguments.getBoolean("isFromItineraryShared"))
			return ItinerarySharingManager.INSTANCE.getSyncLabel();
		else
			return itineraryManager.nextItineraryName();
	}

    /*
     * The derived-from class has called back to notify us that the user has submitted their input.
     * However, it's up to us to do any sub-classed validation/handling, etc.
     */
    @Override
    protected void onSubmit() {
        if (inputView.getInputText().equals("")) {
            ToastManager.getInstance().showResToastWithDuration(this.getApplicationContext(),
                    R.string.itinerary_empty_name, Toast.LENGTH_SHORT);
        } else {
            // check if this itinerary name already exists
        	Itinerary itinerary = (Itinerary) itineraryDao.queryBuilder().where(ItineraryDao.Properties.name.eq(inputView.getInputText()),
        			                                 ItineraryDao.Properties.isCurrentItinerary.eq(Boolean.FALSE))
                    .unique();

            if (itinerary == null) {
            	itineraryManager.createItinerary(inputView.getInputText());
                showSaveSuccess();
            } else {
                showOverwriteDialog();
            }
        }
    }

    /**
     * This private dialog saves rather than renames; the inherited showOverwriteDialog is private
     * and is never reached from this class.
     */
    private void showOverwriteDialog() {
    	DialogHelper.showConfirmDialog(this, R.string.save,
                R.string.itinerary_save_hint, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than the positive one only closes the dialog, leaving
                        // the screen open with its text kept.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The name is read again when the dialog is confirmed, so it is the
                            // field's text at that moment.
                            ItineraryManager.getInstance().saveAsItinerary(inputView.getInputText());
                            showSaveSuccess();
                        }
                    }
                }
            );    			
    }
    
    /*
     * Confirm the save and go to the current itinerary
     */
    private void showSaveSuccess() {
        ToastManager.getInstance().showResToastWithDuration(this,
                R.string.itinerary_finish_save_hint, Toast.LENGTH_SHORT);

        Bundle bundle = new Bundle();
        // These keys match the ones ItineraryModifyNameActivity sends to the itinerary list, but
        // here they pick the current-itinerary context and title.
        bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.itineraryDestinationContextName);
        bundle.putInt("TopActionBarId", R.string.itinerary_current);
        // FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing detail screen in the task, so
        // Back does not return to this save screen.
        navigator.startActivityWithBundleAndFlags(this, bundle, ActivityLauncher.ITINERARY_DETAIL_CLASS_NAME,
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
