/*
 * Drives the screen that edits the destinations of the current itinerary, a checkable and
 * reorderable list whose first row is the current location. onCreateView loads the working
 * itinerary into the shared destinations list. Toolbar actions, action-bar actions, list callbacks
 * and back or exit handling all read and change that list. Navigate, or confirming a route
 * replacement, pushes the list into ItineraryManager and the route planner and then starts a route
 * calculation through MultiRouteManager. Routing results come back through a callback that marks a
 * failed destination. bindItemView then draws that destination in red and the starting row in its
 * own colour.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.googlecode.javacpp.IntPointer;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.manager.DialogManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.QuickAction;

import toolbar.ToolBarAction;

public class ModifyCurrentItineraryDestinationEditListItemAdapterContext extends BaseListItemAdapterContext implements ActionBarAndMenuCallbacks {
	/**
	 * Shared by the auto-plan action. prepareRouteData fills them, and isRouteOrderUnchanged and
	 * applyRouteOrder read them back, so they stay null until the auto-plan action has run once.
	 */
	private IntPointer xPointer, yPointer;
	/**
	 * Shows and hides the routing progress dialog from messages. It holds the activity weakly, so
	 * messages that arrive after the activity is gone are dropped.
	 */
	private static class DialogHandler extends Handler {
    	private final WeakReference<Activity> myActivity;

    	public DialogHandler(Activity activity) {
    		myActivity = new WeakReference<Activity>(activity);
    	}

    	//主邏輯
    	public void handleMessage(Message msg) {
    		Activity activity = myActivity.get();
    		if (activity == null) {
    			return;
    		}

    		// Only what == 1 is handled. An arg1 of 0 opens the dialog, and a value above
    		// getMaxProgress closes it; values in between only move the progress bar.
    		if (msg.what == 1) { //路徑重建進度
    			DialogHelper.ProgressDialog2 progressDialog  = (DialogHelper.ProgressDialog2)msg.obj;
    			progressDialog.setProgress(msg.arg1);
    			if (msg.arg1==0) {
    				DialogHelper.showDialog(activity, progressDialog);
    			}
    			else if(msg.arg1 > progressDialog.getMaxProgress()) {
    				DialogHelper.dismissDialog(activity, progressDialog);
    			}
    		}
    	}
    }
	
	private final DialogManager dialogManager = DialogManager.getInstance();
	private Dialog routingDialog = null;
	private Handler dialogHandler;
	private HandlerThread handlerThread;
	private Handler handler;

	private ItineraryManager itineraryManager = null;
	protected final List<RouteItem> destinations = new ArrayList<RouteItem>();

	private CheckAllAction checkAllAction = null;
	protected DeleteAction deleteAction = null;
	private RouteAutoPlanAction routeAutoPlanAction = null;
	protected NavigetAction navigateAction = null;

	protected ToolBar toolBar = null;
	private Button actionButton;
	private ActionBar actionBar = null;
	private RouteItem firstDestination;
	/**
	 * Position of the destination the last route calculation could not reach. It is derived from
	 * the callback state, and it keeps its last value after a later success.
	 */
	private int failedIndex = 0;
	private RouteItem failedDestination;
	/**
	 * Set on every routing result. bindItemView paints failedDestination red only while this is
	 * true, and deleteSelected clears it when that row is deleted.
	 */
	private boolean routeFailed = false;
	/**
	 * Working copy used by auto planning: the current car position at index 0, then the
	 * destinations in list order.
	 */
	private final List<RouteItem> routeOrder = new ArrayList<RouteItem>();

	private void clearSelections() {
		for (RouteItem destination : destinations) {
			destination.setSelectState(0);
		}
	}

	/**
	 * Single-button dialog. Its button refreshes the list on the UI thread so the failed row is
	 * redrawn in red.
	 */
	private void showCannotRouteDialog() {
		DialogHelper.showOneButtonDialogWithListener(
				adapter.getActivity(),
				R.string.itinerary_can_not_route,
				R.string.dilog_can_not_route_btw_destinations,
				new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						adapter.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				});
	}

	/**
	 * Shared by back navigation and hasMore. With an existing route it asks whether to replace it;
	 * otherwise it asks whether to leave without one.
	 */
	private void checkRouteAndConfirm() {
		if (appContext.getRoutePlanner().HasRoute()) {
			confirmReplaceRoute();
		} else {
			confirmLeaveWithoutRoute();
		}
	}

	private void confirmLeaveWithoutRoute() {
		DialogHelper.showConfirmDialog(
				adapter.getActivity(),
				R.string.itinerary_no_route,
				R.string.itinerary_no_route_leave,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button saves. The list is synced to the planner and
						// written to the itinerary, but no route is calculated before going home.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// This handles the "leave" action.
							itineraryManager.syncRoutePlanner(destinations);
							itineraryManager.replaceItineraryDestinations(destinations);
							goHome();
						}
					}
				});
	}

	private void returnToHome() {
		goHome();
	}

	private void confirmReplaceRoute() {
		DialogHelper.showConfirmDialog(
				adapter.getActivity(),
				R.string.itinerary_replace,
				R.string.itinerary_is_replace,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityLauncher.getInstance();

						// Handle confirmation cancellation.
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							goHome();
						}
						// Handle confirmation confirmation. This is where we update the route.
						else if (which == DialogInterface.BUTTON_POSITIVE) {
							// Order matters here. The planner is reset and resynced before the
							// route settings are applied, so the calculation starts from the
							// edited list only.
							appContext.getRoutePlanner().Reset();
							itineraryManager.syncRoutePlanner(destinations);
							itineraryManager.replaceItineraryDestinations(destinations);
							itineraryManager.applyRoutePlanSettings();

							// If we have at least one destination, start the route calculation.
							// Otherwise, just go back to the home activity.
							if (destinations.size() > 0) {
								startRouteCalculation();
							} else {
								goHome();
							}
						}
					}
				});
	}

	/**
	 * Fills destinations, which must still be empty, and it runs once from onCreateView. It then
	 * puts the current location first and remembers it in firstDestination for bindItemView's
	 * colouring.
	 */
	private void loadDestinations() {
		List<RouteItem> allDestinations = itineraryManager.getWorkingItinerary().getItems();

		if (allDestinations.size() > 0) {

			/** 模擬導航時會把已走過的路線點也顯示出來 */
			if(appContext.getNaviEngine().IsSimulate()) {
				destinations.addAll(allDestinations);
			} else {
				/** 實際導航我們只顯示沒有過的路線點 */
				for (RouteItem destination : allDestinations) {
					// Items with getVisible() true are skipped in real navigation; a simulation
					// keeps them all.
					if(destination.getVisible()) {
						continue;
					} else {
						destinations.add(destination);
					}
				}
			}
		}

		// Load the current location into the beginning of the list.
		PoiMarker currentLocationMarker = appContext.findOrCreateRecordFromRecord(itineraryManager.getCurrentRecord());

		RouteItem currentLocationDestination = itineraryManager.recordToDestination(currentLocationMarker);
		destinations.add(0, currentLocationDestination);
		firstDestination = destinations.get(0);
	}

	private void goHome() {
		ActivityLauncher.getInstance().startHomeActivity(adapter.getActivity());
	}

	/**
	 * Created lazily so repeated refreshes reuse one dialog and handler. Registering them under
	 * key 1 is what lets the routing result callback dismiss the same dialog later.
	 */
	private void initRoutingDialog() {
		if (routingDialog == null) {
			routingDialog = DialogHelper.createProgressDialog(adapter.getActivity(), R.string.routing);
		}
		if (dialogHandler == null) {
			dialogHandler = new DialogHandler(adapter.getActivity());
		}
		dialogManager.setHandler(dialogHandler);
		dialogManager.setAlertDialog(1, routingDialog);
		appContext.set_dialog_manager(null, dialogManager);
	}

	/**
	 * Compares the checked count with the full list size. An empty list therefore counts as all
	 * selected, since 0 == 0.
	 */
	private boolean allSelected() {
		return countCheckedItems() == destinations.size();
	}

	private void setSelectAllText(int resourceID) {
		// Writes to the button taken from the check-all action in setToolBar, so it needs
		// setToolBar to have run first.
		actionButton.setText(ResourceHelper.getInstance().getString(resourceID));
	}

	private void startRouteCalculation() {
		// Does nothing while the planner already holds a route, so callers reset the planner
		// first.
		if (!appContext.getRoutePlanner().HasRoute()) {

			MultiRouteManager.RouteFlowCallback callback2 = new MultiRouteManager.RouteFlowCallback() {
				@Override
				public void onStart() {

				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onError(int error) {
				}

				@Override
				public void onFinish2() {
				}

				@Override
				public void onResult(boolean ok, int state) {
					routeFailed = !ok;
					if (ok) {
						itineraryManager.updateHistoryRecord();

					} else {

						AppLogger.debug2(className, " route fail ");

						// A non-negative state is used as the index directly. A negative state
						// maps to abs(state) - 1, so -3 becomes index 2.
						int failedIndex = state;
						if(state < 0) {
							failedIndex = Math.abs(state) - 1;
						}

						ModifyCurrentItineraryDestinationEditListItemAdapterContext.this.failedIndex = failedIndex;
						failedDestination = destinations.get(ModifyCurrentItineraryDestinationEditListItemAdapterContext.this.failedIndex);

						// After a failure the planner and routing flags are reset and the
						// unchanged list is resynced, so the user can edit and try again.
						appContext.getRoutePlanner().Reset();

						appContext.getCommonConfigures().setRouting(false);

						appContext.getCommonConfigures().setRouteIndex(0);

						itineraryManager.syncRoutePlanner(destinations);

						DialogHelper.dismissDialog(adapter.getActivity(),
								DialogManager.getInstance().getAlertDialog(1));
						/** 中斷路徑重建時不顯示無法規劃路徑的對話框 */
						if(!appContext.getRoutePlanner().IsInterruptRouteCalculate()) {
							showCannotRouteDialog();
						}

					}
				}

				@Override
				public void onComplete(boolean showOverView) {
					// Route requests are allowed again on every completion. Only when showOverView
					// is true does the UI show multiple routes, or go home if there are none to
					// show.
					appContext.getCommonConfigures().setRouteRequestAllowed(true);
					if(showOverView == true) {
						final Activity activity = adapter.getActivity();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								boolean result = MultiRouteManager.getInstance().showMultiRouteIfNeeded(activity);
								if(!result) {
									returnToHome();
								}
							}
						});

					}
				}
			};

			// The routing flow gets the background handler created in onCreateView.
			MultiRouteManager.getInstance().startRoute(callback2, adapter.getActivity(), handler);
		}
	}

	private void setItemSelection(RouteItem destination, int checkState) {
		// Besides storing the state (-1 checked, 0 unchecked), this keeps the check-all label in
		// step. For example, checking the last unchecked row of three flips the label to "cancel
		// select all".
		destination.setSelectState(checkState);

		if (allSelected()) {
			setSelectAllText(R.string.cancel_select_all);
		} else {
			setSelectAllText(R.string.select_all);
		}
	}

	// Update the visibility of the Route Auto Plan button in the ActionBar so that
	// "at least 2 destinations need to be selected."
	private void updateActionBarVisibility() {
		if (actionBar == null) {
			return;
		}

		// 4 and 0 are the values of View.INVISIBLE and View.VISIBLE, so the button hides while
		// fewer than two rows remain.
		if (destinations.size() < 2) {
			// With fewer than 2 destinations, auto plan can't be done
			actionBar.setActionVisibility(routeAutoPlanAction, 4);
		} else {
			actionBar.setActionVisibility(routeAutoPlanAction, 0);
		}
	}

	@Override
	public void onCreateView() {
		super.onCreateView();

		// The manager must be assigned before loadDestinations uses it. The handler thread started
		// here gives route calculation its own looper, and clearState quits it.
		itineraryManager = ItineraryManager.getInstance();
		loadDestinations();
		clearSelections();
		handlerThread = new HandlerThread("Handler msg");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	@Override
	public void setActionBar(ActionBar actionBar) {
		// The auto-plan action is added only if there were at least two rows when the action bar
		// was attached; later deletions just hide it.
		if (destinations.size() >= 2) {
			routeAutoPlanAction = new RouteAutoPlanAction();
			actionBar.addAction(routeAutoPlanAction);
		}
		this.actionBar = actionBar;
		updateActionBarVisibility();
	}

	@Override
	public void setActionButton(Button actionButton) {
	}

	@Override
	public void setSearchEditText(WhereToGoCleanEditText searchEditText) {
	}

	@Override
	public void setScrollView(HorizontalScrollView view) {
	}

	@Override
	public void setImageView(ImageView imageView) {
	}

	@Override
	public void setQuickAction(QuickAction quickAction) {
	}

	@Override
	public int getCount2() {
		return destinations.size();
	}

	@Override
	public boolean hasMore() {
		// Used as an exit hook: it always opens the route confirmation and reports true.
		checkRouteAndConfirm();
		return true;
	}

	@Override
	public void setListLayout(LinearLayout listLayout) {
	}


	@Override
	public void refresh() {
		super.refresh();
		// Re-registers the routing dialog and handler with the app context on each refresh; reload
		// clears that registration.
		initRoutingDialog();
	}

	@Override
	public void onItemRangeChanged(int from, int to) {
		int size = destinations.size();
		// Indices equal to size are ignored. Otherwise the row is moved: from 0 to 2 in [A,B,C]
		// gives [B,C,A].
		if (from == size || to == size) {
			return;
		}
		RouteItem item = destinations.get(from);
		destinations.remove(from);
		destinations.add(to, item);
	}

	@Override
	public void onItemRemoved(int position) {
		// Out-of-range positions are ignored rather than thrown.
		if (position >= 0 && position < destinations.size()) {
			destinations.remove(position);
		}
	}

	@Override
	public void reload() {
		super.reload();
		appContext.set_dialog_manager(null, null);
	}

	@Override
	public void clearState() {
		if(handlerThread != null){
			// The looper thread is stopped before the base state is cleared, so no further routing
			// messages run on it.
			handlerThread.quit();
		}
		super.clearState();
	}

	@Override
	public boolean canNavigateBack() {
		checkRouteAndConfirm();
		return true;
	}

	@Override
	public void setTitleView(TextView titleView) {
	}

	@Override
	public void setBottomBar(LinearLayout bottomBar) {
	}

	@Override
	public void setToolBar(ToolBar toolBar) {
		// The three actions are created here, so updateToolBarState and setItemSelection rely on
		// this having run.
		toolBar.setVisibility(View.VISIBLE);

		checkAllAction = new CheckAllAction();
		deleteAction = new DeleteAction();
		navigateAction = new NavigetAction();

		toolBar.addAction(checkAllAction);
		toolBar.addAction(deleteAction);
		toolBar.addAction(navigateAction);

		actionButton = (Button) checkAllAction.getAnchorView();
		this.toolBar = toolBar;

		// Delete starts disabled because onCreateView cleared every selection.
		if (countCheckedItems() == 0) {
			toolBar.setActionEnabled(deleteAction, false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 1006 leaves the screen.
		if (requestCode == 1006) {
			if (resultCode == Activity.RESULT_OK) {
				returnToHome();
			}
		}
	}

	@Override
	public void selectItem(int alphaIndex) {

	}

	/**
	 * A select state of -1 marks a checked row; any other value counts as unchecked.
	 */
	protected int countCheckedItems() {
		int countSelectedItems = 0;
		for (RouteItem destination : destinations) {
			if (destination.getSelectState() == -1) {
				countSelectedItems++;
			}
		}
		return countSelectedItems;
	}

	@Override
	public int handleItemClick(View subView, View view, int position, final Bundle extraParams) {
		RouteItem destination = destinations.get(position);
		// A null view means the row itself was tapped, and the row's own toggle decides the new
		// state. A CheckBox view takes its state from the checkbox_checked extra instead.
		if (view == null) {

			ListItemView itemView = (ListItemView)subView;
			if (itemView.toggleHeadChecked()) {
				setItemSelection(destination, -1);
			} else {
				setItemSelection(destination, 0);
			}
		} else if (view instanceof CheckBox) {
			if (extraParams.getBoolean("checkbox_checked")) {
				setItemSelection(destination, -1);
			} else {
				setItemSelection(destination, 0);
			}
		}
		updateToolBarState();
		return 0;
	}

	/**
	 * The index steps back after each removal so the row that slid into position i is checked too.
	 * For example, [x,x,y] with both x checked leaves [y].
	 */
	protected void deleteSelected() {
		for (int i = 0; i < destinations.size(); i++) {
			RouteItem destination = destinations.get(i);
			if (destination.getSelectState() == -1) {
				destinations.remove(destination);
				if (routeFailed && destination == failedDestination) {
					routeFailed = false;
				}
				i--;
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setFooter(LinearLayout footer) {

	}

	@Override
	public void bindItemView(View subView, int position) {
		ListItemView rowView = (ListItemView)subView;
		RouteItem routeItem = destinations.get(position);
		// Rows are recycled, so the checkbox is always set explicitly both ways.
		if (routeItem.getSelectState() == -1) {
			rowView.setHeadCheckedBoxState(true);
		} else {
			rowView.setHeadCheckedBoxState(false);
		}
		rowView.setTextLabelImageName(null);

		/** 依記錄類型把 "我的家" 或 "我的公司" 字串顯示在第一行 */
		if (routeItem.getCount().intValue() == 9){
			rowView.setTextLabelString(ResourceHelper.getInstance().getString(R.string.my_home));
		} else if(routeItem.getCount().intValue() == 13){
			rowView.setTextLabelString(ResourceHelper.getInstance().getString(R.string.my_office));
		} else {
			rowView.setTextLabelString(routeItem.getName());
		}

		rowView.setDetailTextLabelString(routeItem.getDescription());
		rowView.setAccessoryImage(2131231178);
		rowView.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.black));
		rowView.setDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.black));

		/** 目前沒辦法判斷是否第一個點的方式除了紅色外另外的顏色表示*/
		if (routeItem.getItemId() != null && firstDestination.getItemId() != null &&
				routeItem.getItemId().longValue() == firstDestination.getItemId().longValue()) {
			rowView.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.insert_the_first_point));
			rowView.setDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.insert_the_first_point));
		}

		/** 若路徑重建失敗，失敗的路線點會以紅色顯示*/
		if (routeFailed && routeItem.getItemId() != null && failedDestination.getItemId() != null &&
				routeItem.getItemId().longValue() == failedDestination.getItemId().longValue()) {
			rowView.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.red));
			rowView.setDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.red));
		}
	}


	private class CheckAllAction extends ToolBarAction {

		/**
		 * Applies one state to every row and then invalidates the whole adapter so each checkbox
		 * is redrawn.
		 */
		private void setAllChecked(int state) {
			for (RouteItem destination : destinations) {
				destination.setSelectState(state);
			}
			adapter.notifyDataSetInvalidated();
		}

		@Override
		public void performAction(View paramView) {
			int state = 0;

			// Acts as a toggle: if every row is checked it clears all, otherwise it checks all,
			// including rows already checked.
			if (allSelected()) {

				state = 0;
				setSelectAllText(R.string.select_all);
			} else {
				state = -1;
				setSelectAllText(R.string.cancel_select_all);
			}
			setAllChecked(state);
		}

		@Override
		public String getText() {
			if (allSelected()) {
				return ResourceHelper.getInstance().getString(R.string.cancel_select_all);
			} else {
				return ResourceHelper.getInstance().getString(R.string.select_all);
			}
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			return 0;
		}

	}

	/**
	 * An empty list disables all three actions. Otherwise delete is enabled only when at least one
	 * row is checked.
	 */
	protected void updateToolBarState() {
		if (destinations.size() == 0) {
			toolBar.setActionEnabled(deleteAction, false);
			toolBar.setActionEnabled(checkAllAction, false);
			toolBar.setActionEnabled(navigateAction, false);
		} else {
			if (countCheckedItems() == 0) {
				toolBar.setActionEnabled(deleteAction, false);
			} else if (countCheckedItems() > 0) {
				toolBar.setActionEnabled(deleteAction, true);
			}
			toolBar.setActionEnabled(checkAllAction, true);
			toolBar.setActionEnabled(navigateAction, true);
		}
	}

	private class DeleteAction extends ToolBarAction {

		private void confirmDelete() {
			DialogHelper.showConfirmDialog(
					adapter.getActivity(),
					R.string.delete,
					R.string.delete_all_selected_item,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// This handles the "ok" action.
								deleteSelected();
								updateToolBarState();
								updateActionBarVisibility();
							}
						}
					});
		}

		@Override
		public void performAction(View paramView) {
			// A confirmation is asked only when every row is selected; partial deletes happen at
			// once.
			if (allSelected()) {
				confirmDelete();
			} else {
				deleteSelected();
				updateToolBarState();
				updateActionBarVisibility();
			}
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			return 0;
		}

		@Override
		public String getText() {
			return ResourceHelper.getInstance().getString(R.string.delete);
		}
	}

	private class NavigetAction extends ToolBarAction {

		/**
		 * Only neighbouring rows are compared, by flag and level. After a removal l is stepped
		 * back so the same row is compared with its new neighbour, so [A,A,A,B] becomes [A,B].
		 * Duplicates that are not adjacent stay.
		 */
		private boolean removeDuplicateDestinations() {
			boolean removed = false;
			int size = destinations.size();
			for (int l = 0; l < size; l++) {
				RouteItem destination = destinations.get(l);
				if (l != destinations.size() - 1) {
					RouteItem tmp2 = destinations.get(l + 1);
					int x1 = destination.getFlag();
					int y1 = destination.getLevel();

					int x2 = tmp2.getFlag();
					int y2 = tmp2.getLevel();
					if (x1 == x2 && y1 == y2) {
						/** 找到重複路線點並移除 */
						destinations.remove(l + 1);
						/** 因為原先的List發生移動而需要重製索引 */
						size--;
						l--;
						removed = true;
					}
				}
			}
			if (removed) {
				adapter.notifyDataSetChanged();
			}
			return removed;
		}

		@Override
		public void performAction(View paramView) {
			// De-duplication needs at least two rows. The planner is reset before the list is
			// written and synced, so startRouteCalculation finds no route and runs.
			if (destinations.size() > 1) {
				removeDuplicateDestinations();
			}
			appContext.getRoutePlanner().Reset();
			itineraryManager.replaceItineraryDestinations(destinations);
			itineraryManager.syncRoutePlanner(destinations);
			itineraryManager.applyRoutePlanSettings();
			startRouteCalculation();
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			return 0;
		}

		@Override
		public String getText() {
			return ResourceHelper.getInstance().getString(R.string.navigation);
		}
	}

	private class RouteAutoPlanAction implements ActionBar.Action {
		private static final boolean ENABLED = true;
		/**
		 * Builds a row for the car whose mode and status carry the engine's current car
		 * coordinates, matching how destinations store their coordinates.
		 */
		private void addCurrentCarPosition(){
			final IntPointer carX = new IntPointer();
			final IntPointer carY = new IntPointer();
			appContext.getNaviEngine().GetCurrentCarPos(carX, carY);
			RouteItem currentPosition = new RouteItem();
			currentPosition.setMode(carX.get());
			currentPosition.setStatus(carY.get());
			routeOrder.add(0,currentPosition);
		}
		/**
		 * Reads the planned coordinates back from the pointers and rebuilds destinations in that
		 * order. Index 0, the car position, is skipped. Each coordinate pair takes the first
		 * destination with equal mode and status, and pairs that match nothing are dropped.
		 */
		private void applyRouteOrder() {
			int routeOrderSize = routeOrder.size();
			int[] xC = new int[routeOrderSize];
			int[] yC = new int[routeOrderSize];
			yPointer.get(xC);
			xPointer.get(yC);

			List<RouteItem> newDestinations = new ArrayList<RouteItem>();

			// Start at index 1 since index 0 is the current car position.
			for(int i = 1; i < routeOrderSize; i++) {
				for (RouteItem destination : destinations) {
					if(xC[i] == destination.getMode() && yC[i] == destination.getStatus()) {
						newDestinations.add(destination);
						break;
					}
				}
			}

			destinations.clear();
			destinations.addAll(newDestinations);
			adapter.notifyDataSetChanged();
		}

		/**
		 * yPointer receives each item's mode and xPointer its status, with the car first. The
		 * count passed to RouteAutoPlan is therefore the number of destinations plus one.
		 */
		private void prepareRouteData(){
			routeOrder.clear();
			routeOrder.addAll(destinations);
			addCurrentCarPosition();
			int orderSize = routeOrder.size();
			yPointer = new IntPointer(orderSize);
			xPointer = new IntPointer(orderSize);
			int[] yCoord = new int[orderSize];
			int[] xCoord = new int[orderSize];
			int index = 0;
			for (RouteItem routeItem : routeOrder) {
				if(index < orderSize){
					yCoord[index] = routeItem.getMode();
					xCoord[index] = routeItem.getStatus();
					index++;
				}
			}
			yPointer.put(yCoord);
			xPointer.put(xCoord);
			appContext.getRoutePlanner().RouteAutoPlan(orderSize,yPointer,xPointer);
		}

		/**
		 * Runs prepareRouteData, so each press asks the planner again. It then compares every
		 * returned coordinate pair, including the car at index 0, with routeOrder, and returns
		 * false at the first mismatch.
		 */
		private boolean isRouteOrderUnchanged(){
			prepareRouteData();
			int size = routeOrder.size();
			int[] xC = new int[size];
			int[] yC = new int[size];
			yPointer.get(xC);
			xPointer.get(yC);

			boolean orderUnchanged = true;

			RouteItem[] destinationsArray = new RouteItem[size];
			routeOrder.toArray(destinationsArray);
			for (int i = 0; i < size; i++) {
				RouteItem destination = destinationsArray[i];
				if(destination.getMode() != xC[i] || destination.getStatus() != yC[i]){
					orderUnchanged = false;
					break;
				}
			}
			return orderUnchanged;
		}
		private void confirmOptimalRoute() {
			DialogHelper.showConfirmDialog(
					adapter.getActivity(),
					R.string.itinerary_optimal_route_dialog_title,
					R.string.itinerary_optimal_route_dialog_msg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button reorders the list; applyRouteOrder reads
							// the pointer values left by the last prepareRouteData call.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								applyRouteOrder();
							}
						}
					});
		}

		@Override
		public void performAction(View paramView) {
			// If the planner returns the same order, a short toast says the route is already
			// optimal; otherwise the user is asked to accept the new order.
			if(isRouteOrderUnchanged()){
				ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(),
						R.string.itinerary_toast_optimal_route, Toast.LENGTH_SHORT);
			}else{
				confirmOptimalRoute();
			}
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			return R.drawable.actionbar_sequence_selector;
		}
	}
}
