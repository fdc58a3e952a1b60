/*
 * Shows the purchased-items list as a tree of ElementGroup rows, decides which rows are visible,
 * and reacts to row buttons, a one-second timer and UpdateManager callbacks. onCreateView must run
 * first: it registers this object as listener on the rows, computes visibility, and creates the
 * timer, the Handler and the dialogs that later methods use. refresh and reload bracket the
 * resumed period, and callbacks that arrive outside it are dropped or only partly handled. A full
 * list rebuild happens only through the pendingRefresh flag consumed by refreshList, while timer
 * ticks just redraw. Update callbacks post their UI work to the Handler, which belongs to the
 * thread that ran onCreateView.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.StorageUtils;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.NotificationHelper;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.purchase.MapInfoItem;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseInfoItemContainer;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.quickdialog.ElementGroup;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementAddOnPurchaseItem;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementDownload;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementInstalled;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementUninstalled;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

/**
 * Implements every listener interface itself so one object receives timer ticks, callbacks from
 * the four row kinds, and download progress from UpdateManager.
 */
public class PurchasedListItemAdapterContext extends ElementGroupListItemAdapterContext implements CountdownTimer.TimeoutListener, ElementDownload.ElementDownloadListener, ElementInstalled.ElementInstalledListener, ElementUninstalled.ElementUninstalledListener, ElementAddOnPurchaseItem.ElementAddOnPurchaseItemListener, UpdateManager.UpdateCallback {

    /**
     * Created in onCreateView with a 1000 interval and this as listener; refresh restarts it when
     * it is not running and reload stops it.
     */
    private CountdownTimer retryTimer = null;
    /**
     * Created in onCreateView; update callbacks post dialogs, toasts and rebuilds through it.
     */
    private Handler handler;

    /**
     * The dialogs are built once by createDialogs and the same instances are shown again each
     * time.
     */
    private Dialog downloadDoneDialog = null;
    private Dialog installPromptDialog = null;
    private Dialog lowStorageDialog = null;
    private Dialog downloadDoneExitDialog = null;

    /**
     * Set by refresh and scheduleRefresh, then cleared by refreshList after it has rebuilt the
     * rows.
     */
    private boolean pendingRefresh = false;

    private final UpdateManager purchaseManager = UpdateManager.getInstance();

    /**
     * Holds the row chosen with button code 2 until one of the three pause-dialog listeners
     * consumes and clears it.
     */
    private PurchaseInfoItemContainer selectedItem = null;

    /**
     * True between refresh and reload; onStateRefresh and onItemRemoved ignore callbacks while it
     * is false.
     */
    private boolean resumed = false;

    @Override
    public void refresh() {
        // Marked before the callback is registered, so callbacks that arrive right after
        // registration are not dropped.
        resumed = true;
        if (retryTimer != null && !retryTimer.isRunning())
            retryTimer.start();
        pendingRefresh = true;
        // pendingRefresh was just set, so this call clears and rebuilds the rows before the
        // adapter is notified.
        refreshList();
        purchaseManager.setCallback(this);
        // When an upgrade is pending, the exit variant of the finish dialog is chosen if either
        // pause query returns true; the low-storage dialog is considered only when no upgrade is
        // pending.
        if (purchaseManager.shouldUpgrade()) {
            if (purchaseManager.isNuancePaused() || purchaseManager.isIstsPaused())
                DialogHelper.showDialog(adapter.getActivity(), this.downloadDoneExitDialog);
            else
                DialogHelper.showDialog(adapter.getActivity(), this.downloadDoneDialog);
        } else if (purchaseManager.hasReservedSpace()) {
            DialogHelper.showDialog(adapter.getActivity(), lowStorageDialog);
            // Called after the low-storage dialog is shown, following the reserved-space check.
            purchaseManager.markStorageChecked();
        }
    }

    @Override
    public void reload() {
        // Later onStateRefresh and onItemRemoved callbacks are ignored, and onItemUpdated no
        // longer rebuilds. The timer is only created in onCreateView, which must already have run.
        resumed = false;
        retryTimer.stop();
    }

