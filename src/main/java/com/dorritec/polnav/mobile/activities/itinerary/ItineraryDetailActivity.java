/*
 * A list screen that refreshes itself on guidance callbacks and answers route results with
 * dialogs. It receives onFinished2 only while resumed, because onResume registers it with
 * ListenerManager and onPause removes it. handleRouteResult shows a three-option simulation dialog
 * for result 17 and a can't-route message for result 18. The two simulation buttons set the
 * simulation start settings and reset the itinerary through the adapter context.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import android.app.Dialog;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.ListItemActivity;
import com.dorritec.polnav.mobile.adapters.context.ItineraryDestinationListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.FcdManager;
import com.dorritec.polnav.mobile.manager.FinishListener;
import com.dorritec.polnav.mobile.manager.ListenerManager;

public class ItineraryDetailActivity extends ListItemActivity implements FinishListener {
	private final FcdManager guidanceStateManager = FcdManager.getInstance();
	protected Dialog simulateDialog = null;

	@Override
	public void onFinished2() {
		// The adapter may not exist yet, so the list is redrawn only when it does; the callback is
		// always passed on to the FcdManager singleton.
		if (adapter != null) adapter.notifyDataSetChanged();
		guidanceStateManager.onLocationUpdate(this);
	}

	public void handleRouteResult(int result) {
		switch (result) {
		case 17:
			// The dialog is built on the first result 17 and then reused, so each later result 17
			// shows the same instance.
			if (simulateDialog == null) {
				simulateDialog = DialogHelper.createThreeOptionDialog(this,
						R.string.itinerary_simulate_dialog_title,
						0, 
						R.string.itinerary_simulate_dialog_car_position,
						R.string.itinerary_simulate_dialog_first_dest,
						R.string.cancel,
						this.carPositionListener,
						this.simulateDriveListener,
						this.cancelSimulateListener);
			}
			DialogHelper.showDialog(this, simulateDialog);
			break;
		case 18:
			DialogHelper.showOneButtonTextDialog(this,
					this.getResources().getString(R.string.itinerary_can_not_route),
					this.getResources().getString(R.string.dilog_destination_no_street_around));
			break;
		}
	}

	private final View.OnClickListener simulateDriveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DialogHelper.dismissDialog(ItineraryDetailActivity.this, simulateDialog);
			// Setting 2 pairs with simulating from the first destination, while the car-position
			// button uses 1 with false; each button then resets the itinerary.
			navEngine.getCommonConfigures().setSimulateStartType(2);
			navEngine.getCommonConfigures().setSimulateFromFirstDestination(true);

			// notify the itinerary has changed
			((ItineraryDestinationListItemAdapterContext)adapterContext).resetItinerary();
		}
	};

	private final View.OnClickListener carPositionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DialogHelper.dismissDialog(ItineraryDetailActivity.this, simulateDialog);
			navEngine.getCommonConfigures().setSimulateStartType(1);
			navEngine.getCommonConfigures().setSimulateFromFirstDestination(false);

			// notify the itinerary has changed
			((ItineraryDestinationListItemAdapterContext)adapterContext).resetItinerary();
		}
	};

	private final View.OnClickListener cancelSimulateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DialogHelper.dismissDialog(ItineraryDetailActivity.this, simulateDialog);
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// The listener is removed here and added again in onResume, so callbacks only arrive while
		// the screen is in the foreground.
		ListenerManager.getInstance().removeGuidaleListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		ListenerManager.getInstance().putGuidaleListener(this);
	}
}
