/*
 * Shows the user's saved favorites as a list that can be filtered by category, sorted by name or
 * by distance from the car, and edited through selection check boxes. Each load queries all
 * favorites, computes distance and bearing from the current car position, builds the category
 * list, filters by the chosen category and sorts, pinning home and office at the top. Row binding,
 * clicks and toolbar actions all read and change the selection state kept on the items in
 * visibleFavorites. A Handler receives cloud backup and download results and refreshes the list
 * and toast text. A separate editing mode picks the favorites offered as watch shortcuts and saves
 * their ids as a comma-separated setting.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.googlecode.javacpp.IntPointer;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.FavoriteDao;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.RecordDao;
import com.dorritec.polnav.mobile.keyboards.InputMethod;
import com.dorritec.polnav.mobile.keyboards.freeinputs.FreeInput;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.member.cloud.BackupToolBar;
import com.dorritec.polnav.mobile.member.cloud.FavoriteBackup;
import com.dorritec.polnav.mobile.member.cloud.MessageListener;
import com.dorritec.polnav.mobile.util.LogTagStack;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.TextItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import de.greenrobot.dao.AbstractDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import toolbar.ToolBarAction;

/**
 * Serves three roles chosen by inherited flags: browsing (neither editing flag set), editing with
 * delete and rename, and picking watch shortcuts, where a hint row sits above the favorites.
 */
public class FavoriteListItemAdapterContext extends BaseListItemAdapterContext implements ActionBarAndMenuCallbacks {
    private ImageView categoryIcon;
    private TextView categoryText;
    private LinearLayout categoryLayout;
    private AlertDialog categoryDialog;
    private Button actionButton;
    private ToolBar toolBar;
    private ActionBar actionBar;
    private LinearLayout bottomBar;
    /**
     * Kept so the same action instance added in setActionBar is the one already in the bar.
     * updateActionBarButtons adds a fresh Download instead.
     */
    private final Download downloadAction;
    private BackupToolBar cloudView;
    /**
     * Passed to the cloud manager as the target for backup and download results, which
     * handleMessage turns into list and UI changes.
     */
    private final Handler cloudHandler;
    /**
     * Filled during loadFavorites when a favorite's index is 9 or 13. isHomeOrOfficeSelected reads
     * them to block renaming these two entries.
     */
    private PoiItem homeItem = null, officeItem = null;
    /**
     * favorites holds the full query result. sortedFavorites holds the subset left after filtering
     * by category, and it is rebuilt on each load that is not the first browse load.
     */
    private List<PoiItem> favorites = null, sortedFavorites = null;
    /**
     * The rows the adapter shows. Selection lives in each item's state, so selecting, counting and
     * deleting all work through this list.
     */
    private List<PoiItem> visibleFavorites = new ArrayList<>();
    private List<String> categoryNames = null;
    /**
     * Filled in place by the navigation engine's GetCurrentCarPos in onCreateView and refresh.
     * Distances and bearings read them through get().
     */
    private final IntPointer carX = new IntPointer();
    private final IntPointer carY = new IntPointer();
    /**
     * Created once in refresh. It polls for a network connection and cancels itself once a backup
     * attempt can be made.
     */
    private Timer pollTimer;
    /**
     * True only for the load done in onCreateView. In browse mode that load skips the category
     * filter and sorts by name, whatever sortMode says.
     */
    private boolean firstLoad = true;
    private DeleteAction deleteAction = null;
    private ModifyNameAction modifyNameAction = null;
    private final int unusedFlag = 0;
    private CheckAllAction checkAllAction = null;
    private FavoriteDao favoriteDao = null;
    private final int sortAscending = 0;
    private final int sortDescending = 1;
    private Button selectAllButton;
    /**
     * 0 sorts by name, 1 by distance from the car. The sort button toggles it, and in editing mode
     * it comes from the launch arguments.
     */
    private int sortMode = sortAscending;

    /**
     * The first entry of categoryNames is always the all-categories key. The other key is appended
     * last when some favorites have no category.
     */
    private final String allCategoryKey = "all_category";
    private final String otherCategoryKey = "other";
    private String selectedCategory = allCategoryKey;

    /**
     * Indexes categoryNames and categoryLabels in parallel, so dialog row i selects category i.
     * filterByCategory resets it to 0 when it falls out of range.
     */
    private int selectedCategoryIndex = 0;
    private List<String> categoryLabels = null;
    /**
     * Makes the empty-list toast appear at most once for the life of this object, even though
     * loadFavorites runs on every refresh.
     */
    private boolean emptyToastShown = false;
    /**
     * Set by loadFavorites and read by the handler after a cloud download to choose which
     * completion toast to show.
     */
    private int insertedCount = 0;
    /**
     * Item ids already matched against the saved shortcut setting. It stops bindItemView from
     * checking an item again after the user unchecked it and the row was rebound.
     */
    private final List<Long> shortcutAppliedIds = new ArrayList<>();
    /**
     * Created in refresh. The handler and the Download action both show and dismiss it, so it must
     * exist before a cloud message arrives.
     */
    private DialogHelper.LoadingDialog waitDialog = null;

    public FavoriteListItemAdapterContext() {
        downloadAction = new Download();
        cloudHandler = new CloudUIHandler(this);
    }

    /**
     * Holds its outer object through a WeakReference so that pending messages do not keep the list
     * context alive. Once that object is collected, messages are ignored.
     */
    private static class CloudUIHandler extends Handler {
        private final WeakReference<FavoriteListItemAdapterContext> contextRef;

        public CloudUIHandler(FavoriteListItemAdapterContext context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FavoriteListItemAdapterContext outerInstance = contextRef.get();
            if (outerInstance == null) return;

            // Every result first closes the wait dialog and restores its default text, because
            // Download may have changed it to the downloading text.
            DialogHelper.dismissDialog(outerInstance.adapter.getActivity(), outerInstance.waitDialog);
            outerInstance.waitDialog.setMessage(R.string.tre_wait);

            switch (msg.what) {
                case 1:
                    // minutes since the last cloud backup
                    double lastTime = msg.getData().getDouble("lastBackupTime");
                    String cloudTimeText;
                    // lastTime is in minutes. The cast binds to lastTime before the divisions, so
                    // 1500 minutes gives 1500 / 60 / 24 = 1 day, and 90 minutes gives 90 / 60 = 1
                    // hour. A value from 30 to 59 gives the fixed within-hours text, 6 to 29 the
                    // within-half-hour text, and anything lower the just-now text.
                    if (lastTime >= 60 * 24) {
                        cloudTimeText = outerInstance.adapter.getActivity().getString(R.string.cloud_modified_days_ago, ((int) lastTime / 60 / 24));
                    } else if (lastTime >= 30) {
                        if (lastTime >= 60) {
                            cloudTimeText = outerInstance.adapter.getActivity().getString(R.string.cloud_modified_hours_ago, (int) lastTime / 60);
                        } else {
                            cloudTimeText = ResourceHelper.getInstance().getString(R.string.cloud_modified_in_hours);
                        }
                    } else if (lastTime >= 6) {
                        cloudTimeText = ResourceHelper.getInstance().getString(R.string.cloud_modified_in_half_hours);
                    } else {
                        cloudTimeText = ResourceHelper.getInstance().getString(R.string.cloud_modified_just_yet);
                    }
                    outerInstance.cloudView.setText(cloudTimeText);
                    break;

                // Reloads the data and rebuilds the action bar, because the downloaded favorites
                // can change the list from empty to non-empty and so change which actions belong
                // in it. loadFavorites has just recomputed insertedCount for the toast below.
                case 2:
                    outerInstance.loadFavorites();
                    outerInstance.updateActionBarButtons();
                    outerInstance.adapter.notifyDataSetChanged();
                    if (outerInstance.insertedCount == 0) {
                        ToastManager.getInstance().showTextToast(outerInstance.adapter.getActivity(),
                                ResourceHelper.getInstance().getString(R.string.cloud_download_completed),
                                Toast.LENGTH_SHORT);
                    } else if (outerInstance.insertedCount < 0) {
                        // A negative count is reported as one inserted item. For example, a count
                        // of 2 would show the inserted-data text with 2.
                        ToastManager.getInstance().showTextToast(outerInstance.adapter.getActivity(),
                                outerInstance.adapter.getActivity().getString(R.string.cloud_download_completed_insert_data, 1),
                                Toast.LENGTH_SHORT);
                    } else {
                        ToastManager.getInstance().showTextToast(outerInstance.adapter.getActivity(),
                                outerInstance.adapter.getActivity().getString(R.string.cloud_download_completed_insert_data, outerInstance.insertedCount),
                                Toast.LENGTH_SHORT);
                    }
                    // Turns the toolbar back on, since refresh and setToolBar hide it while no
                    // favorites are stored.
                    outerInstance.toolBar.setVisibility(View.VISIBLE);
                    break;

                // Shows the disconnected state in the cloud strip, with a retry that reports back
                // through the same handler.
                case 3:
                    outerInstance.cloudView.showDisconnectedRetry(outerInstance.adapter.getActivity(), outerInstance.cloudHandler);
                    break;
            }
        }
    }