    @Override
    public void onTimeout(CountdownTimer timer) {
        // pendingRefresh is normally false here, so each tick only calls notifyDataSetChanged to
        // redraw the existing rows.
        refreshList();
    }

    @Override
    public boolean hasMore() {
        // Opens the shopping-cart screen instead of loading more rows, so the method always
        // returns false.
        ActivityLauncher al = ActivityLauncher.getInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("TopActionBarId", R.string.purchase_menu);
        bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.purchaseContextName);
        bundle.putString("element_group_name", "Root");
        bundle.putString("element_pair_name", "Purchase");
        
        Bundle activityBundle = this.adapter.getActivity().getIntent().getExtras();
        // getExtras returns null when the intent carries no extras, and the flag then defaults to
        // false.
        boolean launchFromLoading = activityBundle != null ? activityBundle.getBoolean("launch_from_loading") : false;
        bundle.putBoolean("launch_from_loading", launchFromLoading);
        // With CLEAR_TOP and SINGLE_TOP, an existing shopping-cart instance in the task is reused
        // and the activities above it are removed.
        al.startActivityWithBundleAndFlags(this.adapter.getActivity(), bundle, ActivityLauncher.SHOPPING_CART_CLASS_NAME,
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return false;
    }

    @Override
    public void onCreateView() {
        // The superclass runs first; listeners are attached and visibility computed only when
        // group is non-null, while the timer, Handler and dialogs are always created.
        super.onCreateView();
        if (group != null) {
            attachDownloadListeners(group);
            attachInstalledListeners(group);
            attachUninstalledListeners(group);
            attachAddOnListeners(group);
            this.updateItemStates(group);
        }
        // Creating the Handler here binds it to the looper of the thread that calls onCreateView.
        retryTimer = new CountdownTimer(1000,this);
        this.retryTimer.start();
        handler = new Handler();
        createDialogs();
    }

    @Override
    public void onContainerClicked(PurchaseInfoItemContainer ct) {
        this.openPurchaseDetail(ct);
    }

