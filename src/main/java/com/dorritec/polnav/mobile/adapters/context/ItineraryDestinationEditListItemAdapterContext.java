/*
 * Backs an editable list of itinerary stops: it copies stops from ItineraryManager into a local
 * list, lets the user select, delete, reorder and auto-sequence them, then writes the list back
 * and may replan the route. onCreateView must run first, because it loads the stops, starts a
 * background HandlerThread for route planning and registers a progress dialog with DialogManager.
 * Selection lives on each RouteItem as selectState, where -1 means selected and 0 means not, and
 * countSelected reads it to enable toolbar actions. Edits are detected by comparing titles with
 * the manager's destinations. Leaving with edits goes through a confirm dialog, and pendingExit
 * then chooses between opening the home page and finishing the activity.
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

import com.googlecode.javacpp.IntPointer;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.MapMarker;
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

public class ItineraryDestinationEditListItemAdapterContext extends BaseListItemAdapterContext implements ActionBarAndMenuCallbacks {
	/**
	 * Working copy shown by the list. Its positions match the positions passed to bindItemView,
	 * handleItemClick, onItemRangeChanged and onItemRemoved. It holds the manager's RouteItem
	 * objects themselves, so selectState written here lands on those objects.
	 */
	protected final List<RouteItem> itineraries = new ArrayList<RouteItem>();
	private FinishAction finishAction = null;
	protected DeleteAction deleteAction = null;
	private CheckAllAction checkAllAction = null;
	private Button selectAllButton;
	private RouteAutoPlanAction routeAutoPlanAction = null;
	protected ToolBar toolBar = null;
	private ActionBar actionBar = null;
	protected ItineraryManager itineraryManager = null;
	/**
	 * True when editing the working itinerary's hidden items, false when editing the manager's
	 * destinations. Set from the "itinerary_current_page" argument, which defaults to false.
	 */
	private boolean currentPageMode = false;
	private final DialogManager dialogManager = DialogManager.getInstance();
	private Dialog routingDialog = null;
	/**
	 * Set by canNavigateBack so that the confirm dialog and the route flow end by opening the home
	 * page instead of only finishing the activity.
	 */
	private boolean pendingExit = false;
	/**
	 * Bound to handlerThread's looper and handed to MultiRouteManager.startRoute in planRoute.
	 */
	protected Handler workHandler;
	private HandlerThread handlerThread;
	private Handler dialogHandler;
	
	@Override
	public void setToolBar(ToolBar toolBar) {
		// The actions, the toolBar field and selectAllButton are only assigned in editing mode.
		// selectAllButton is the check-all action's anchor view, which setSelectionForList
		// relabels.
		toolBar.setVisibility(View.VISIBLE);
		if (editing) {
			this.checkAllAction = new CheckAllAction();
			this.deleteAction = new DeleteAction();
			this.finishAction = new FinishAction();
			toolBar.addAction(this.checkAllAction);
			toolBar.addAction(this.deleteAction);
			toolBar.addAction(this.finishAction);
			this.selectAllButton = (Button) this.checkAllAction.getAnchorView();
			this.toolBar = toolBar;
			// reloadItems resets every item to 0, so Delete normally starts disabled.
			if (this.countSelected() == 0) {
				this.toolBar.setActionEnabled(this.deleteAction, false);
			}	
		}
	}
	
	@Override
	public void onActivityResult(int request, int response, Intent data) {
		// A successful result for request 1006 leaves the page through navigateBack, which follows
		// the same pendingExit choice as the dialog.
		if (request == 1006 &&
			response == Activity.RESULT_OK) {
			this.navigateBack();
		}
	}
	
	@Override
	public void setBottomBar(LinearLayout layout) {
		
	}
	
	/**
	 * On confirm, applies the edited list in the same way FinishAction does. On cancel, leaves
	 * without writing anything back. Either way the page then exits through pendingExit's choice,
	 * except when a replan is started.
	 */
	private void showModifyConfirmDialog() {
		DialogHelper.showTwoButtonDialog(adapter.getActivity(), 
				R.string.dialog_itinerary_modify_title, 
				R.string.dialog_itinerary_modify_not_apply,
				R.string.confirm, 
				R.string.cancel, 
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// In current-page mode with an existing route, the list replaces the
						// destinations and syncs the planner. The route index is then reset to 0
						// before replanning. planRoute checks HasRoute again itself.
						if (currentPageMode) {
							itineraryManager.replaceItineraryDestinations(itineraries);
							if (appContext.getRoutePlanner().HasRoute()) {
								itineraryManager.syncRoutePlanner(itineraries);
								appContext.getCommonConfigures().setRouteIndex(0);
								itineraryManager.applyRoutePlanSettings();
								planRoute();
							} else {
								itineraryManager.syncRoutePlanner(itineraries);
								if (pendingExit) {
									openMainPage();
								} else {
									finishActivity();
								}
							}
						} else {
							// Outside current-page mode the edited list becomes both the current
							// and the pending destinations.
							itineraryManager.setCurrentDestinations(itineraries);
							itineraryManager.setPendingDestinations(itineraries);
							if (pendingExit) {
								openMainPage();
							} else{
								finishActivity();
							}
						}
						break;
					
					// Cancel discards the edits, because itineraries is never written back.
					case DialogInterface.BUTTON_NEGATIVE:
						if (pendingExit) {
							openMainPage();
						} else{
							finishActivity();
						}
						break;
				}
			}
		});
	}
	
	/**
	 * In current-page mode only items whose getVisible() is false are taken from the working
	 * itinerary. Otherwise every destination is taken. Every item's selection is then cleared, so
	 * no row starts checked.
	 */
	private void reloadItems(boolean currentPageMode) {
		itineraries.clear();
		if (currentPageMode) {
			for (RouteItem item: itineraryManager.getWorkingItinerary().getItems()) {
				if (item.getVisible() == false) {
					itineraries.add(item);
				}
			}
		} else 	{
			itineraries.addAll(itineraryManager.getDestinations());
		}
		for (RouteItem item: itineraries) {
			item.setSelectState(0);
		}
	}
	
	/**
	 * The dialog and the handler are created once, but the registration is repeated on every call.
	 * The dialog is stored under key 1, the same key that planRoute's failure path uses to dismiss
	 * it.
	 */
	private void prepareRoutingDialog() {
		if (routingDialog == null) {
			routingDialog = DialogHelper.createProgressDialog(adapter.getActivity(), 
					R.string.routing);
		}
		if (dialogHandler == null) {
			dialogHandler = new DialogHandler(adapter.getActivity());
		}
		dialogManager.setHandler(dialogHandler);
		dialogManager.setAlertDialog(1, routingDialog);
		appContext.set_dialog_manager(null, dialogManager);
	}
	
	@Override
	public void onCreateView() {
		// filterDestinations has to run before reloadItems, which reads the filtered destinations.
		// The HandlerThread must be started before getLooper, or there would be no looper for
		// workHandler.
		super.onCreateView();
		this.itineraryManager = ItineraryManager.getInstance();
		this.currentPageMode = this.getArguments().getBoolean("itinerary_current_page", false);
		itineraryManager.filterDestinations(this.currentPageMode);
		reloadItems(this.currentPageMode);
		handlerThread = new HandlerThread("Handler msg");
		handlerThread.start();
		workHandler = new Handler(handlerThread.getLooper());
		prepareRoutingDialog();
	}

	@Override
	public void setActionBar(final ActionBar actionBar) {
		// The sequence action is only created when there are at least two stops at setup. Later
		// deletes only toggle its visibility.
		if (itineraries.size() >= 2) {
			this.routeAutoPlanAction = new RouteAutoPlanAction();
			actionBar.addAction(this.routeAutoPlanAction);	
		}
		this.actionBar = actionBar;
		updateActionBarVisibility();
	}
	
	private boolean hasAllItemsSelected() {
		// Also true for an empty list, since 0 == 0. CheckAllAction then offers "cancel select
		// all" and would clear the selection instead of setting it.
		return countSelected() == itineraries.size();
	}
	
	private void updateActionBarVisibility() {
		if (this.actionBar != null) {
			// The action is hidden rather than removed once fewer than two stops remain.
			if (itineraries.size() < 2) {
				this.actionBar.setActionVisibility(this.routeAutoPlanAction, View.INVISIBLE);
			} else {
				this.actionBar.setActionVisibility(this.routeAutoPlanAction, View.VISIBLE);
			}	
		}
	}
	
	@Override
	public void selectItem(int position) {
	}

	@Override
	public void bindItemView(View view, int position) {
		ListItemView itemView = (ListItemView) view;
		RouteItem item = itineraries.get(position);
		boolean selected = item.getSelectState() == -1;
		if (selected) {
			itemView.setHeadCheckedBoxState(true);
		} else {
			itemView.setHeadCheckedBoxState(false);
		}
		itemView.setTextLabelImageName(null);
		String title = item.getTitle();
		// An index of 9 shows the localized "my home" label and 13 shows "my office" in place of
		// the stored title.
		if (item.getIndex().intValue() == 9) {
			title = ResourceHelper.getInstance().getString(R.string.my_home);
		} else if (item.getIndex().intValue() == 13) {
			title = ResourceHelper.getInstance().getString(R.string.my_office);
		}
		itemView.setTextLabelString(title);
		itemView.setDetailTextLabelString(item.getSubtitle());
		itemView.setAccessoryImage(R.drawable.common_list_drag_handler);
	}

	@Override
	public void setFooter(LinearLayout layout) {
		
	}

	@Override
	public void setListLayout(LinearLayout layout) {
		
	}

	@Override
	public void setSearchEditText(WhereToGoCleanEditText editText) {
		
	}

	private void setItemSelected(RouteItem item, boolean selected) {
		List<RouteItem> items = new ArrayList<RouteItem>();
		items.add(item);
		setSelectionForList(items, selected);
	}

	private void setSelectionForList(List<RouteItem> items, boolean selected) {
		int state;
		// -1 marks a selected item, 0 an unselected one
		state = selected ? -1 : 0;
		for (RouteItem item: items) {
			item.setSelectState(state);
		}
		
		if (hasAllItemsSelected()) {
			this.selectAllButton.setText(ResourceHelper.getInstance().getString(R.string.cancel_select_all));
		} else {
			this.selectAllButton.setText(ResourceHelper.getInstance().getString(R.string.select_all));
		}
	}
	
	protected int countSelected() {
		int count = 0;
		for (RouteItem item: itineraries) {
			if (item.getSelectState() == -1) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Both exits of this class pass through here or finishActivity. Subclasses may override either
	 * one.
	 */
	protected void openMainPage() {
		ActivityLauncher.getInstance().startHomeActivity(adapter.getActivity());
	}
	
	protected final void navigateBack() {
		if (pendingExit) {
			openMainPage();
		} else {
			finishActivity();
		}
	}

	@Override
	public void onItemRangeChanged(int from, int to) {
		int size = itineraries.size();
		if (from != size && to != size) {
			RouteItem item = itineraries.get(from);
			itineraries.remove(from);
			itineraries.add(to, item);
		}
	}

	@Override
	public void onItemRemoved(int position) {
		// Positions outside the list are ignored.
		if (position >= 0 && position < itineraries.size()) {
			itineraries.remove(position);
		}
	}

	/**
	 * Compares titles pair by pair, in order, against the manager's destinations, and any size
	 * difference counts as a change. Swapping A and B mismatches at index 0, so it reports a
	 * change. Edits to other fields of a stop with an unchanged title are not seen.
	 */
	protected final boolean isItineraryChanged() {
		List<RouteItem> originalDestinations = itineraryManager.getDestinations();
		if (originalDestinations.size() == itineraries.size()) {
			int count = originalDestinations.size();
			for (int i = 0; i < count; i++) {
				if (!originalDestinations.get(i).getTitle().equals(itineraries.get(i).getTitle())) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	@Override
	public int handleItemClick(View container, View view, final int position, Bundle payload) {
		RouteItem item = itineraries.get(position);
		if (view == null) {
			ListItemView listItemView = (ListItemView) container;
			boolean finalSelection = listItemView.toggleHeadChecked();
			setItemSelected(item, finalSelection);
		} else {
			if (view instanceof CheckBox) {
				boolean selected = payload.getBoolean("checkbox_checked");
				setItemSelected(item, selected);
			}
		}
		updateToolBarButtons();
		return 0;
	}

	@Override
	public void clearState() {
		// Stops the background looper that workHandler posts to.
		if (this.handlerThread != null) {
			handlerThread.quit();
		}
		super.clearState();
	}

	@Override
	public int getCount2() {
		return itineraries.size();
	}

	@Override
	public boolean hasMore() {
		if (this.isItineraryChanged()) {
			showModifyConfirmDialog();
			return true;
		}
		return false;
	}

	protected void finishActivity() {
		adapter.getActivity().finish();
	}
	
	@Override
	public boolean canNavigateBack() {
		// pendingExit is set before the dialog opens, so every dialog branch that exits opens the
		// home page.
		if (this.isItineraryChanged()) {
			this.pendingExit = true;
			this.showModifyConfirmDialog();
			return true;
		}
		return false;
	}
	
	@Override
	public void setScrollView(HorizontalScrollView scrollView) {
		
	}

	@Override
	public void setImageView(ImageView imageView) {
		
	}
	
	private final class FinishAction extends ToolBarAction {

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
			return ResourceHelper.getInstance().getString(R.string.apply);
		}
		
		/**
		 * Compares only neighbours, by flag and level, which hold a stop's coordinates. Only
		 * back-to-back repeats are dropped: for A(1,2), B(1,2), C(3,4), D(1,2), B is removed and D
		 * is kept.
		 */
		private void removeDuplicateStops() {
			List<RouteItem> duplicatedStops = new ArrayList<RouteItem>();
			
			int stlen = itineraries.size();
			for (int i=0 ; i <(stlen-1) ; i++) {
				RouteItem s = itineraries.get(i);
				RouteItem s1 = itineraries.get(i+1);
				int s_x=s.getFlag();
				int s_y=s.getLevel();
				int s1_x=s1.getFlag();
				int s1_y=s1.getLevel();
				if(s_x==s1_x && s_y==s1_y) {
					duplicatedStops.add(s1);
				}
				
			}
			itineraries.removeAll(duplicatedStops);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void performAction(View v) {
			// The duplicate pass needs at least two stops.
			if (itineraries.size() > 1) {
				removeDuplicateStops();
			}
			if (currentPageMode) {
				// In current-page mode with a route, changed stops are written back and synced.
				// Planning then restarts from route index 0 when stops remain, and an empty list
				// just finishes. Without a route, changes are synced without replanning. In the
				// other mode, changes go to the current and pending destinations.
				if (appContext.getRoutePlanner().HasRoute()) {
					if (isItineraryChanged()) {	
						itineraryManager.replaceItineraryDestinations(itineraries);
						itineraryManager.syncRoutePlanner(itineraries);
						if (itineraries.size() > 0) {
							appContext.getCommonConfigures().setRouteIndex(0);
							itineraryManager.applyRoutePlanSettings();
							planRoute();
						} else {
							finishActivity();
						}
					} else {
						finishActivity();
					}
				} else {
					if (isItineraryChanged()) {
						itineraryManager.replaceItineraryDestinations(itineraries);
						itineraryManager.syncRoutePlanner(itineraries);
					}	
					finishActivity();
				}
			} else {
				if (isItineraryChanged()) {
					itineraryManager.setCurrentDestinations(itineraries);
					itineraryManager.setPendingDestinations(itineraries);
				}
				adapter.getActivity().finish();
			}
		}
		
	}

	protected void deleteSelected() {
		// Selected items are collected first and removed after the loop, so the indices stay valid
		// while scanning. An empty result shows a toast, but the page stays open.
		List<MapMarker> itemsToDelete = new ArrayList<MapMarker>();
		for (int i = 0, len = itineraries.size(); i < len; i++) {
			final MapMarker mapMarker = itineraries.get(i);
			if (mapMarker.getSelectState() == -1) {
				itemsToDelete.add(mapMarker);
			}
		}
		itineraries.removeAll(itemsToDelete);
		if (itineraries.size() == 0) {
			ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), 
					R.string.itinerary_empty, Toast.LENGTH_SHORT);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void setTitleView(TextView titleView) {
		
	}
		
	protected void planRoute() {
		// A route is only started when the planner has none, and the flow runs on workHandler.
		if ( !appContext.getRoutePlanner().HasRoute() ) {
			MultiRouteManager.getInstance().startRoute(new MultiRouteManager.RouteFlowCallback() {
				@Override
				public void onStart() {
				}
				@Override
				public void onCancel() {
				}
				@Override
				public void onFinish2() {
				}
				@Override
				public void onResult(boolean success, int error) {
					// On success the flagged itinerary is cleared. On failure navigation is reset
					// and the progress dialog registered under key 1 is dismissed.
					if(success){
						itineraryManager.clearFlaggedItinerary();
					} else {
						AppLogger.debug2(className, " route fail ");
						itineraryManager.resetNavigationWithAndroidAuto();
						
						DialogHelper.dismissDialog(adapter.getActivity(),DialogManager.getInstance().getAlertDialog(1));
					}
				}
				@Override
				public void onComplete(boolean success) {
					// The route is marked finished whatever the outcome. On success, the page
					// moves to the UI thread before it either shows alternative routes or
					// navigates back. On failure it only leaves when no stops remain.
					appContext.getCommonConfigures().setRouteFinished(true);
					if (success) {
						final Activity activity = adapter.getActivity();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (MultiRouteManager.getInstance().showMultiRouteIfNeeded(activity) == false) {
									navigateBack();
								}
							}
						});
					} else {
						if (itineraries.size() == 0) {
							if (pendingExit) {
								openMainPage();
							} else {
								finishActivity();
							}
						}
						
					}
				}
				@Override
				public void onError(int error) {
					
				}
			}, adapter.getActivity(),workHandler);
		}
	}
		
	protected final class DeleteAction extends ToolBarAction {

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
		
		private void deleteAllConfirm() {
			DialogHelper.showConfirmDialog(adapter.getActivity(), 
					R.string.delete, R.string.delete_all_selected_item, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								deleteSelected();
								updateToolBarButtons();
								updateActionBarVisibility();
							}
						}		
			});
		}

		@Override
		public void performAction(View v) {
			// Deleting every stop asks for confirmation first, while a partial delete happens at
			// once. Both paths refresh the toolbar and the action bar visibility afterwards.
			if (hasAllItemsSelected()) {
				deleteAllConfirm();
			} else {
				deleteSelected();
				updateToolBarButtons();
				updateActionBarVisibility();
			}
		}
		
	}
	
	
	
	private class CheckAllAction extends ToolBarAction {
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
			if (hasAllItemsSelected()) {
				return ResourceHelper.getInstance().getString(R.string.cancel_select_all);
			} else {
				return ResourceHelper.getInstance().getString(R.string.select_all);
			}
		}

		@Override
		public void performAction(View v) {
			// Selects every item unless all are already selected, in which case all are cleared.
			// notifyDataSetChanged makes bindItemView redraw the checkboxes from selectState.
			boolean all = !hasAllItemsSelected();
			setSelectionForList(itineraries, all);
			updateToolBarButtons();
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void setActionButton(Button actionButton) {
		
	}	

	@Override
	public void setQuickAction(QuickAction quickAction) {
	}
	
	protected void updateToolBarButtons() {
		// An empty list disables both actions. Otherwise Delete needs at least one selected item,
		// and Check All stays enabled.
		if (itineraries.size() == 0) {
			toolBar.setActionEnabled(deleteAction, false);
			toolBar.setActionEnabled(checkAllAction, false);
		} else {
			if (countSelected() <= 0) {
				toolBar.setActionEnabled(deleteAction, false);
			} else {
				toolBar.setActionEnabled(deleteAction, true);
			}
			toolBar.setActionEnabled(checkAllAction, true);
		}
	}
	
	/**
	 * Holds the activity weakly and drops messages once it has been collected. Handles message
	 * what 1, whose obj is a ProgressDialog2 and whose arg1 is the progress.
	 */
	private static class DialogHandler extends Handler {
		
		private final WeakReference<Activity> activityRef;
	
		public DialogHandler(final Activity activity) {
			
			this.activityRef = new WeakReference<Activity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Activity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				case 1:
				{
					DialogHelper.ProgressDialog2 dialog = (DialogHelper.ProgressDialog2) msg.obj;
					dialog.setProgress(msg.arg1);
					// Progress 0 shows the dialog, and a value above the maximum dismisses it.
					// Anything in between only updates the bar: with a maximum of 100, 100 keeps
					// the dialog open and 101 closes it.
					switch (msg.arg1) {
						
						case 0:
							
							DialogHelper.showDialog(activity,dialog);
							break;
							
						default:
							if (msg.arg1 > dialog.getMaxProgress()) {
								DialogHelper.dismissDialog(activity, dialog);
							}
							
							break;
					}
					
					break;
				}
			}
		}
	}
	
	private class RouteAutoPlanAction implements ActionBar.Action {
		private static final boolean enabled = true;
		/**
		 * Native buffers filled by computeOptimalRoute and read back afterwards. applyOptimalRoute
		 * relies on the contents left by the last isOptimalRoute call.
		 */
		private IntPointer xCoords;
		private IntPointer yCoords;
		private final List<RouteItem> destinations = new ArrayList<RouteItem>();
		
		private void addCurrentPosition() {
			// The car position becomes a placeholder item at index 0, with latitude in flag and
			// longitude in level, so the planner gets the start point first.
			final IntPointer lat = new IntPointer();
			final IntPointer lon = new IntPointer();
			appContext.getNaviEngine().GetCurrentCarPos(lat, lon);
			RouteItem item = new RouteItem();
			item.setFlag(lat.get());
			item.setLevel(lon.get());
			destinations.add(0, item);
		}
		
		private void showOptimizeDialog() {
			DialogHelper.showConfirmDialog(adapter.getActivity(), R.string.itinerary_optimal_route_dialog_title, 
					R.string.itinerary_optimal_route_dialog_msg, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						applyOptimalRoute();
						break;
					}
				}
			});
		}
		
		private void computeOptimalRoute() {
			destinations.clear();
			destinations.addAll(itineraries);
			addCurrentPosition();
			// count is the number of stops plus one for the car position. RouteAutoPlan gets the
			// same buffers, and the callers read them back as the planned order.
			final int count = destinations.size();
			xCoords = new IntPointer(count);
			yCoords = new IntPointer(count);
			final int[] xCoordValues = new int[count];
			final int[] yCoordValues = new int[count];
			int i = 0;
			for (RouteItem item: destinations) {
				if (i < count) {
					xCoordValues[i] = item.getFlag();
					yCoordValues[i] = item.getLevel();
					i++;
				}
			}
			xCoords.put(xCoordValues);
			yCoords.put(yCoordValues);
			appContext.getRoutePlanner().RouteAutoPlan(count, xCoords, yCoords);
		}
		
		private boolean isOptimalRoute() {
			computeOptimalRoute();
			// Returns true only if the planned order matches the input order exactly, including
			// the car position at index 0.
			final int count = destinations.size();
			final int[] xCoordValues = new int[count];
			final int[] yCoordValues = new int[count];
			xCoords.get(xCoordValues);
			yCoords.get(yCoordValues);
			final RouteItem[] destinationArray = new RouteItem[count];
			destinations.toArray(destinationArray);
			for (int i = 0; i < count; i++) {
				final RouteItem item = destinationArray[i];
				if (item.getFlag().intValue() != xCoordValues[i] || 
						item.getLevel().intValue() != yCoordValues[i]) {
					return false;
				}
			}
			return true;
		}
		
		private void applyOptimalRoute() {
			// Slot 0 is skipped, and each planned coordinate is mapped to the first stop with the
			// same flag and level. Coordinates with no match are dropped. If two stops share
			// coordinates, both slots take the first of them.
			final int count = destinations.size();
			final int[] xCoordValues = new int[count];
			final int[] yCoordValues = new int[count];
			xCoords.get(xCoordValues);
			yCoords.get(yCoordValues);
			//Skip the first item from the list, it is the current position
			final List<RouteItem> orderedItems = new ArrayList<RouteItem>();
			for (int i = 1; i < count; i++) {
				for (RouteItem item: itineraries) {
					if (xCoordValues[i] == item.getFlag().intValue() && 
							yCoordValues[i] == item.getLevel().intValue()) {
						orderedItems.add(item);
						break;
					}
				}
			}
			itineraries.clear();
			itineraries.addAll(orderedItems);
			adapter.notifyDataSetChanged();
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			return R.drawable.actionbar_sequence_selector;
		}

		@Override
		public void performAction(View v) {
			// An already optimal order only shows a toast. Otherwise the user must confirm before
			// the stops are reordered.
			if (isOptimalRoute()) {
				ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), 
						R.string.itinerary_toast_optimal_route, Toast.LENGTH_SHORT);
			} else {
				showOptimizeDialog();
			}	
		}
		
	}
	
}
