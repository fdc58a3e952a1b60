/*
 * Drives a list screen of stored history records: it reads them from the record DAO (excluding
 * type 15, newest first) and binds them into rows that show distance and bearing from the current
 * car position. The inherited editing flag picks one of two modes. Normal mode offers a cloud
 * download action, plus an edit action that launches the list activity again with this context in
 * editing mode. Editing mode puts check-all and delete on the tool bar and uses each record's type
 * as its check mark (-1 checked, 0 not). Cloud results arrive on a handler that updates the backup
 * view, the wait dialog and the list; onCreateView must run before setActionBar and setToolBar,
 * which read the loaded records, and refresh creates the wait dialog that the download and handler
 * paths use.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.javacpp.IntPointer;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.member.cloud.BackupToolBar;
import com.dorritec.polnav.mobile.member.cloud.HistoryBackupBehavior;
import com.dorritec.polnav.mobile.member.cloud.MessageListener;
import com.dorritec.polnav.mobile.util.LogTagStack;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;
import toolbar.ToolBarAction;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.londatiga.android.QuickAction;

public class RecordListItemAdapterContext extends BaseListItemAdapterContext
		implements ActionBarAndMenuCallbacks {
	/**
	 * Returned as the background resource by all four actions, and as the drawable by the two tool
	 * bar actions.
	 */
	private static final int DEFAULT_VALUE = 0;
	private RecordDao recordDao = null;
	private List<PoiMarker> records = null;
	/**
	 * Filled in place by the navigation engine's GetCurrentCarPos in onCreateView and refresh,
	 * then read by every distance and azimuth call.
	 */
	private final IntPointer carPosX = new IntPointer();
	private final IntPointer carPosY = new IntPointer();
	private CheckAllAction checkAllAction = null;
	private DeleteAction deleteAction = null;
	private Button selectAllButton;
	private ToolBar toolBar = null;
	/**
	 * Makes the empty-list toast from loadRecords appear at most once for this context.
	 */
	private boolean emptyToastShown = false;
	/**
	 * Replaced by a new instance when a download completes, so code must read the field each time
	 * rather than keep its own reference.
	 */
	private BackupToolBar cloudView;
	private ActionBar actionBar = null;

	private DialogHelper.LoadingDialog waitDialog = null;
	/**
	 * Created at most once, in refresh; cancelled by clearState or by its own task once a network
	 * connection is seen.
	 */
	private Timer pollTimer;
	private final Handler cloudHandler = new CloudUIHandler(this);

	/**
	 * Holds the context only weakly, so a pending cloud message does not keep the screen alive;
	 * messages that arrive after it is collected are dropped.
	 */
	private static class CloudUIHandler extends Handler {
		private final WeakReference<RecordListItemAdapterContext> contextRef;

		public CloudUIHandler(RecordListItemAdapterContext context) {
			contextRef = new WeakReference<RecordListItemAdapterContext>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			RecordListItemAdapterContext context = contextRef.get();
			if (context == null) {
				return;
			}
			// Every message ends the wait, so the dialog is dismissed and its text set back to the
			// default wait text, undoing the downloading text set by the download action.
			DialogHelper.dismissDialog(context.adapter.getActivity(), context.waitDialog);
			context.waitDialog.setMessage(R.string.tre_wait);
			switch (msg.what) {
			case 1:
				// Treated as minutes: 1440 is one day and 60 is one hour in the branches below.
				double lastBackupTime = msg.getData().getDouble("lastBackupTime");
				String fileModifiedTime;
				if (lastBackupTime >= 1440) {
					// The cast applies before the divisions, so both are integer: 3000 minutes
					// gives 3000/60 = 50, then 50/24 = 2 days.
					int days = (int) lastBackupTime / 60 / 24;
					fileModifiedTime = context.adapter.getActivity().getString(R.string.cloud_modified_days_ago,
							days);
				} else if (lastBackupTime >= 30) {
					// Between 30 and 1439 minutes, 60 or more shows whole hours (150 gives 2); 30
					// to 59 uses the fixed cloud_modified_in_hours text.
					if (lastBackupTime >= 60) {
						int hours = (int) lastBackupTime / 60;
						fileModifiedTime = context.adapter.getActivity().getString(R.string.cloud_modified_hours_ago,
								hours);
					} else {
						fileModifiedTime = ResourceHelper.getInstance().getString(
								R.string.cloud_modified_in_hours);
					}
				} else if (lastBackupTime >= 6) {
					fileModifiedTime = ResourceHelper.getInstance().getString(
							R.string.cloud_modified_in_half_hours);
				} else {
					fileModifiedTime = ResourceHelper.getInstance().getString(
							R.string.cloud_modified_just_yet);
				}
				context.cloudView.setText(fileModifiedTime);
				break;
			case 3:
				// The retry offered by the backup view posts back to this same handler.
				context.cloudView.showDisconnectedRetry(context.adapter.getActivity(), context.cloudHandler);
				break;
			case 2:
				// Download finished: reloads the list with the same query as loadRecords but
				// without recomputing distances, and counts records flagged selected, which are
				// reported as inserted.
				context.records = context.recordDao.queryBuilder().where(RecordDao.Properties.type.notEq(15))
						.orderDesc(RecordDao.Properties.recordTime).list();
				int insertedDataCount = 0;
				for (PoiMarker record : context.records) {
					if (record.isSelected()) insertedDataCount++;
				}
				// With no records the tool bar and actions are left unchanged and no toast is
				// shown.
				if (context.records.size() == 0) {
					return;
				} else {
					context.updateActionBarItems();
					context.toolBar.setVisibility(View.VISIBLE);
					// The backup view is rebuilt and re-added, keeping its last-backup text.
					String oldText = context.cloudView.getText();
					context.toolBar.removeView(context.cloudView);
					context.cloudView = new BackupToolBar(context.adapter.getActivity());
					context.cloudView.setText(oldText);
					context.toolBar.addView(context.cloudView, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					// call update
					context.adapter.notifyDataSetChanged();
					// For example, 3 flagged records give the inserted-data toast with 3; none
					// gives the plain completed toast.
					if (insertedDataCount != 0) {
						String text = context.adapter.getActivity().getString(
								R.string.cloud_download_completed_insert_data, insertedDataCount);
						ToastManager.getInstance().showTextToast(context.adapter.getActivity(), text, 0);
					} else {
						ToastManager.getInstance().showResToastWithDuration(context.adapter.getActivity(),
								R.string.cloud_download_completed, 0);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Stores each record's distance in its longitude field and its azimuth in its latitude field,
	 * both measured from the car position to the point passed as the record's sortOrder and
	 * priority.
	 */
	private void loadRecords() {
		records = recordDao.queryBuilder().where(RecordDao.Properties.type.notEq(15)).orderDesc(
				RecordDao.Properties.recordTime).list();
		// The first empty load shows the toast and returns; later empty loads fall through to a
		// loop that does nothing.
		if (records.size() == 0 && !emptyToastShown) {
			emptyToastShown = true;
			ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.toast_empty, 0);
			return;
		}
		for (PoiMarker r : records) {
			float dist = appContext.getNaviEngine().CalcDistance(carPosX.get(), carPosY.get(),
					r.getSortOrder(), r.getPriority());
			float angl = appContext.getNaviEngine().GetAzimuth(carPosX.get(), carPosY.get(),
					r.getSortOrder(), r.getPriority());
			r.setLongitude(dist);
			r.setLatitude(angl);
		}
	}

	/**
	 * Counts records whose type is -1, the checked mark in editing mode; the delete and select-all
	 * logic compares this with 0 and with the list size.
	 */
	private int countUnselected() {
		int count = 0;
		for (PoiMarker record : records) {
			if (record.getType() == -1) count++;
		}
		return count;
	}

	private void setSelectLabel(int res) {
		selectAllButton.setText(ResourceHelper.getInstance().getString(res));
	}

	/**
	 * After storing the mark, syncs check-all: when every record is checked, its next press
	 * unchecks all and the label reads cancel-select-all; otherwise its next press checks all.
	 */
	private void setItemChecked(PoiMarker record, int type) {
		record.setType(type);
		// update buttons
		if (countUnselected() == records.size()) {
			checkAllAction.setAllSelected(false);
			setSelectLabel(R.string.cancel_select_all);
		} else {
			checkAllAction.setAllSelected(true);
			setSelectLabel(R.string.select_all);
		}
		updateToolBar();
	}

	/**
	 * Rebuilds the normal-mode action bar after the record list changes, so the edit action
	 * appears only while records exist; the guard on the second removal covers a bar left with one
	 * action.
	 */
	private void updateActionBarItems() {
		// update action bar items
		if (actionBar != null && !editing) {
			// drop the two trailing actions, then add the download and edit actions again
			actionBar.removeActionAt(actionBar.getActionCount() - 1);
			if (actionBar.getActionCount() > 0) actionBar.removeActionAt(actionBar.getActionCount() - 1);
			actionBar.addAction(new Download());
			if (records.size() > 0) actionBar.addAction(new EditAction());
		}
	}

	private class Download implements ActionBar.Action {
		private long lastClickTime = 0;

		@Override
		public void performAction(View view) {
			// Presses within one second of the last accepted one are ignored; the elapsed-realtime
			// clock is unaffected by wall-clock changes.
			if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
				return;
			}
			lastClickTime = SystemClock.elapsedRealtime();
			// download
			DialogHelper.showDialog(adapter.getActivity(), waitDialog);
			// Only a token reply with what 1, and backup allowed, starts the download; its outcome
			// reaches cloudHandler, which dismisses the reshown dialog.
			CloudMemberManager.getInstance().requestAwsToken(new MessageListener() {

				@Override
				public void onMessage(Message message) {
					DialogHelper.dismissDialog(adapter.getActivity(), waitDialog);
					if (message.what == 1 && CloudMemberManager.getInstance().canBackup()) {
						CloudMemberManager.getInstance().downloadBackup(cloudHandler);
						waitDialog.setMessage(R.string.cloud_downloading);
						DialogHelper.showDialog(adapter.getActivity(), waitDialog);
					}
				}
			});
		}

		@Override
		public int getBackgroundResId() {
			return DEFAULT_VALUE;
		}

		@Override
		public int getDrawable() {
			return R.drawable.cloud_download_selector;
		}

	}

	private class EditAction implements ActionBar.Action {
		@Override
		public void performAction(View view) {
			Bundle params = new Bundle();
			params.putInt("TopActionBarId", R.string.edit_history);
			params.putString("list_item_adapter_context_name", ListItemAdapterContext.recordContextName);
			params.putBoolean("is_editing", true);
			ActivityLauncher.getInstance().startActivityByClassName(adapter.getActivity(), params,
					0, ActivityLauncher.LIST_ITEM_CLASS_NAME);
		}

		@Override
		public int getBackgroundResId() {
			return DEFAULT_VALUE;
		}

		@Override
		public int getDrawable() {
			return 2131230824;
		}

	}

	@Override
	public void onCreateView() {
		// The car position is read before loadRecords, which needs it for distances, and records
		// are loaded here because setActionBar and setToolBar read their size.
		super.onCreateView();
		Log.d("WTG", "init()");
		cloudView = new BackupToolBar(adapter.getActivity());
		appContext.getNaviEngine().GetCurrentCarPos(carPosX, carPosY);
		recordDao = appContext.getRecordDao();
		loadRecords();
	}

	@Override
	public void setActionBar(ActionBar actionBar) {
		this.actionBar = actionBar;
		// Editing mode gets no action bar actions; normal mode gets download, and edit only if
		// records exist.
		if (!editing) {
			actionBar.addAction(new Download());
			if (records.size() > 0) actionBar.addAction(new EditAction());
		}
	}

	@Override
	public void setActionButton(Button actionButton) {
	}

	@Override
	public void setSearchEditText(WhereToGoCleanEditText searchEditText) {
	}

	@Override
	public void setScrollView(HorizontalScrollView scrollView) {
	}

	@Override
	public void setImageView(ImageView imageView) {
	}

	@Override
	public void setQuickAction(QuickAction quickAction) {
	}

	@Override
	public int getCount2() {
		Log.d("WTG", "getItemCount()");
		return records.size();
	}

	@Override
	public boolean hasMore() {
		// clear cloud highlight and, when editing, every check mark
		for (PoiMarker record : records) {
			record.setSelected(false);
		}
		if (editing) {
			for (int i = 0; i < records.size(); i++) {
				records.get(i).setType(0);
			}
		}
		LogTagStack.popTag();
		LogTagStack.popTag();
		return false;
	}

	@Override
	public void setListLayout(LinearLayout listLayout) {
	}

	@Override
	public void refresh() {
		LoggerManager.getInstance().pushTagAndLog("Record");
		// now update
		appContext.getNaviEngine().GetCurrentCarPos(carPosX, carPosY);
		adapter.notifyDataSetChanged();
		if (waitDialog != null && waitDialog.isShowing())
			DialogHelper.dismissDialog(adapter.getActivity(), waitDialog);
		waitDialog = DialogHelper.createLoadingDialog(adapter.getActivity(), R.string.tre_wait);
		// clear select
		for (PoiMarker r : records) {
			if (r.isSelected()) r.setSelected(false);
		}
		if (!editing) {
			// Removing first means the backup view is never added to the tool bar twice.
			toolBar.removeView(cloudView);
			toolBar.addView(cloudView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			// With no stored records the tool bar is hidden even though the backup view was just
			// added.
			if (recordDao.count() <= 0) toolBar.setVisibility(View.INVISIBLE);
			// connect cloud
			CloudMemberManager.getInstance().setActivity(adapter.getActivity());
			CloudMemberManager.getInstance().startBackup(new HistoryBackupBehavior(), cloudHandler);
			// The poll runs first after 1 second, then every 5 seconds on the timer's thread,
			// until a network is seen; it then starts a backup unless one is syncing and cancels
			// itself. The field stays set after cancel, so later refresh calls schedule no new
			// poll.
			if (pollTimer == null) {
				pollTimer = new Timer();
				pollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (ConnectionUtils.isNetworkConnected(adapter.getActivity())) {
							// start backup
							if (!CloudMemberManager.getInstance().isSyncing()) {
								CloudMemberManager.getInstance().startBackup(new HistoryBackupBehavior(),
										cloudHandler);
							}
							pollTimer.cancel();
						}
					}
				}, 1000, 5000);
			}
		}

	}

	@Override
	public void reload() {
		// Dismisses any wait dialog after the base reload and pops one log tag.
		super.reload();
		if (waitDialog != null) DialogHelper.dismissDialog(adapter.getActivity(), waitDialog);
		LogTagStack.popTag();
	}

	@Override
	public void clearState() {
		super.clearState();
		// Stops the network poll so it cannot start backups after the state is cleared.
		if (pollTimer != null) pollTimer.cancel();
	}

	@Override
	public void setTitleView(TextView titleView) {
	}

	@Override
	public void setBottomBar(LinearLayout bottomBar) {
	}

	@Override
	public String getRecordType() {
		return ActivityLauncher.POLNAV_MAP_CLASS_NAME;
	}

	@Override
	public void setToolBar(ToolBar toolBar) {
		this.toolBar = toolBar;
		if (editing) {
			this.toolBar.setVisibility(View.VISIBLE);
			checkAllAction = new CheckAllAction();
			deleteAction = new DeleteAction();
			this.toolBar.addAction(checkAllAction);
			this.toolBar.addAction(deleteAction);
			selectAllButton = (Button) checkAllAction.getAnchorView();
		} else if (records.size() != 0) {
			// using cloud tool bar
			this.toolBar.setVisibility(View.VISIBLE);
			this.toolBar.addView(cloudView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
		}
		updateToolBar();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("WTG", "onActivityResult()");
		// reload
		loadRecords();
		updateActionBarItems();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void selectItem(int index) {
	}


	private void updateToolBar() {
		// An empty list hides the bar; otherwise delete is enabled only while at least one record
		// is checked.
		if (records.size() == 0) {
			toolBar.setVisibility(View.INVISIBLE);
		} else {
			if (countUnselected() == 0) {
				toolBar.setActionEnabled(deleteAction, false);
			} else if (countUnselected() > 0) {
				toolBar.setActionEnabled(deleteAction, true);
			}
		}
	}

	@Override
	public int handleItemClick(View itemView, View viewClicked, int index, Bundle result) {
		PoiMarker clickedItem = records.get(index);
		LoggerManager.getInstance().logSelect(clickedItem.getAddress(), null);
		if (!editing) {
			clickedItem.setUpdatedAt(new Date());
			recordDao.update(clickedItem);
			result.putLong("primary_key", clickedItem.getId());
			result.putString("map_action_bar_title", ResourceHelper.getInstance().getString(R.string.history));

			// deleteSelected makes the same call after it changes records.
			AwsBackupManager.getInstance().markBackupComplete("History");

			return 1;
		} else {
			// set check
			if (viewClicked == null) {// select whole view
				if (((ListItemView) itemView).toggleHeadChecked()) {
					setItemChecked(clickedItem, -1);
				} else {
					setItemChecked(clickedItem, 0);
				}
			} else {
				if (viewClicked instanceof CheckBox) {
					if (result.getBoolean("checkbox_checked")) {
						setItemChecked(clickedItem, -1);
					} else {
						setItemChecked(clickedItem, 0);
					}
				}
			}
			updateToolBar();
		}
		return 0;
	}

	@Override
	public void setFooter(LinearLayout footer) {
	}

	@Override
	public void bindItemView(View view, int position) {
		Log.d("WTG", "setItemView()");
		ListItemView itemView = (ListItemView) view;
		PoiMarker record = records.get(position);
		itemView.setBackground(R.drawable.list_item_background_selector);
		// Records flagged selected get the cloud background; in editing mode the head check box
		// mirrors type -1.
		if (record.isSelected()) {
			itemView.setBackground(R.drawable.list_item_cloud_background_selector);
		}
		if (editing) {
			itemView.setHeadCheckedBoxState(record.getType() == -1 ? true : false);
		}
		// text logo
		if (record.getIndex().intValue() == 0) { // poi
			itemView.setTextLogoImage(appContext.getPoiIcon(record.getRating().intValue(), record.getWeight()
					.intValue()));
		} else if (record.getIndex().intValue() == 10 || record.getIndex().intValue() == 11
				|| record.getIndex().intValue() == 12) {
			itemView.setTripAdvTextLogoImage(record.getIconResId());
		} else {
			itemView.setTextLogoImage(record.getIconResId());
		}
		// text label and detail
		String address = record.getAddress();
		if (record.getIndex().intValue() == 9) { // home
			address = ResourceHelper.getInstance().getString(R.string.my_home);
		} else if (record.getIndex().intValue() == 13) { // office
			address = ResourceHelper.getInstance().getString(R.string.my_office);
		} else if (record.getIndex().intValue() == 5) { // coordinates
			String coord = String.format(Locale.US, "%d , %d", record.getSortOrder(), record
					.getPriority());
			if (record.getAddress().contentEquals(coord)) {
				address = appContext.formatCoordinatePair(record.getSortOrder(), record.getPriority());
			}
		}
		itemView.setTextLabelString(address);
		itemView.setDetailTextLabelString(record.getDisplayLabel());
		// acc image and label
		float dist = appContext.getNaviEngine().CalcDistance(carPosX.get(), carPosY.get(),
				record.getSortOrder(), record.getPriority());
		itemView.setAccessoryDetailTextLabelString(appContext.formatDistance(dist));
		PolnavAndroidApplication application = appContext;
		// The image name embeds the azimuth adjusted by the car orientation, giving list_vehicle_
		// followed by that value and _selector.
		itemView.setAccessoryDetailTextLabelImageName("list_vehicle_"
				+ application.getAzimuthWithOffset(
						application.getConfigManager().GetCarOrientation(),
						carPosX.get(),
						carPosY.get(),
						record.getSortOrder(),
						record.getPriority()) + "_selector");
		// Truncating at the start keeps the end of a long label visible.
		itemView.setEllipsize(TextUtils.TruncateAt.START);
	}

	private class DeleteAction extends ToolBarAction {
		/**
		 * Deletes each checked record from the database and the list; i steps back after a removal
		 * so the record shifted into that slot is checked too (with 4 records and 1 and 2 checked,
		 * removing index 1 brings the old 2 there, which is removed next). An emptied list
		 * finishes the activity with RESULT_OK.
		 */
		private void deleteSelected() {
			AwsBackupManager.getInstance().markBackupComplete("History");
			for (int i = 0; i < records.size(); i++) {
				PoiMarker r = records.get(i);
				if (r.getType() == -1) {
					recordDao.delete(r);
					records.remove(r);
					i--;
				}
			}
			if (records.size() < 1) {
				Activity myActivity = adapter.getActivity();
				myActivity.setResult(Activity.RESULT_OK);
				myActivity.finish();
			} else {
				adapter.notifyDataSetChanged();
			}
		}

		private void confirmDelete() {
			DialogHelper.showConfirmDialog(adapter.getActivity(), R.string.delete,
					R.string.delete_all_selected_item, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == Dialog.BUTTON_POSITIVE) {
								deleteSelected();
								updateToolBar();
							}
						}
					});
		}

		@Override
		public int getBackgroundResId() {
			return DEFAULT_VALUE;
		}

		@Override
		public int getDrawable() {
			return DEFAULT_VALUE;
		}

		@Override
		public void performAction(View view) {
			// Deleting every record needs confirmation first; a partial deletion runs at once.
			if (countUnselected() == records.size()) {
				confirmDelete();
			} else {
				deleteSelected();
				updateToolBar();
			}
		}

		@Override
		public String getText() {
			return ResourceHelper.getInstance().getString(R.string.delete);
		}
	}

	private class CheckAllAction extends ToolBarAction {
		/**
		 * True means the next press checks every record; setItemChecked flips it as individual
		 * marks change.
		 */
		private boolean allSelected = true;

		private void applySelection(int type) {
			for (PoiMarker record : records) {
				record.setType(type);
			}
			adapter.notifyDataSetInvalidated();
		}

		@Override
		public int getBackgroundResId() {
			return DEFAULT_VALUE;
		}

		@Override
		public int getDrawable() {
			return DEFAULT_VALUE;
		}

		@Override
		public void performAction(View view) {
			if (allSelected) {
				allSelected = false;
				setSelectLabel(R.string.cancel_select_all);
				applySelection(-1);
			} else {
				allSelected = true;
				setSelectLabel(R.string.select_all);
				applySelection(0);
			}
		}

		@Override
		public String getText() {
			return ResourceHelper.getInstance().getString(R.string.select_all);
		}

		public void setAllSelected(boolean allSelected) {
			this.allSelected = allSelected;
		}
	}
}
