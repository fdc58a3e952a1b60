/*
 * Lists the saved itineraries that are not the current one, sorted by name, and switches between a
 * browse mode and an editing mode according to the inherited editing flag. In browse mode, tapping
 * a row loads that itinerary through the itinerary manager and opens the itinerary screen. A long
 * press shows the matching transferred JSON file, and the action bar offers add and remove
 * actions; remove reopens this same list in editing mode. In editing mode each Itinerary's
 * position field doubles as its check state (-1 checked, 0 unchecked), the toolbar's check-all and
 * delete actions read and write that state, and updateToolBarState enables delete only while
 * something is checked. onCreateView must run before the other methods, because it loads the list
 * they all index into.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.InputDialog;
import com.dorritec.polnav.mobile.dao.Itinerary;
import com.dorritec.polnav.mobile.dao.ItineraryDao;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import toolbar.ToolBarAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItineraryListItemAdapterContext extends BaseListItemAdapterContext implements ActionBarAndMenuCallbacks {

	private ItineraryDao itineraryDao = null;
	private List<Itinerary> itineraries = null;
	private CheckAllAction checkAllAction = null;
	private DeleteAction deleteAction = null;
	private RemoveAction removeAction = null;
	private Button actionButton;
	private ToolBar toolBar = null;
	private ActionBar actionBar = null;
	private ItineraryManager itineraryManager = null;
	/**
	 * Stays 0 until the first refresh finishes, then becomes 1; in mode 1, setActionBar only adds
	 * the remove action, and only to a bar that holds exactly one action.
	 */
	private int actionBarMode = 0;
	/**
	 * True means the next check-all press checks every row. It is shared by CheckAllAction (which
	 * writes it through setSelectAllMode) and setItemSelected, so the button's label and its next
	 * effect stay in step.
	 */
	private boolean selectAllMode = true;

	@Override
	public void onCreateView() {
		super.onCreateView();
		itineraryManager = ItineraryManager.getInstance();
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        itineraryDao = databaseManager.getItineraryDao();
		// Re-run by refresh, so the list reflects rows added or deleted in the database since the
		// last load.
		itineraries = itineraryDao.queryBuilder()
				.where(ItineraryDao.Properties.isCurrentItinerary.eq(Boolean.FALSE))
				.orderAsc(ItineraryDao.Properties.name).list();
	}

	@Override
	public void setActionButton(Button actionButton1) {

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
	public void setActionBar(ActionBar actionBar1) {

		// The remove action is added only outside editing and only when at least one itinerary
		// exists. On an empty bar the add action is placed first, so the bar ends with either one
		// action (add) or two (add, remove).
		if ((1 == actionBarMode) && (actionBar1.getActionCount() == 1)) {
			if (!editing) {
				if(getCount2() > 0) {
					removeAction = new RemoveAction();
					actionBar1.addAction(removeAction);
				}
			}
		} else if (actionBar1.getActionCount() == 0) {
			if (!editing)
				actionBar1.addAction(new AddAction());
			if(!editing) {
				if(getCount2() > 0) {
					removeAction = new RemoveAction();
					actionBar1.addAction(removeAction);
				}
			}
		}
		// Kept so refresh can call this method again on the same bar.
		actionBar = actionBar1;
	}

	@Override
	public void setQuickAction(net.londatiga.android.QuickAction mQuickAction) {

	}

	@Override
	public int getCount2() {
		return itineraries.size();
	}

	@Override
	public boolean hasMore() {
		// In editing, every item's check state is reset to 0 and the rows are redrawn. Outside
		// editing, a list that was opened with is_from_delete (set by removeSelectedItineraries
		// when the last item was deleted) jumps to the route-function screen with
		// FLAG_ACTIVITY_CLEAR_TOP. Both paths return false.
		if (editing) {
			// 取消編輯是清除全部狀態
			for (int i = 0; i < itineraries.size(); i++) {
				Itinerary itinerary = itineraries.get(i);
				itinerary.setPosition(0);
			}
			adapter.notifyDataSetChanged();
		} else {
			Bundle bundle = getArguments();
			// Requires getArguments() to be non-null here; a missing key defaults to false.
			boolean isFromDelete = bundle.getBoolean("is_from_delete", false);
			if (isFromDelete) {
				ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
				Bundle extras = new Bundle();
				extras.putInt("TopActionBarId", R.string.map_route_functions);
				activityLauncher.startActivityWithBundleAndFlags(adapter.getActivity(),
						extras, ActivityLauncher.ROUTE_FUNCTION_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
		}
		return false;
	}

	@Override
	public void setListLayout(LinearLayout listLayout) {

	}

	private void setTitleText(int textId) {
		// actionButton is the check-all anchor captured in setToolBar, so this works only after
		// the toolbar was set in editing mode.
		actionButton.setText(ResourceHelper.getInstance().getString(textId));
	}

	@Override
	public void refresh() {
		// Reloads from the database before notifying, so the adapter sees the new list and count.
		onCreateView();
		adapter.notifyDataSetChanged();
		if (itineraries.size() == 0)
			ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.itinerary_empty, Toast.LENGTH_SHORT);
		// setActionBar is re-run only when the mode was already 1 before this call; the first
		// refresh just flips the mode to 1 for later calls.
		if (actionBar != null) {
			if (actionBarMode == 1)
				setActionBar(actionBar);
		}
		actionBarMode = 1;
	}

    @Override
	public void setTitleView(TextView textView) {

	}

	@Override
	public void setBottomBar(LinearLayout bottomBar) {

	}

	@Override
	public void setToolBar(ToolBar toolBar1) {
		// The toolbar is shown and filled only in editing. The check-all action's anchor view is
		// kept as actionButton so its label can follow the selection.
		if (editing) {
			toolBar1.setVisibility(View.VISIBLE);
			checkAllAction = new CheckAllAction();
			deleteAction = new DeleteAction();
			toolBar1.addAction(checkAllAction);
			toolBar1.addAction(deleteAction);
			actionButton = (Button) checkAllAction.getAnchorView();
			toolBar = toolBar1;
			updateToolBarState();
		}
	}

	private void setItemSelected(Itinerary itinerary, int selectStatus) {
		itinerary.setPosition(selectStatus);
		// Example: with 3 itineraries and two already checked, checking the third gives
		// countSelected() == 3 == size. The label then reads cancel-select-all and selectAllMode
		// becomes false, so the next check-all press clears all three.
		if (countSelected() == itineraries.size()) {
			checkAllAction.setSelectAllMode(false);
			setTitleText(R.string.cancel_select_all);
		} else {
			checkAllAction.setSelectAllMode(true);
			setTitleText(R.string.select_all);
		}
		updateToolBarState();
	}

	@Override
	public void selectItem(int position) {

	}

	@Override
	public int handleItemClick(View parent, View view, int position,
			Bundle menuItem) {
		if (editing) {
			// A null view means the whole row was tapped: toggleHeadChecked's return value decides
			// the new state. A CheckBox tap instead reads the "checkbox_checked" flag from the
			// bundle. Other views change nothing.
			if (view == null) {
				if (((ListItemView) parent).toggleHeadChecked())
					setItemSelected(itineraries.get(position), -1);
				else
					setItemSelected(itineraries.get(position), 0);
			} else if (view instanceof CheckBox) {
				if (menuItem.getBoolean("checkbox_checked"))
					setItemSelected(itineraries.get(position), -1);
				else
					setItemSelected(itineraries.get(position), 0);
			}
			updateToolBarState();
			return 0;
		}

		openItinerary(position);
		return 0;
	}

	@Override
	public void setFooter(LinearLayout footer) {

	}

	/**
	 * Counts rows whose position is -1, the checked marker; runs over the whole list each time.
	 */
	private int countSelected() {
		int result = 0;
		for (Itinerary itinerary : itineraries) {
			if (itinerary.getPosition() == -1)
				result++;
		}
		return result;
	}

	private void updateToolBarState() {
		// An empty list hides the toolbar entirely. Otherwise delete is enabled only while at
		// least one row is checked. Relies on toolBar and deleteAction set in setToolBar.
		if (itineraries.size() == 0) {
			toolBar.setVisibility(View.INVISIBLE);
		} else if (countSelected() == 0) {
			toolBar.setActionEnabled(deleteAction, false);
		} else if (countSelected() > 0) {
			toolBar.setActionEnabled(deleteAction, true);
		}
	}

	private void openItinerary(int position) {
		Log.d(className, "20260722 goLoadItinerary");
		// Stamping the created date with now and clearing the check state before saving changes
		// what bindItemView compares against the name. A row whose name held its old created date
		// normally loses the red flag once opened.
		itineraries.get(position).setCreatedDate(new Date());
		itineraries.get(position).setPosition(0);
		itineraryDao.update(itineraries.get(position));
		// The manager receives the itinerary before the screen starts, and the screen is told to
		// use the itinerary-destination context.
		itineraryManager.loadItinerary(itineraries.get(position));

		Bundle extras = new Bundle();
		extras.putInt("TopActionBarId", R.string.itinerary_mine);
		extras.putString("list_item_adapter_context_name",
				ListItemAdapterContext.myItineraryDestinationContextName);
		ActivityLauncher.getInstance().startActivityForTask(adapter.getActivity(), extras,
				ActivityLauncher.MY_ITINERARY_CLASS_NAME);
	}

	private class CheckAllAction extends ToolBarAction {

		/**
		 * Marks every row with the same state, then invalidates the adapter so all visible rows
		 * rebind.
		 */
		private void setAllSelected(int selectStatus) {
			for (Itinerary itinerary : itineraries) {
				itinerary.setPosition(selectStatus);
			}
			adapter.notifyDataSetInvalidated();
		}

		@Override
		public void performAction(View view) {
			// Each press flips between checking and clearing all rows, and sets the label to the
			// opposite action for the next press.
			if (selectAllMode) {
				selectAllMode = false;
				setTitleText(R.string.cancel_select_all);
				setAllSelected(-1);
			} else {
				selectAllMode = true;
				setTitleText(R.string.select_all);
				setAllSelected(0);
			}
			updateToolBarState();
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
            return ResourceHelper.getInstance().getString(R.string.select_all);
		}

		/**
		 * Writes the outer class's selectAllMode, letting setItemSelected keep the button's next
		 * effect correct after single-row changes.
		 */
		public void setSelectAllMode(boolean mode) {
			selectAllMode = mode;
		}

	}

	private class DeleteAction extends ToolBarAction {

		/**
		 * Used only when every row is checked; the rows are removed only on the positive button,
		 * and any other button leaves them untouched.
		 */
		private void confirmDelete() {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						removeSelectedItineraries();
						updateToolBarState();
					}
				}

			};
			DialogHelper.showConfirmDialog(adapter.getActivity(), R.string.delete,
					R.string.delete_all_selected_item, listener);
		}

		private void removeSelectedItineraries() {
			// 刪除狀態重整
			int i = 0;
			// After a removal, i-- cancels the i++ so the element that slid into slot i is also
			// examined. Example: [A✓, B✓, C] — at i=0 A is removed and B moves to 0; i stays 0, so
			// B is removed next; C is then unchecked and the loop ends. Each removed item is
			// cleared from the manager, deleted from the DAO, then dropped from the list.
			while (i < itineraries.size()) {
				Itinerary itinerary = itineraries.get(i);
				if (itinerary.getPosition() == -1) {
					itineraryManager.clearItinerary(itinerary);
					itineraryDao.delete(itinerary);
					itineraries.remove(itinerary);
					i--;
				}
				i++;
			}

			// When nothing is left, the list screen is restarted out of editing with
			// is_from_delete set; hasMore in that new instance then leads to the route-function
			// screen.
			if (itineraries.size() < 1) {
				AppLogger.debug2(className, "itineraries.size() == 0");
				ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
				Bundle extras = new Bundle();
				extras.putInt("TopActionBarId", R.string.itinerary_mine);
				extras.putBoolean("is_editing", false);
				extras.putBoolean("is_from_delete", true);
				extras.putString("list_item_adapter_context_name",
						ListItemAdapterContext.itineraryContextName);
				activityLauncher.startActivityWithBundleAndFlags(adapter.getActivity(),
						extras, ActivityLauncher.LIST_ITEM_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else
				adapter.notifyDataSetChanged();
		}

		@Override
		public void performAction(View view) {
			// Deleting every row needs confirmation; a partial selection is removed at once.
			if (countSelected() == itineraries.size()) {
				confirmDelete();
			} else {
				removeSelectedItineraries();
				updateToolBarState();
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

	private class AddAction implements ActionBar.Action {

		private void startNewItinerary() {
			// Creates a new itinerary in the manager, then opens the itinerary screen with the
			// new-add title in the itinerary-destination context.
			itineraryManager.createNewItinerary();

			ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
			Bundle extras = new Bundle();
			extras.putInt("TopActionBarId", R.string.itinerary_new_add);
			extras.putString("list_item_adapter_context_name",
					ListItemAdapterContext.myItineraryDestinationContextName);
			activityLauncher.startActivityForTask(adapter.getActivity(), extras,
					ActivityLauncher.MY_ITINERARY_CLASS_NAME);
		}

		@Override
		public void performAction(View view) {
			startNewItinerary();
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			return R.drawable.actionbar_add_new_selector;
		}

	}

	private class RemoveAction implements ActionBar.Action {

		@Override
		public void performAction(View view) {
			// Reopens this same list context with is_editing true, which is how editing mode is
			// entered.
			Bundle extras = new Bundle();
			extras.putInt("TopActionBarId", R.string.itinerary_delete);
			extras.putString("list_item_adapter_context_name",
					ListItemAdapterContext.itineraryContextName);
			extras.putBoolean("is_editing", true);
			ActivityLauncher.getInstance().startActivityForTask(adapter.getActivity(), extras,
					ActivityLauncher.LIST_ITEM_CLASS_NAME);
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			return R.drawable.actionbar_cancel_selector;
		}

	}

	@Override
	public void bindItemView(View parent, final int position) {
		final ListItemView itemView = (ListItemView) parent;
		final Itinerary itinerary = itineraries.get(position);
		// The head checkbox mirrors the position state only in editing; otherwise it is left as
		// is.
		if (editing) {
			if (itinerary.getPosition() == -1)
				itemView.setHeadCheckedBoxState(true);
			else
				itemView.setHeadCheckedBoxState(false);
		}
		itemView.setTextLabelString(itinerary.getName());
		Date d = itinerary.getCreatedDate();
		// The created date is formatted to the second and searched for in the name. A match
		// colours the accessory label red and sets its text; no match greys it and sets the text
		// to null.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// getCreatedDate() must be non-null, or format throws.
		String strDate = formatter.format(d);
		if (itinerary.getName().contains(strDate) == true) {// 新收到的行程
			itemView.setAccessoryDetailTextLabelColor(ContextCompat.getColor(
					adapter.getActivity(), R.color.red));
			itemView.setAccessoryDetailTextLabelString("未讀取");
		} else {
			itemView.setAccessoryDetailTextLabelColor(ContextCompat.getColor(
					adapter.getActivity(), R.color.grey));
			itemView.setAccessoryDetailTextLabelString(null);
		}

		// Click and long-click listeners are attached only outside editing, so taps in editing go
		// through handleItemClick alone.
		if (!editing) {
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					openItinerary(position);
				}

			});
		
		
		itemView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				String itineraryName = "";
				// 取出名稱中方括號內的日期時間，作為檔名
				String pattern = "\\[(.*?)\\]"; 
	            Pattern regex = Pattern.compile(pattern);

	            // 創建匹配器
	            Matcher matcher = regex.matcher(itinerary.getName());

	            if (matcher.find()) {
	            	itineraryName = matcher.group(1); // 獲取匹配的子字串
	            }

	            itineraryName = itineraryName.replace(":","");
	            itineraryName = itineraryName.replace("-","");
                itineraryName = itineraryName.replace(" ", "");

				File dir = new File(MobileApplication.filesDirPath + "TransferredItinerary/" + itineraryName + ".json");
				
	            StringBuilder fileText = new StringBuilder();
				try {
					// A missing file leaves fileText empty, so no dialog appears. Lines are joined
					// without separators, which JSON parsing tolerates.
					if(dir.exists()) {
						Scanner scan = new Scanner(dir);
						while (scan.hasNextLine()) {
							fileText.append(scan.nextLine());
						}
						scan.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} 
				
				// 將 JSON 重新格式化後顯示
                if (fileText.length() > 0) {
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    String formattedJson;
                    try {
                        // Parses into a generic object and prints it back indented. If parsing
                        // fails, the raw text is shown unchanged.
                        Object obj = gson.fromJson(fileText.toString(), Object.class);
                        formattedJson = gson.toJson(obj);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        formattedJson = fileText.toString();
                    }

		            InputDialog inputDialog = new InputDialog(adapter.getActivity(), R.style.FullScreenDialogTheme, formattedJson, null);
                    inputDialog.show();
				}

				// Returns true in every case, consuming the long press even when nothing was
				// shown.
				return true;
			}
			

		});
		}

	}

}