    /**
     * Rebuilds visibleFavorites from the database. The query orders by group and then by name, but
     * the final order comes from prioritizeEntries. The call order matters: the category list is
     * built before filtering, because filterByCategory reads categoryNames by index.
     */
    private void loadFavorites() {
        favorites = appContext
                .getFavoriteDao()
                .queryBuilder()
                .orderAsc(FavoriteDao.Properties.group)
                .orderAsc(FavoriteDao.Properties.name)
                .list();

        // In watch-shortcut mode the query is repeated without entries of type 13 or 9, so home
        // and office cannot be picked as shortcuts.
        if (editingWatchFavoriteShortcut) {
            FavoriteDao fd = appContext.getFavoriteDao();
            favorites = fd.queryBuilder()
                    .where(FavoriteDao.Properties.type.notEq(13), FavoriteDao.Properties.type.notEq(9))
                    .orderAsc(FavoriteDao.Properties.group)
                    .orderAsc(FavoriteDao.Properties.name)
                    .list();
        }

        // Counts synced favorites. Synced home or office entries in state 3 are taken off again
        // below, so the download toast does not report them as inserted.
        insertedCount = 0;
        boolean hasCloud = false, hasDownloaded = false, hasNormal = false;

        for (PoiItem fav : favorites) {
            if (fav.isSynced()) {
                insertedCount++;
                if (fav.getState() == 3) {
                    hasCloud = true;
                    hasDownloaded = true;
                    hasNormal = true;
                } else {
                    hasCloud = true;
                }
            }

            // Distance and bearing are stored on each item so sortByDistance can compare them
            // without calling the engine again. They use the car position read most recently.
            fav.setCarDistance(appContext.getNaviEngine().CalcDistance(carX.get(), carY.get(), fav.getFlag(), fav.getLevel()));
            fav.setCarAzimuth(appContext.getNaviEngine().GetAzimuth(carX.get(), carY.get(), fav.getFlag(), fav.getLevel()));

            // type 9 is the home entry, type 13 the office entry
            if (fav.getIndex() == 9) {
                homeItem = fav;
                if (fav.isSynced() && fav.getState() == 3) {
                    insertedCount--;
                }
            } else if (fav.getIndex() == 13) {
                officeItem = fav;
                if (fav.isSynced() && fav.getState() == 3) {
                    insertedCount--;
                }
            }
        }

        if (insertedCount == 0 && hasCloud && !hasNormal && !hasDownloaded) {
            insertedCount = -1;
        }

        // Only the empty case updates the sort button here, hiding or resetting it because there
        // is nothing to sort.
        if (favorites.size() == 0 && !emptyToastShown) {
            emptyToastShown = true;
            ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.toast_empty, Toast.LENGTH_SHORT);
            updateActionButtonVisibility();
        }