    @Override
    public void onStateRefresh() {
        // Ignored before refresh and after reload.
        if (!resumed)
            return;

        // Calls markLowStorage before posting the dialog, which is chosen by the same pause test
        // as in refresh.
        purchaseManager.markLowStorage();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchaseManager.isNuancePaused() || purchaseManager.isIstsPaused())
                    DialogHelper.showDialog(adapter.getActivity(), downloadDoneExitDialog);
                else
                    DialogHelper.showDialog(adapter.getActivity(), downloadDoneDialog);
            }
        });
    }

    @Override
    public void onItemUpdated(PurchaseInfoItemContainer uic) {
        // The text is the item's display name followed by the download-failed string. The
        // notification and the toast are always shown, even while not resumed.
        String updateErrorMessage = uic.getDisplayName() + ResourceHelper.getInstance().getString(R.string.purchase_download_failed);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Passes the fixed id 12345671 and the "id_download" tag to the notification
                // helper.
                NotificationHelper.getInstance().showNotification(adapter.getActivity(), updateErrorMessage, 12345671, null, "id_download");
                ToastManager.getInstance().showTextToast(adapter.getActivity(), updateErrorMessage, 1);
                if (resumed)
                    scheduleRefresh();
            }
        });
    }

    @Override
    public void onItemRemoved(final PurchaseInfoItemContainer uic) {
        // Removals while not resumed are dropped; the rows are rebuilt at the next refresh.
        if (!resumed)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                scheduleRefresh();
            }
        });

    }

    /**
     * Shared by the container, item and installed-row callbacks, so every row opens the same
     * detail screen, keyed by the item's name and type.
     */
    private void openPurchaseDetail(PurchaseInfoItemContainer ct) {
        ActivityLauncher al = ActivityLauncher.getInstance();
        Bundle bundle = new Bundle();
        bundle.putString("purchase_info_unique_name", ct.getItemName());
        bundle.putInt("purchase_item_type", ct.getType());
        al.startActivityForTask(adapter.getActivity(), bundle, ActivityLauncher.MAP_INFO_CLASS_NAME);
    }

    @Override
    public void onItemAction(PurchaseInfoItemContainer ct, int buttonCode) {
        this.openPurchaseDetail(ct);
    }

    /**
     * Add-on rows use the same button codes and handling as download rows.
     */
    @Override
    public void onActionSelected(PurchaseInfoItemContainer item, int buttonCode) {
        onDownloadAction(item, buttonCode);
    }

    @Override
    public void onDownloadAction(final PurchaseInfoItemContainer item, int buttonCode) {
        // Code 0 only rebuilds; 4 and 3 download after online and network checks; 1 shows the
        // install prompt; 2 opens the pause/remove dialog. Any other code does nothing.
        switch (buttonCode) {
            case 0:
                this.scheduleRefresh();
                break;
            // download over the network after confirming the connection
            case 4:
                // When offline only a toast is shown, and no confirmation dialog appears.
                if (!ConnectionUtils.isOnlineAndReady(adapter.getActivity())) {
                    ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.no_internet,1);
                } else {
                    ConnectionUtils.confirmMobileDownload(adapter.getActivity(),
                            new ConnectionUtils.NetworkChoiceCallback() {
                                @Override
                                public void onProceed() {
                                    // A new download is checked with 0 extra bytes, and
                                    // startDownload runs only if the check passes.
                                    if (PurchaseInfoManager.checkStorageForContainer(adapter.getActivity(), item, 0L)) {
                                        purchaseManager.startDownload(item);
                                        scheduleRefresh();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                }
                break;
            // update over the network after confirming the connection and free space
            case 3:
                if (!ConnectionUtils.isOnlineAndReady(adapter.getActivity())) {
                    ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.no_internet, 1);
                } else {
                    ConnectionUtils.confirmMobileDownload(adapter.getActivity(),
                            new ConnectionUtils.NetworkChoiceCallback() {
                                @Override
                                public void onProceed() {
                                    Polnav6.IDownload item1 = item.getDownload();
                                    long updateSize;
                                    // Without a download object the update stops silently, with no
                                    // toast and no rebuild.
                                    if (item1 == null)
                                        return;
                                    // For an update the download's own size is passed as the extra
                                    // space the storage check must allow for.
                                    updateSize = (long)item1.getDownloadSize();
                                    if (PurchaseInfoManager.checkStorageForContainer(adapter.getActivity(), item, updateSize)) {
                                        purchaseManager.startDownload(item);
                                        scheduleRefresh();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                }
                break;
            case 1:
                DialogHelper.showDialog(adapter.getActivity(), installPromptDialog);
                break;
            // ask whether to pause or remove the running update
            case 2:
                // The item is stored before the dialog opens so the pause and remove listeners
                // know which download to act on.
                selectedItem = item;
                DialogHelper.showDialog(adapter.getActivity(), pauseUpdateDialog);
                break;
        }
    }

    private void scheduleRefresh() {
        // Forces a full rebuild at once rather than waiting for the next timer tick.
        pendingRefresh = true;
        this.refreshList();
    }

    /**
     * Runs once from onCreateView; each dialog needs the adapter's activity to exist.
     */
    private void createDialogs() {
        pauseUpdateDialog = createPauseUpdateDialog();
        downloadDoneDialog = createDownloadDoneDialog();
        installPromptDialog = createInstallPromptDialog();
        lowStorageDialog = createLowStorageDialog();
        downloadDoneExitDialog = createDownloadDoneExitDialog();
    }

    /**
     * A full rebuild happens only when pendingRefresh is set: the list is cleared, visibility is
     * recomputed, rows are rebuilt, and then the flag is reset. The adapter is always notified, so
     * the once-per-tick calls from onTimeout only redraw the existing rows.
     */
    private void refreshList() {
        if (pendingRefresh) {
            elements.clear();
            // Visibility must be recomputed before addVisibleElements, which picks rows using
            // those flags.
            this.updateItemStates(group);
            this.addVisibleElements(elements, group);
            pendingRefresh = false;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reaches rows nested in collapsible subgroups only; children of a non-collapsible group never
     * get this listener. The three methods below walk the tree the same way.
     */
    private void attachDownloadListeners(ElementGroup rootGrp) {
        int widgetCnt = rootGrp.getElementCount();
        for (int i = 0; i < widgetCnt; ++i) {
            Element w = rootGrp.getElement(i);
            if (w instanceof ElementDownload)
                ((ElementDownload) w).setListener(this);
            if (w instanceof ElementGroup && ((ElementGroup) w).isCollapsible())
                this.attachDownloadListeners((ElementGroup) w);
        }
    }

    /**
     * Same walk as attachDownloadListeners, for installed rows.
     */
    private void attachInstalledListeners(ElementGroup rootGrp) {
        int widgetCnt = rootGrp.getElementCount();
        for (int i = 0; i < widgetCnt; ++i) {
            Element w = rootGrp.getElement(i);
            if (w instanceof ElementInstalled)
                ((ElementInstalled) w).setListener(this);
            if (w instanceof ElementGroup && ((ElementGroup) w).isCollapsible())
                this.attachInstalledListeners((ElementGroup) w);
        }
    }

    /**
     * Same walk, for uninstalled rows.
     */
    private void attachUninstalledListeners(ElementGroup rootGrp) {
        int widgetCnt = rootGrp.getElementCount();
        for (int i = 0; i < widgetCnt; ++i) {
            Element w = rootGrp.getElement(i);
            if (w instanceof ElementUninstalled)
                ((ElementUninstalled) w).setListener(this);
            if (w instanceof ElementGroup && ((ElementGroup) w).isCollapsible())
                this.attachUninstalledListeners((ElementGroup) w);
        }
    }

    /**
     * Same walk, for add-on rows.
     */
    private void attachAddOnListeners(ElementGroup rootGrp) {
        int widgetCnt = rootGrp.getElementCount();
        for (int i = 0; i < widgetCnt; ++i) {
            Element w = rootGrp.getElement(i);
            if (w instanceof ElementAddOnPurchaseItem)
                ((ElementAddOnPurchaseItem) w).setListener(this);
            if (w instanceof ElementGroup && ((ElementGroup) w).isCollapsible())
                this.attachAddOnListeners((ElementGroup) w);
        }
    }

    /**
     * Sets each row's visibility and returns true if any row or collapsible subgroup below is
     * shown; the group's own visibility follows that result. Example: one hidden download row plus
     * one shown installed row gives true, so the group is set to 1.
     */
    private boolean updateItemStates(ElementGroup rootGrp) {
        int widgetCnt = rootGrp.getElementCount();
        boolean shouldShowGrp = false;
        boolean shouldShow;
        PurchaseInfo info;
        for (int i = 0; i < widgetCnt; ++i) {
            Element w = rootGrp.getElement(i);
            // Every element receives appContext, including types without a visibility rule.
            w.setPolnavApp(appContext);

            if (w instanceof ElementDownload) {
                info = ((ElementDownload) w).getPurchaseInfo();
                if ((info instanceof MapInfoItem)) {
                    shouldShow = info instanceof MapInfoItem && ((MapInfoItem) info).isVisible();
                } else {
                    // A non-map download row is shown only if rank is non-zero, score is neither 6
                    // nor 4, and the primary purchase's availability is non-zero. Example: rank 2,
                    // score 3, availability 1 is shown; score 4 is hidden.
                    ScheduleEntry e = ((ElementDownload) w).getPurchaseInfo().getRecord();
                    shouldShow = (e.getRank() != 0 && e.getScore() != 6 && e.getScore() != 4 && ((ElementDownload) w).getPurchaseInfo().getPrimaryItem().getPurchase().getAvailability() != 0);
                }
                ((ElementDownload) w).setVisible(shouldShow ? 1 : 0);
                shouldShowGrp = shouldShowGrp || shouldShow;
            }

            if (w instanceof ElementInstalled) {
                info = ((ElementInstalled) w).getPurchaseInfo();
                if ((info instanceof MapInfoItem))
                    shouldShow = ((MapInfoItem)info).isPurchasable();
                else {
                    // A non-map installed row is hidden for scores 0, 6 and 5. Example: score 2 is
                    // shown.
                    int score = ((ElementInstalled) w).getPurchaseInfo().getRecord().getScore();
                    shouldShow = (score != 0 && score != 6 && score != 5);
                }
                ((ElementInstalled) w).setVisible(shouldShow ? 1 : 0);
                shouldShowGrp = shouldShowGrp || shouldShow;
                // This override runs after the row has already counted toward shouldShowGrp, so
                // the group can stay visible even when this row is forced hidden.
                if (((ElementInstalled)w).getPurchaseInfo().getRecord().getCode().equals("tts_chinese_NUANCE") && !PurchaseInfoManager.getInstance().hasNuancePurchase())
                    ((ElementInstalled) w).setVisible(0);
            }

            if (w instanceof ElementUninstalled) {
                info = ((ElementUninstalled) w).getPurchaseInfo();
                if ((info instanceof MapInfoItem))
                    shouldShow = ((MapInfoItem)info).isSubscription();
                else
                    shouldShow = (((ElementUninstalled) w).getPurchaseInfo().getRecord().getScore() == 6 && ((ElementUninstalled) w).getPurchaseInfo().getPrimaryItem().getPurchase().getAvailability() != 0);
                ((ElementUninstalled) w).setVisible(shouldShow ? 1 : 0);
                shouldShowGrp = shouldShowGrp || shouldShow;
            }

            if (w instanceof ElementAddOnPurchaseItem) {
                // Add-on rows are shown only when canUpgrade is true.
                shouldShow = ((ElementAddOnPurchaseItem) w).getAddOnItem().canUpgrade();
                ((ElementAddOnPurchaseItem) w).setVisible(shouldShow ? 1 : 0);
                shouldShowGrp = shouldShowGrp || shouldShow;
            }

            if (w instanceof ElementGroup && ((ElementGroup) w).isCollapsible()) {
                // The recursive call also sets the subgroup's own visibility before its result is
                // merged here.
                shouldShow = this.updateItemStates((ElementGroup) w);
                shouldShowGrp = shouldShowGrp || shouldShow;
            }
        }

        rootGrp.setVisible(shouldShowGrp ? 1 : 0);
        return shouldShowGrp;
    }

    @Override
    public void onInstalledAction(PurchaseInfoItemContainer item, int buttonCode) {
        this.openPurchaseDetail(item);
    }

    /**
     * This and the following setters, plus selectItem, are empty, so the views passed in are never
     * used by this context.
     */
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
    public void setFooter(LinearLayout footer) {

    }

    @Override
    public void setImageView(ImageView imageView) {

    }

    @Override
    public void setTitleView(TextView titleView) {

    }

    @Override
    public void setBottomBar(LinearLayout bottomBar) {

    }

    @Override
    public void setListLayout(LinearLayout listLayout) {

    }

    @Override
    public void selectItem(int position) {

    }

    /**
     * Assigned in createDialogs, alongside the other dialogs.
     */
    private Dialog pauseUpdateDialog = null;

    /**
     * Pauses the stored item if there is one, then clears the selection, rebuilds and dismisses
     * the dialog.
     */
    private final View.OnClickListener pauseUpdateListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (selectedItem != null)
                purchaseManager.pauseDownload(selectedItem);
            selectedItem = null;
            scheduleRefresh();
            DialogHelper.dismissDialog(adapter.getActivity(), pauseUpdateDialog);
        }
    };

    /**
     * Same steps as pauseUpdateListener, but cancelDownload is called on the stored item.
     */
    private final View.OnClickListener removeUpdateListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (selectedItem != null)
                purchaseManager.cancelDownload(selectedItem);
            selectedItem = null;
            scheduleRefresh();
            DialogHelper.dismissDialog(adapter.getActivity(), pauseUpdateDialog);
        }
    };

    /**
     * Back only clears the selection and closes the dialog, without any rebuild.
     */
    private final View.OnClickListener cancelUpdateListener = new View.OnClickListener() {
        public void onClick(View v) {
            selectedItem = null;
            DialogHelper.dismissDialog(adapter.getActivity(), pauseUpdateDialog);
        }
    };

    private Dialog createPauseUpdateDialog() {
        // The three buttons map in order to the pause, remove and back listeners.
        final Dialog popup = DialogHelper.createThreeOptionDialog(adapter.getActivity(),
                R.string.purchase_data_update,
                R.string.purchase_data_pause_update_message,
                R.string.purchase_pause_update,
                R.string.purchase_remove_update,
                R.string.back,
                pauseUpdateListener, removeUpdateListener,
                cancelUpdateListener);
        return popup;
    }

    private Dialog createDownloadDoneDialog() {
        // Shares exitDialogListener and its message with the install prompt; only the title
        // differs.
        final Dialog popup = DialogHelper.createConfirmDialog(adapter.getActivity(),
                R.string.purchase_download_finish,
                R.string.purchase_download_finish_message,
                exitDialogListener);
        return popup;
    }

    private Dialog createInstallPromptDialog() {
        final Dialog popup = DialogHelper.createConfirmDialog(adapter.getActivity(),
                R.string.purchase_install_program,
                R.string.purchase_download_finish_message,
                exitDialogListener);
        return popup;
    }

    /**
     * Acts only on the positive button. As task root, the activity finishes and the application
     * exits; otherwise it finishes with result 1001 so the caller can react.
     */
    private final DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Activity a = adapter.getActivity();
                    if (a.isTaskRoot()) {
                        a.finish();
                        MobileApplication.getInstance().exitApplication();
                    } else {
                        a.setResult(1001);
                        a.finish();
                    }
                    break;
            }

        }
    };

    private Dialog createLowStorageDialog() {
        // The needed and available sizes are read while the dialog is being built in onCreateView,
        // so later changes are not reflected when it is shown.
        String storageCheckResult = ResourceHelper.getInstance().getString(R.string.upgrade_low_space_message) + "\n";
        storageCheckResult += ResourceHelper.getInstance().getString(R.string.purchase_storage_need_size) + StorageUtils.formatSize(UpdateManager.getInstance().getReservedBytes()) + "\n";
        storageCheckResult += ResourceHelper.getInstance().getString(R.string.purchase_storage_avaliable_size) + StorageUtils.formatSize(StorageUtils.getAvailableBytes(MobileApplication.storagePath)) + "\n";
        final Dialog popup = DialogHelper.createOneButtonTextDialog(adapter.getActivity(),
                ResourceHelper.getInstance().getString(R.string.message_title),
                storageCheckResult);
        return popup;
    }


    /**
     * Same finish-or-exit steps as exitDialogListener, but as a View listener for the one-button
     * dialog.
     */
    private final View.OnClickListener finishActivityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (adapter.getActivity().isTaskRoot()) {
                adapter.getActivity().finish();
                MobileApplication.getInstance().exitApplication();
            } else {
                adapter.getActivity().setResult(1001);
                adapter.getActivity().finish();
            }
        }
    };

    /**
     * Shown instead of the confirm version when either pause query in UpdateManager returns true.
     */
    private Dialog createDownloadDoneExitDialog() {
        final Dialog popup = DialogHelper.createOneButtonDialogWithListener(adapter.getActivity(),
                R.string.purchase_download_finish,
                R.string.purchase_download_finish_message,
                finishActivityListener);
        return popup;
    }

}