        if (favorites.size() > 0) {
            buildCategories(favorites);
            // The first browse load shows every favorite without filtering. Later loads, and every
            // load while editing, go through filterByCategory, which also rebuilds the category
            // labels and dialog when not editing.
            if (firstLoad && !editing) {
                visibleFavorites = prioritizeEntries(favorites);
            } else {
                if (sortedFavorites != null) sortedFavorites.clear();
                sortedFavorites = filterByCategory(favorites);
                visibleFavorites = prioritizeEntries(sortedFavorites);
            }
        } else {
            visibleFavorites.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sorts the list in place using sortMode, then moves home to position 0 and office right after
     * it, or office to 0 if there is no home. The sort itself leaves the relative order of those
     * two entries undecided, so this step is what fixes their final order. The list passed in is
     * changed and also returned.
     */
    private List<PoiItem> prioritizeEntries(List<PoiItem> items) {
        if (editing) {
            switch (sortMode) {
                case sortAscending:
                    items = sortByName(items);
                    break;
                case sortDescending:
                    items = sortByDistance(items);
                    break;
                default:
                    items = sortByName(items);
            }
        } else {
            if (!firstLoad) {
                switch (sortMode) {
                    case 0:
                        items = sortByName(items);
                        break;
                    case 1:
                        items = sortByDistance(items);
                        break;
                }
            } else {
                items = sortByName(items);
            }
        }

        PoiItem homeEntry = null, officeEntry = null;
        boolean hasHome = false, hasOffice = false;

        // Each search stops at the first match, so at most one home and one office entry are
        // moved. The break also ends the loop right after the list changes.
        for (PoiItem item : items) {
            if (item.getIndex() == 9) {
                hasHome = true;
                homeEntry = item;
                items.remove(item);
                break;
            }
        }

        for (PoiItem item : items) {
            if (item.getIndex() == 13) {
                hasOffice = true;
                officeEntry = item;
                items.remove(item);
                break;
            }
        }

        // Example: after sorting [office, home, A, B] both are removed to give [A, B], and then
        // they are inserted as [home, office, A, B].
        if (hasHome) {
            items.add(0, homeEntry);
            if (hasOffice) {
                items.add(1, officeEntry);
            }
        } else if (hasOffice) {
            items.add(0, officeEntry);
        }

        return items;
    }

    // state -1 marks a selected item, 0 an unselected one
    private int countSelected() {
        int count = 0;
        for (PoiItem item : visibleFavorites) {
            if (item.getState() == -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * With exactly one item selected, this tells whether that item is home or office, which must
     * not be renamed.
     */
    private boolean isHomeOrOfficeSelected() {
        if (homeItem != null && homeItem.getState() == -1) return true;
        return officeItem != null && officeItem.getState() == -1;
    }

    private boolean isNumeric(String str) {
        return str.matches("[0-9]+");
    }

    /**
     * An empty list also counts as all selected, since 0 equals 0.
     */
    private boolean isAllSelected() {
        return countSelected() == visibleFavorites.size();
    }

    /**
     * Builds a new category dialog each time it is called, listing categoryLabels. It has to run
     * after refreshCategoryLabels, because the list adapter takes that list when the dialog is
     * built. Picking row i stores i, restyles the title and reloads the filtered list.
     */
    private void showCategoryDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(adapter.getActivity(), R.style.FavoriteCategoryDialog)
                .setAdapter(new ArrayAdapter<>(adapter.getActivity(), R.layout.simple_spinner_dropdown_item, categoryLabels), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        selectedCategoryIndex = i;
                        categoryText.setText(categoryLabels.get(selectedCategoryIndex));

                        // Index 0 is the all-categories entry, so it gets the plain style. Any
                        // real filter is shown with the highlight color and arrow.
                        if (selectedCategoryIndex != 0) {
                            categoryText.setTextColor(ContextCompat.getColor(adapter.getActivity(), R.color.favorite_selected_category_text));
                            categoryIcon.setBackground(ContextCompat.getDrawable(adapter.getActivity(), R.drawable.favorite_category_arrow_selected));
                        } else {
                            categoryText.setTextColor(ContextCompat.getColor(adapter.getActivity(), R.color.black));
                            categoryIcon.setBackground(ContextCompat.getDrawable(adapter.getActivity(), R.drawable.favorite_category_arrow));
                        }

                        loadFavorites();
                        adapter.notifyDataSetChanged();
                    }
                });

        if (categoryDialog != null) {
            categoryDialog = null;
        }

        categoryDialog = dialogBuilder.create();
        categoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The list view exists only once the dialog is shown. Its adapter is swapped at that point
        // for a wrapper that passes every call through, but recolors the row of the current
        // category.
        categoryDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ListView listView = categoryDialog.getListView();
                listView.setDivider(new ColorDrawable(ContextCompat.getColor(adapter.getActivity(), R.color.favorite_category_divider)));
                listView.setDividerHeight(3);

                final ListAdapter originalAdapter = listView.getAdapter();

                listView.setAdapter(new ListAdapter() {
                    @Override
                    public int getCount() {
                        return originalAdapter.getCount();
                    }

                    @Override
                    public Object getItem(int i) {
                        return originalAdapter.getItem(i);
                    }

                    @Override
                    public long getItemId(int i) {
                        return originalAdapter.getItemId(i);
                    }

                    @Override
                    public boolean hasStableIds() {
                        return originalAdapter != null && originalAdapter.hasStableIds();
                    }

                    @Override
                    public View getView(int i, View convertView, ViewGroup parent) {
                        View view = originalAdapter.getView(i, convertView, parent);
                        TextView textView = (TextView) view;
                        // Each row gets the normal color state list again before the check,
                        // because recycled views may still carry the highlight from another
                        // position.
                        textView.setTextColor(adapter.getActivity().getResources().getColorStateList(R.color.favorite_category_list_text));

                        if (i == selectedCategoryIndex) {
                            textView.setTextColor(ContextCompat.getColor(adapter.getActivity(), R.color.favorite_selected_category_text));
                        }
                        return view;
                    }

                    @Override
                    public int getItemViewType(int i) {
                        return originalAdapter.getItemViewType(i);
                    }

                    @Override
                    public int getViewTypeCount() {
                        return originalAdapter.getViewTypeCount();
                    }

                    @Override
                    public boolean isEmpty() {
                        return originalAdapter.isEmpty();
                    }

                    @Override
                    public boolean areAllItemsEnabled() {
                        return originalAdapter.areAllItemsEnabled();
                    }

                    @Override
                    public boolean isEnabled(int i) {
                        return originalAdapter.isEnabled(i);
                    }

                    @Override
                    public void registerDataSetObserver(DataSetObserver observer) {
                        originalAdapter.registerDataSetObserver(observer);
                    }

                    @Override
                    public void unregisterDataSetObserver(DataSetObserver observer) {
                        originalAdapter.unregisterDataSetObserver(observer);
                    }
                });
            }
        });
    }

    /**
     * Clears selection on every visible item. It runs when leaving editing or shortcut mode, so
     * the states do not carry over to the next screen.
     */
    private void resetSelection() {
        for (int i = 0; i < visibleFavorites.size(); i++) {
            PoiItem item = visibleFavorites.get(i);
            item.setState(0);
        }
    }

    /**
     * Puts the sort button back to its name-sort look, hides it, and reloads if distance sort was
     * active. Example: with sortMode 1 the list is reloaded in name order.
     */
    private void resetActionButton() {
        actionButton.setBackgroundResource(R.drawable.favorite_sort_normal_selector);
        actionButton.setVisibility(View.INVISIBLE);

        if (sortMode != sortAscending) {
            sortMode = sortAscending;
            refreshList();
        }
    }

    /**
     * Joins the ids of the selected items with commas and stores them in the
     * watch_optional_favorite_shortcut setting. Example: selected ids 12 and 40 build "12,40," and
     * then store "12,40". With nothing selected, an empty string is stored.
     */
    private void saveWatchShortcut() {
        String selectedItems = "";

        for (PoiItem item : visibleFavorites) {
            if (item.getState() == -1) {
                selectedItems += item.getItemId() + ",";
            }
        }

        if (selectedItems != null && selectedItems.length() > 0
                && selectedItems.charAt(selectedItems.length() - 1) == ",".charAt(0)) {
            selectedItems = selectedItems.substring(0, selectedItems.length() - 1);
        }

        Log.d(this.className, "saveWatchFavoriteShortcut: " + selectedItems);
        appContext.setConfigValue("watch_optional_favorite_shortcut", selectedItems);
    }

    private void setSelectAllButtonText(int resId) {
        selectAllButton.setText(ResourceHelper.getInstance().getString(resId));
    }

    /**
     * Sizes the category dialog to 300 by 239 dp. In portrait it sits at the top, shifted down by
     * a quarter of the screen height: on a 1920 px tall screen, y is 480. In landscape it is
     * centered. It reads the dialog window, so callers run it after show.
     */
    private void applyCategoryDialogLayout(int orientation) {
        Window window = categoryDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Display display = adapter.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;
        params.height = dpToPx(239);
        params.width = dpToPx(300);

        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            params.gravity = Gravity.TOP;
            params.y = (int) (screenHeight * 0.25);
        } else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            params.gravity = Gravity.CENTER;
            params.x = 0;
            params.y = 0;
        }

        window.setAttributes(params);
    }

    /**
     * Sets the item's state, then syncs the select-all button. When everything is selected, the
     * button offers to clear and setAllChecked(false) makes its next press clear. Otherwise the
     * next press selects all. Shortcut mode has no select-all toggle, so that sync is skipped
     * there.
     */
    private void updateSelection(PoiItem item, int selectionState) {
        item.setState(selectionState);

        if (!editingWatchFavoriteShortcut) {
            if (isAllSelected()) {
                checkAllAction.setAllChecked(false);
                setSelectAllButtonText(R.string.cancel_select_all);
            } else {
                checkAllAction.setAllChecked(true);
                setSelectAllButtonText(R.string.select_all);
            }
        }

        updateToolBarState();
    }

    /**
     * Index 0 takes its icon from the app's POI icon lookup using distance and rank. Indexes 10,
     * 11 and 12 use the alternate logo setter, and all other indexes use the item's own icon
     * resource.
     */
    private void applyLogoImage(PoiItem item, ListItemView listItem) {
        if (item.getIndex() == 0) {
            listItem.setTextLogoImage(appContext.getPoiIcon(item.getDistance(), item.getRank()));
        } else if (item.getIndex() != 10
                && item.getIndex() != 11
                && item.getIndex() != 12) {
            listItem.setTextLogoImage(item.getIconResId());
        } else {
            listItem.setTripAdvTextLogoImage(item.getIconResId());
        }
    }

    private void applyLabel(PoiItem item, ListItemView listItem) {
        listItem.setTextLabelString(item.getName());

        // For index 5, a name equal to the raw pair, for example "121 , 25", is replaced with the
        // formatted coordinates. Any other name is kept as it is.
        if (item.getIndex() == 5) {
            String coordinateString = String.format(Locale.US, "%d , %d", item.getFlag(), item.getLevel());
            if (item.getName().contentEquals(coordinateString)) {
                listItem.setTextLabelString(appContext.formatCoordinatePair(item.getFlag(), item.getLevel()));
            }
        }
    }

    /**
     * Removes the last action, and the one before it if present, then adds a download action. The
     * more button is added again only when browsing a non-empty list. Calling it with an empty
     * action bar would pass index -1 to the first removeActionAt.
     */
    private void updateActionBarButtons() {
        if (actionBar != null) {
            actionBar.removeActionAt(actionBar.getActionCount() - 1);

            if (actionBar.getActionCount() > 0) {
                actionBar.removeActionAt(actionBar.getActionCount() - 1);
            }

            // A new Download instance is used here, not downloadAction. It has its own
            // clicked-time counter for ignoring fast repeated taps.
            actionBar.addAction(new Download());

            if (!editing && visibleFavorites.size() > 0) {
                addActionItems();
                actionBar.addAction(new FavoriteListItemAdapterContext.QuickActionBtnAction(actionPopup));
            }
        }
    }

    /**
     * The footer is shown only while browsing with at least one row.
     */
    private void updateFooterVisibility() {
        if (!editing && getCount2() > 0) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Turns each category key into a localized label, keeping the same order so that label i
     * belongs to category key i. It then shows the label of the current selection in the title,
     * which needs categoryText to be set and the index to be in range.
     */
    private void refreshCategoryLabels() {
        if (categoryLabels != null) {
            categoryLabels.clear();
        } else {
            categoryLabels = new ArrayList<>();
        }

        for (String category : categoryNames) {
            String key = category.toLowerCase().replace(" ", "_");
            categoryLabels.add(ResourceHelper.getInstance().getLocalizedString(key));
        }

        categoryText.setText(categoryLabels.get(selectedCategoryIndex));
    }

    private void refreshList() {
        loadFavorites();
        adapter.notifyDataSetChanged();
    }

    /**
     * The sort button is visible only in advanced itinerary mode, with config mode 1, while
     * browsing a non-empty list. Outside advanced mode or config mode 1 it is reset, which also
     * drops back to name sort.
     */
    private void updateActionButtonVisibility() {
        if (!ItineraryManager.getInstance().isAdvancedMode()) {
            resetActionButton();
        } else {
            if (1 != appContext.getConfigMode()) {
                resetActionButton();
            } else if (!editing && getCount2() > 0) {
                actionButton.setVisibility(View.VISIBLE);
            } else {
                actionButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Delete is enabled when anything is selected. Rename is enabled only when exactly one item is
     * selected and it is not home or office. Example: two selected items enable delete but not
     * rename.
     */
    private void updateToolBarState() {
        if (editingWatchFavoriteShortcut) {
            return;
        }

        if (visibleFavorites.size() == 0) {
            toolBar.setVisibility(View.INVISIBLE);
        } else {
            int selectedCount = countSelected();

            if (selectedCount != 0) {
                if (selectedCount > 0) {
                    toolBar.setActionEnabled(deleteAction, true);

                    if (selectedCount == 1) {
                        if (isHomeOrOfficeSelected()) {
                            toolBar.setActionEnabled(modifyNameAction, false);
                        } else {
                            toolBar.setActionEnabled(modifyNameAction, true);
                        }
                    } else {
                        toolBar.setActionEnabled(modifyNameAction, false);
                    }
                }
            } else {
                toolBar.setActionEnabled(modifyNameAction, false);
                toolBar.setActionEnabled(deleteAction, false);
            }
        }
    }

    /**
     * The car position and DAO must be ready before the first loadFavorites. When editing, the
     * category and sort passed by the browse screen's edit action are restored first, so the
     * editor opens on the same view.
     */
    @Override
    public void onCreateView() {
        super.onCreateView();
        cloudView = new BackupToolBar(adapter.getActivity());
        appContext.getNaviEngine().GetCurrentCarPos(carX, carY);
        favoriteDao = appContext.getFavoriteDao();

        if (editing) {
            selectedCategoryIndex = getArguments().getInt("category_selected", 0);
            sortMode = getArguments().getInt("sort_selected", sortAscending);
        }

        loadFavorites();
        // Cleared after the first load, so every later reload applies the category filter and
        // sortMode.
        firstLoad = false;
    }

    /**
     * In editing mode the download action is left out, so the editor cannot pull cloud data while
     * items are selected.
     */
    @Override
    public void setActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
        if (!editing) {
            actionBar.addAction(downloadAction);
        }
    }

    @Override
    public void setActionButton(Button button) {
        actionButton = button;

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press toggles between name sort and distance sort, swaps the button icon,
                // and reloads so prioritizeEntries applies the new order. Any unexpected value
                // falls back to name sort.
                switch (sortMode) {
                    case 0:
                        sortMode = sortDescending;
                        actionButton.setBackgroundResource(R.drawable.favorite_sort_gps_selector);
                        refreshList();
                        break;
                    case 1:
                        sortMode = sortAscending;
                        actionButton.setBackgroundResource(R.drawable.favorite_sort_normal_selector);
                        refreshList();
                        break;
                    default:
                        sortMode = sortAscending;
                        actionButton.setBackgroundResource(R.drawable.favorite_sort_normal_selector);
                        refreshList();
                }
            }
        });

        updateActionButtonVisibility();
    }

    @Override
    public void setSearchEditText(WhereToGoCleanEditText editText) {
    }

    @Override
    public void setScrollView(HorizontalScrollView view) {
    }

    @Override
    public void setImageView(ImageView imageView) {
        this.categoryIcon = imageView;
    }

    /**
     * The popup gets its search and edit items only if it has fewer than two, so calling this on
     * each action bar rebuild does not add them twice.
     */
    private void addActionItems() {
        if (actionPopup.getActionItemCount() < 2) {
            ActionItem searchItem = new ActionItem(0,
                    ResourceHelper.getInstance().getString(R.string.inquiry),
                    ResourceHelper.getInstance().getDrawable(R.drawable.list_search_selector));
            actionPopup.addActionItem(searchItem);

            ActionItem editItem = new ActionItem(1,
                    ResourceHelper.getInstance().getString(R.string.edit),
                    ResourceHelper.getInstance().getDrawable(R.drawable.action_edit_selector));
            actionPopup.addActionItem(editItem);
        }
    }

    /**
     * Items are added only while browsing a non-empty list. Action id 0 opens favorite search, and
     * id 1 reopens this context in editing mode, carrying the current category index and sortMode.
     */
    @Override
    public void setQuickAction(QuickAction menu) {
        actionPopup = menu;

        if (!editing && visibleFavorites.size() > 0) {
            addActionItems();
        }

        actionPopup.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                ActivityLauncher launcher = null;
                Bundle args = null;

                switch (actionId) {
                    case 0:
                        launcher = ActivityLauncher.getInstance();
                        args = new Bundle();
                        args.putInt("TopActionBarId", R.string.favorite_search);
                        args.putString("input_method_type", InputMethod.FREE_INPUT_METHOD_CLASS);
                        args.putString("free_search_type", FreeInput.taiwanClassName);
                        args.putBoolean("free_keyboard", true);
                        args.putInt("search_bar_hint", R.string.input_keyword);
                        args.putString("list_item_adapter_context_name", ListItemAdapterContext.favoriteSearchContextName);
                        launcher.startActivityForTask(adapter.getActivity(), args, ActivityLauncher.SEARCH_CLASS_NAME);
                        break;

                    case 1:
                        launcher = ActivityLauncher.getInstance();
                        args = new Bundle();
                        args.putInt("TopActionBarId", R.string.edit_favorite);
                        args.putString("list_item_adapter_context_name", ListItemAdapterContext.favoriteContextName);
                        args.putBoolean("is_editing", true);
                        args.putInt("category_selected", selectedCategoryIndex);
                        args.putInt("sort_selected", sortMode);
                        launcher.startActivityForTask(adapter.getActivity(), args, ActivityLauncher.LIST_ITEM_CLASS_NAME);
                        break;
                }
            }
        });
    }

    /**
     * Shortcut mode adds one hint row at position 0, so the row count is one more than the number
     * of favorites.
     */
    @Override
    public int getCount2() {
        if (editingWatchFavoriteShortcut) {
            return visibleFavorites.size() + 1;
        }

        return visibleFavorites.size();
    }

    /**
     * Ends this screen's logging tag. When leaving shortcut mode it saves the choices before
     * clearing the selection and the matched-id list, because saveWatchShortcut reads the
     * selection. It returns false in every branch.
     */
    @Override
    public boolean hasMore() {
        LoggerManager.getInstance().logCancel();
        LogTagStack.popTag();

        if (editingWatchFavoriteShortcut) {
            saveWatchShortcut();
            resetSelection();
            editingWatchFavoriteShortcut = false;
            shortcutAppliedIds.clear();
            return false;
        } else {
            if (editing) {
                resetSelection();
            }
            return false;
        }
    }

    /**
     * Opening the dialog relies on showCategoryDialog having built categoryDialog through
     * setTitleView or filterByCategory.
     */
    @Override
    public void setListLayout(LinearLayout layout) {
        categoryLayout = layout;

        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                categoryDialog.show();
                applyCategoryDialogLayout(adapter.getActivity().getResources().getConfiguration().orientation);
            }
        });
    }

    /**
     * Reads the car position again, clears the syncing flag, and replaces the wait dialog with a
     * new one. While browsing it then starts a favorite backup whose results arrive at
     * cloudHandler.
     */
    @Override
    public void refresh() {
        appContext.getNaviEngine().GetCurrentCarPos(carX, carY);
        CloudMemberManager.getInstance().setSyncing(false);

        if (waitDialog != null && waitDialog.isShowing()) {
            DialogHelper.dismissDialog(adapter.getActivity(), waitDialog);
        }

        waitDialog = DialogHelper.createLoadingDialog(adapter.getActivity(), R.string.tre_wait);

        for (PoiItem fav : visibleFavorites) {
            fav.setMarked(false);
        }

        adapter.notifyDataSetChanged();

        if (!editing) {
            CloudMemberManager.getInstance().setActivity(adapter.getActivity());
            CloudMemberManager.getInstance().startBackup(new FavoriteBackup(), cloudHandler);

            // Removing the cloud strip first lets it be added again on every refresh without it
            // already having a parent.
            toolBar.removeView(cloudView);
            toolBar.addView(cloudView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // With no stored favorites there is nothing to back up, so the toolbar holding the
            // cloud strip is hidden.
            if (favoriteDao.count() <= 0) {
                toolBar.setVisibility(View.INVISIBLE);
            }

            // Runs on the timer thread after 1 s and then every 5 s. Once the network is connected
            // it starts a backup unless one is in progress, and cancels itself. The field is left
            // set, so later refresh calls do not create another timer.
            if (pollTimer == null) {
                pollTimer = new Timer();
                pollTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (ConnectionUtils.isNetworkConnected(adapter.getActivity())) {
                            if (!CloudMemberManager.getInstance().isSyncing()) {
                                CloudMemberManager.getInstance().startBackup(new FavoriteBackup(), cloudHandler);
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
        super.reload();
        if (waitDialog != null) {
            DialogHelper.dismissDialog(adapter.getActivity(), waitDialog);
        }
    }

    /**
     * Cancels the network poll and, in shortcut mode, saves the selection before clearing it, the
     * same as hasMore does.
     */
    @Override
    public void clearState() {
        super.clearState();
        if (pollTimer != null) {
            pollTimer.cancel();
        }

        if (editingWatchFavoriteShortcut) {
            saveWatchShortcut();
            resetSelection();
            editingWatchFavoriteShortcut = false;
            shortcutAppliedIds.clear();
        }
    }

    /**
     * Labels and the dialog are built here only when categories already exist, because
     * refreshCategoryLabels writes into this text view.
     */
    @Override
    public void setTitleView(TextView textView) {
        categoryText = textView;

        if (categoryNames != null && categoryNames.size() > 0) {
            refreshCategoryLabels();
            showCategoryDialog();
        }
    }

    @Override
    public void setBottomBar(LinearLayout layout) {
    }

    @Override
    public String getRecordType() {
        return ActivityLauncher.POLNAV_MAP_CLASS_NAME;
    }

    /**
     * Editing mode puts select-all, delete and rename on the toolbar. Browsing with stored
     * favorites shows the cloud strip instead. Shortcut mode hides the toolbar completely.
     */
    @Override
    public void setToolBar(ToolBar toolBar2) {
        toolBar = toolBar2;

        if (editing && !editingWatchFavoriteShortcut) {
            toolBar.setVisibility(View.VISIBLE);

            checkAllAction = new CheckAllAction();
            deleteAction = new DeleteAction();
            modifyNameAction = new ModifyNameAction();

            toolBar.addAction(checkAllAction);
            toolBar.addAction(deleteAction);
            toolBar.addAction(modifyNameAction);

            // The select-all action's anchor view is used as a Button, so setSelectAllButtonText
            // can change its label.
            selectAllButton = (Button) checkAllAction.getAnchorView();

            // Matches the select-all label to the selection that already exists when the toolbar
            // is attached, the same way updateSelection does.
            if (isAllSelected()) {
                checkAllAction.setAllChecked(false);
                setSelectAllButtonText(R.string.cancel_select_all);
            } else {
                checkAllAction.setAllChecked(true);
                setSelectAllButtonText(R.string.select_all);
            }

            if (countSelected() == 0) {
                toolBar.setActionEnabled(modifyNameAction, false);
                toolBar.setActionEnabled(deleteAction, false);
            }
        } else if (favoriteDao.count() != 0) {
            // The cloud strip is added here for the first display. refresh later removes it and
            // adds it again.
            toolBar.setVisibility(View.VISIBLE);
            toolBar.addView(cloudView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if (editingWatchFavoriteShortcut) {
            toolBar.setVisibility(View.GONE);
        }
    }

    /**
     * Request code 1013 is the rename launch from ModifyNameAction. It reloads only on RESULT_OK.
     * Any other request code reloads and also rebuilds the action bar, since the result may have
     * changed whether the list is empty.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1013:
                if (resultCode == Activity.RESULT_OK) {
                    loadFavorites();
                    adapter.notifyDataSetChanged();
                    updateFooterVisibility();
                    updateActionButtonVisibility();
                }
                break;

            default:
                loadFavorites();
                updateActionBarButtons();
                adapter.notifyDataSetChanged();
                updateFooterVisibility();
                updateActionButtonVisibility();
                break;
        }
    }

    /**
     * Called with a new orientation. An open category dialog is dismissed and shown again so it
     * can be placed again for that orientation.
     */
    @Override
    public void selectItem(int orientation) {
        if (categoryDialog != null && categoryDialog.isShowing()) {
            categoryDialog.dismiss();
            categoryDialog.show();
            applyCategoryDialogLayout(orientation);
        }
    }

    /**
     * Maps the row to a favorite, skipping the hint row in shortcut mode. In editing modes it
     * toggles selection and returns 0. When browsing it updates timestamps, saves a history
     * record, puts its key in args for the map, and returns 1.
     */
    @Override
    public int handleItemClick(View view, View checkBox, int itemIndex, Bundle args) {
        if (editingWatchFavoriteShortcut && itemIndex == 0) {
            return 0;
        }

        PoiItem selectedItem = null;

        if (editingWatchFavoriteShortcut) {
            selectedItem = visibleFavorites.get(itemIndex - 1);
        } else {
            selectedItem = visibleFavorites.get(itemIndex);
        }

        LoggerManager.getInstance().logSelect(selectedItem.getName(), null);

        // With no check box the whole row was tapped, so the row toggles its own head check box
        // and the new state is copied to the item. With a check box the caller passes the new
        // checked state in args.
        if (editing) {
            if (checkBox == null) {
                ListItemView listItem = (ListItemView) view;
                if (listItem.toggleHeadChecked()) {
                    updateSelection(selectedItem, -1);
                } else {
                    updateSelection(selectedItem, 0);
                }
            } else if (checkBox instanceof CheckBox) {
                if (args.getBoolean("checkbox_checked")) {
                    updateSelection(selectedItem, -1);
                } else {
                    updateSelection(selectedItem, 0);
                }
            }

            if (editingWatchFavoriteShortcut) {
                Log.d(className, "getTotalSelectedItemsCount:" + countSelected());
                // Shortcut mode allows at most 3 selections. A fourth pick is shown the limit
                // toast and then undone, both in the item state and in the check box the user
                // tapped.
                if (countSelected() > 3) {
                    String msg = String.format(ResourceHelper.getInstance()
                                    .getString(R.string.checkbox_select_limits_toast),
                            3);
                    ToastManager.getInstance().showTextToast(view.getContext(), msg, Toast.LENGTH_SHORT);
                    updateSelection(selectedItem, 0);

                    if (checkBox == null) {
                        ((ListItemView) view).setHeadCheckedBoxState(false);
                    } else if (checkBox instanceof CheckBox) {
                        ((CheckBox) checkBox).setChecked(false);
                    }
                }
            }

            updateToolBarState();
            return 0;
        } else {
            // Saving the favorite with a new time and writing its history record before returning
            // lets the map screen open the record with the key stored in args.
            PoiMarker record = null;
            selectedItem.setUpdatedAt(new Date());
            favoriteDao.insertOrReplace(selectedItem);
            record = findOrCreateRecord(selectedItem);
            record.setUpdatedAt(new Date());
            DatabaseManager.getInstance().getRecordDao().insertOrReplace(record);
            AwsBackupManager.getInstance().markBackupComplete("History");
            args.putLong("primary_key", record.getId());
            args.putString("map_action_bar_title", ResourceHelper.getInstance().getString(R.string.favorite));
            return 1;
        }
    }

    @Override
    public void setFooter(LinearLayout layout) {
        bottomBar = layout;
        updateFooterVisibility();
    }

    /**
     * In shortcut mode, row 0 is the hint text and favorites start at row 1. The other rows get
     * the background, selection state, label, icon, address, and the distance and bearing from the
     * last car position.
     */
    @Override
    public void bindItemView(View view, int itemIndex) {
        if (editingWatchFavoriteShortcut && itemIndex == 0) {
            TextItemView textItem = (TextItemView) view;
            textItem.setTextLabel(R.string.watch_optional_favorite_shortcut_limits);
            return;
        }

        ListItemView listItem = (ListItemView) view;
        PoiItem item = null;

        if (editingWatchFavoriteShortcut) {
            item = visibleFavorites.get(itemIndex - 1);
        } else {
            item = visibleFavorites.get(itemIndex);
        }

        listItem.setBackground(R.drawable.list_item_background_selector);
        // Synced favorites get the cloud background. It replaces the default background set just
        // before it.
        if (item.isSynced()) {
            listItem.setBackground(R.drawable.list_item_cloud_background_selector);
        }

        if (editing) {
            if (item.getState() == -1) {
                // Calling updateSelection here keeps the toolbar and select-all state in step with
                // items that were selected before the view was bound.
                updateSelection(item, -1);
                listItem.setHeadCheckedBoxState(true);
            } else {
                listItem.setHeadCheckedBoxState(false);
            }

            // The saved setting is read once per item id. Each non-empty part is parsed as a long
            // and compared with the item id, so only ids stored earlier start out checked.
            if (editingWatchFavoriteShortcut && !shortcutAppliedIds.contains(item.getItemId())) {
                shortcutAppliedIds.add(item.getItemId());
                String shortcutFavs = ConfigManager.getInstance().getConfigs("Configuration")
                        .findByKey("watch_optional_favorite_shortcut").getValue();
                String[] parts = shortcutFavs.split(",");

                if (parts.length > 0) {
                    for (String part : parts) {
                        // Stored ids are pushed into the selection state on the first bind of each
                        // row, so entries in the saved setting start out checked.
                        if (part.length() != 0 && item.getItemId() == Long.parseLong(part)) {
                            updateSelection(item, -1);
                            listItem.setHeadCheckedBoxState(true);
                        }
                    }
                }
            }
        }

        // Home and office rows show fixed localized names in place of their stored names.
        if (item.getIndex() == 9) {
            listItem.setTextLabelString(ResourceHelper.getInstance().getString(R.string.my_home));
            listItem.setTextLogoImage(item.getIconResId());
        } else if (item.getIndex() == 13) {
            listItem.setTextLabelString(ResourceHelper.getInstance().getString(R.string.my_office));
            listItem.setTextLogoImage(item.getIconResId());
        } else {
            applyLabel(item, listItem);
            applyLogoImage(item, listItem);
        }

        listItem.setDetailTextLabelString(item.getAddress());

        // Distance is computed again from the current car position, so the row stays current even
        // if it was loaded before the position changed.
        float distance = appContext.getNaviEngine().CalcDistance(carX.get(), carY.get(), item.getFlag(), item.getLevel());
        listItem.setAccessoryDetailTextLabelString(appContext.formatDistance(distance));
        // The image name is built from the compass direction. For example, "north" gives
        // "list_vehicle_north_selector".
        listItem.setAccessoryDetailTextLabelImageName(
                "list_vehicle_" + appContext.getAzimuthWithOffset(appContext.getConfigManager().GetCarOrientation(),
                        carX.get(), carY.get(), item.getFlag(), item.getLevel()) + "_selector");
        listItem.setEllipsize(TextUtils.TruncateAt.START);
    }

    /**
     * Type 4 marks the shortcut hint row. All favorite rows use type 0.
     */
    @Override
    public int getItemViewType(int itemIndex) {
        if (editingWatchFavoriteShortcut && itemIndex == 0) {
            return 4;
        }

        return 0;
    }

    // Returns the history record matching the favorite, or a new or recycled one filled from it
    private PoiMarker findOrCreateRecord(PoiItem poiItem) {
        PoiMarker record = null;
        AbstractDao recordDao = appContext.getRecordDao();
        record = (PoiMarker) recordDao
                .queryBuilder()
                .where(RecordDao.Properties.name.eq(poiItem.getName()),
                        RecordDao.Properties.subCategoryEnum.eq(poiItem.getDuration()),
                        RecordDao.Properties.type.eq(poiItem.getIndex()),
                        RecordDao.Properties.longitude.eq(poiItem.getFlag()),
                        RecordDao.Properties.latitude.eq(poiItem.getLevel()))
                .limit(1)
                .unique();

        // Without a match, a new record is created while there are fewer than 1000 records. At
        // 1000 or more, the record with the oldest recordTime is reused. The status value tells
        // the two apart: 2 for new, 3 for reused. The favorite's fields are then copied onto the
        // record.
        if (record == null) {
            if (recordDao.count() < 1000) {
                record = new PoiMarker();
                record.setStatus(2);
            } else {
                record = (PoiMarker) recordDao
                        .queryBuilder()
                        .orderAsc(RecordDao.Properties.recordTime)
                        .limit(1)
                        .unique();
                record.setStatus(3);
            }

            record.setAddress(poiItem.getName());
            record.setIndex(poiItem.getIndex());
            record.setSortOrder(poiItem.getFlag());
            record.setPriority(poiItem.getLevel());
            record.setLevel(poiItem.getMode());
            record.setScore(poiItem.getScore());
            record.setSummary(poiItem.getTitle());
            record.setName(poiItem.getSubtitle());
            record.setProvider(poiItem.getPhone());
            record.setLabel(poiItem.getLabel());
            record.setIconName(poiItem.getCategory());
            record.setImageUrl(poiItem.getIcon());
            record.setPhone(poiItem.getMemo());
            record.setAlias(poiItem.getAlias());
            record.setTag(poiItem.getIconUrl());
            record.setDescription(poiItem.getFileName());
            record.setRating(poiItem.getDistance());
            record.setWeight(poiItem.getDuration());
            record.setOpeningHours(poiItem.getNote());
            record.setGroupId(poiItem.getTimestamp());
        } else {
            // A matching record is kept as it is, with status 0, and only its timestamp changes in
            // the caller.
            record.setStatus(0);
        }

        return record;
    }

    private List<PoiItem> sortByDistance(List<PoiItem> items) {
        Collections.sort(items, new Comparator<PoiItem>() {
            @Override
            public int compare(PoiItem lhs, PoiItem rhs) {
                // Home and office sort ahead of every other entry here. Their final position is set
                // afterwards by prioritizeEntries, not by this comparator.
                boolean lhsFixed = lhs.getIndex() == 9 || lhs.getIndex() == 13;
                boolean rhsFixed = rhs.getIndex() == 9 || rhs.getIndex() == 13;
                if (lhsFixed || rhsFixed) {
                    return (lhsFixed ? 0 : 1) - (rhsFixed ? 0 : 1);
                }

                // Distances are truncated to int before subtracting. For example, 12.9 and 12.1
                // compare as equal, so items in the same whole unit keep no defined order.
                return (int) lhs.getCarDistance() - (int) rhs.getCarDistance();
            }
        });

        return items;
    }

    private List<PoiItem> sortByName(List<PoiItem> items) {
        Collections.sort(items, new Comparator<PoiItem>() {
            @Override
            public int compare(PoiItem lhs, PoiItem rhs) {
                boolean lhsFixed = lhs.getIndex() == 9 || lhs.getIndex() == 13;
                boolean rhsFixed = rhs.getIndex() == 9 || rhs.getIndex() == 13;
                if (lhsFixed || rhsFixed) {
                    return (lhsFixed ? 0 : 1) - (rhsFixed ? 0 : 1);
                }

                // Names compare with String.compareTo, which is case-sensitive and by code unit.
                // For example, "Zoo" sorts before "apple".
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        return items;
    }

    /**
     * Converts dp to pixels using the display density, rounded. For example, 300 dp at density 2.0
     * gives 600 px.
     */
    private int dpToPx(int value) {
        return Math.round(value * adapter.getActivity().getResources().getDisplayMetrics().density);
    }

    /**
     * Rebuilds categoryNames from the favorites' category text, skipping home and office. Each
     * value is lowercased and its spaces are turned into underscores, for example "Fast Food"
     * becomes "fast_food". Duplicates are dropped and the order of first appearance is kept.
     */
    private void buildCategories(List<PoiItem> items) {
        if (categoryNames == null) {
            categoryNames = new ArrayList<>();
        } else {
            categoryNames.clear();
        }

        categoryNames.add(allCategoryKey);
        boolean hasOther = false;

        for (PoiItem item : items) {
            if (item.getIndex() == 9 || item.getIndex() == 13) {
                continue;
            }

            // A value counts as a category only if it is not null, not empty and not the text
            // "null". Values made only of digits are also passed to the app as a numeric category
            // for that item.
            if (item.getElapsed() != null && !item.getElapsed().equals("")
                    && "null".equals(item.getElapsed()) == false) {

                if (isNumeric(String.valueOf(item.getElapsed()))) {
                    appContext.setFavoriteCategory(item, Integer.valueOf(item.getElapsed()));
                }

                if (!categoryNames.contains(String.valueOf(item.getElapsed()).toLowerCase().replace(" ", "_"))) {
                    categoryNames.add(String.valueOf(item.getElapsed()).toLowerCase().replace(" ", "_"));
                }
            } else {
                // The text "null" clears the item's category in the app. Like null and empty
                // values, it marks that an "other" entry is needed.
                if ("null".equals(item.getElapsed())) {
                    appContext.clearFavoriteCategory(item);
                }

                hasOther = true;
            }
        }

        if (hasOther) {
            categoryNames.add(otherCategoryKey);
        }
    }

    /**
     * Returns a new list of the favorites in the chosen category, so sorting it afterwards does
     * not reorder favorites. Named categories match on the same lowercase, underscore form that
     * buildCategories produces.
     */
    private List<PoiItem> filterByCategory(List<PoiItem> items) {
        List<PoiItem> filtered = new ArrayList<>();

        // Guards the index against a category list that has shrunk. For example, index 3 with only
        // 3 categories falls back to 0, the all-categories entry.
        if (items.size() <= 0 || selectedCategoryIndex >= categoryNames.size()) {
            selectedCategoryIndex = 0;
        }

        selectedCategory = categoryNames.get(selectedCategoryIndex);

        // While browsing, the labels and dialog are rebuilt on every filter, since the categories
        // may have changed with the data.
        if (!editing) {
            refreshCategoryLabels();
            showCategoryDialog();
        }

        if (otherCategoryKey.equals(selectedCategory)) {
            for (PoiItem item : items) {
                if (item.getElapsed() == null || item.getElapsed().equals("")) {
                    filtered.add(item);
                }
            }
        } else if (allCategoryKey.equals(selectedCategory)) {
            for (PoiItem item : items) {
                filtered.add(item);
            }
        } else {
            for (PoiItem item : items) {
                if (item.getElapsed() == null || item.getElapsed().equals("")) {
                    continue;
                }

                if (selectedCategory.equals(String.valueOf(item.getElapsed()).toLowerCase().replace(" ", "_"))) {
                    filtered.add(item);
                }
            }
        }

        return filtered;
    }

    /**
     * Deletes the selected favorites from the database and the visible list. Deleting everything
     * first asks for confirmation.
     */
    private class DeleteAction extends ToolBarAction {
        @Override
        public void performAction(View view) {
            if (isAllSelected()) {
                confirmDelete();
            } else {
                deleteSelected();
                updateToolBarState();
            }
        }

        @Override
        public String getText() {
            return ResourceHelper.getInstance().getString(R.string.delete);
        }

        @Override
        public int getBackgroundResId() {
            return 0;
        }

        @Override
        public int getDrawable() {
            return 0;
        }

        private void confirmDelete() {
            DialogHelper.showConfirmDialog(adapter.getActivity(), R.string.delete, R.string.delete_all_selected_item,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteSelected();
                                updateToolBarState();
                            }
                        }
                    });
        }

        /**
         * Marks the favorite backup as complete before changing rows. The index steps back after
         * each removal so that the item moved into the freed slot is checked too.
         */
        private void deleteSelected() {
            AwsBackupManager.getInstance().markBackupComplete("Favorite");

            for (int i = 0; i < visibleFavorites.size(); i++) {
                PoiItem item = visibleFavorites.get(i);
                if (item.getState() == -1) {
                    favoriteDao.delete(item);
                    visibleFavorites.remove(item);
                    i--;
                }
            }

            // When no rows remain, the editor finishes with RESULT_OK instead of showing an empty
            // list.
            if (visibleFavorites.size() < 1) {
                Activity activity = adapter.getActivity();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * allChecked true means the next press selects everything, false means it clears everything.
     * updateSelection keeps this flag in step with taps on single rows.
     */
    private class CheckAllAction extends ToolBarAction {
        private boolean allChecked = true;

        @Override
        public void performAction(View view) {
            // In shortcut mode the button only clears, because selecting everything could go past
            // the three-item limit.
            if (editingWatchFavoriteShortcut) {
                allChecked = true;
                setSelectAllButtonText(R.string.cancel_select_all);
                applySelection(0);
            } else {
                if (allChecked) {
                    allChecked = false;
                    setSelectAllButtonText(R.string.cancel_select_all);
                    applySelection(-1);
                } else {
                    allChecked = true;
                    setSelectAllButtonText(R.string.select_all);
                    applySelection(0);
                }
            }
        }

        @Override
        public String getText() {
            return ResourceHelper.getInstance().getString(R.string.select_all);
        }

        @Override
        public int getBackgroundResId() {
            return 0;
        }

        @Override
        public int getDrawable() {
            return 0;
        }

        /**
         * Invalidates the data set instead of just notifying a change, so every row is rebound and
         * picks up the new check box states.
         */
        private void applySelection(int selectionState) {
            for (PoiItem item : visibleFavorites) {
                item.setState(selectionState);
            }

            adapter.notifyDataSetInvalidated();
        }

        public void setAllChecked(boolean value) {
            allChecked = value;
        }
    }

    /**
     * Action bar button that opens the quick-action popup anchored to the button that was tapped.
     */
    private class QuickActionBtnAction extends ToolBarAction {
        private final QuickAction actionItem;

        public QuickActionBtnAction(QuickAction menu) {
            actionItem = menu;
        }

        @Override
        public void performAction(View view) {
            actionItem.show(view);
        }

        @Override
        public String getText() {
            return "";
        }

        @Override
        public int getBackgroundResId() {
            return 0;
        }

        @Override
        public int getDrawable() {
            // Uses the popup's own icon when it has one, and otherwise the default more icon. -1
            // means no icon.
            if (actionItem.getIconResId() != -1) {
                return actionItem.getIconResId();
            } else {
                return R.drawable.actionbar_more_selector;
            }
        }
    }

    private class ModifyNameAction extends ToolBarAction {
        @Override
        public void performAction(View view) {
            // Runs only when exactly one item is selected, so findSelectedItem finds that item.
            if (isSingleSelected()) {
                ActivityLauncher launcher = ActivityLauncher.getInstance();
                Bundle args = new Bundle();
                args.putString("list_item_adapter_context_name", ListItemAdapterContext.searchContextName);
                args.putString("polnav_search_type", "");
                args.putString("input_method_type", InputMethod.FREE_INPUT_METHOD_CLASS);
                args.putString("free_search_type", FreeInput.taiwanClassName);
                args.putBoolean("free_keyboard", true);
                args.putInt("TopActionBarId", R.string.modify_title_favorite);
                PoiItem selectedItem = findSelectedItem();
                args.putLong("primary_key", selectedItem.getItemId());
                // The selection is cleared before the rename screen opens. When it returns,
                // request code 1013 reloads the list.
                updateSelection(selectedItem, 0);
                launcher.startActivityByClassName(adapter.getActivity(), args,
                        1013, ActivityLauncher.FAVORITE_MODIFY_NAME_CLASS_NAME);
            }
        }

        @Override
        public String getText() {
            return ResourceHelper.getInstance().getString(R.string.modify_title_favorite);
        }

        @Override
        public int getBackgroundResId() {
            return 0;
        }

        @Override
        public int getDrawable() {
            return 0;
        }

        private boolean isSingleSelected() {
            return countSelected() == 1;
        }

        private PoiItem findSelectedItem() {
            PoiItem selected = null;
            for (int i = 0; i < visibleFavorites.size(); i++) {
                selected = visibleFavorites.get(i);
                if (selected.getState() == -1) {
                    break;
                }
            }
            return selected;
        }
    }

    /**
     * Downloads the cloud backup after getting an access token, showing the wait dialog while it
     * works.
     */
    private class Download implements ActionBar.Action {
        private long lastClickTime = 0;

        @Override
        public void performAction(View view) {
            // Taps less than 1000 ms after the last accepted tap are ignored, which keeps
            // duplicate token requests from starting.
            long currentTime = SystemClock.elapsedRealtime();
            if (currentTime - lastClickTime < 1000) return;
            lastClickTime = SystemClock.elapsedRealtime();

            DialogHelper.showDialog(adapter.getActivity(), waitDialog);
            CloudMemberManager.getInstance().requestAwsToken(new MessageListener() {
                @Override
                public void onMessage(Message msg) {
                    DialogHelper.dismissDialog(adapter.getActivity(), waitDialog);

                    // A message with what equal to 1 from the token request, together with backup
                    // being allowed, starts the download. Its results arrive at cloudHandler,
                    // whose first step closes this dialog again.
                    if (msg.what == 1 && CloudMemberManager.getInstance().canBackup()) {
                        CloudMemberManager.getInstance().downloadBackup(cloudHandler);
                        waitDialog.setMessage(R.string.cloud_downloading);
                        DialogHelper.showDialog(adapter.getActivity(), waitDialog);
                    }
                }
            });
        }

        @Override
        public int getDrawable() {
            return R.drawable.cloud_download_selector;
        }

        @Override
        public int getBackgroundResId() {
            return 0;
        }
    }
}
