/*
 * Runs a setup wizard as a pager of settings pages followed by a summary page, then downloads
 * whatever the chosen settings need before handing control back to its caller. The wizard model
 * supplies the pages; the pager adapter only exposes pages up to the first required page that is
 * still incomplete, and the toolbar swaps Prev, Next and Finish actions to match the current
 * position. Finish writes plain settings straight to configuration and queues voice and map items
 * in pendingSteps. startDownloadFlow first requires a map-update subscription, offering a purchase
 * or a redeem code, then works through the queue one head item at a time. Each step handler
 * removes the head when its download ends and calls startDownloadFlow again, until the queue is
 * empty and the activity finishes with a result.
 */
package com.dorritec.polnav.mobile.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.android.wizardpager.wizard.model.Page;
import com.dorritec.android.wizardpager.wizard.model.WizardItem;
import com.dorritec.android.wizardpager.wizard.model.WizardModel;
import com.dorritec.android.wizardpager.wizard.model.WizardModelListener;
import com.dorritec.android.wizardpager.wizard.ui.PageHost;
import com.dorritec.android.wizardpager.wizard.ui.StepPagerStrip;
import com.dorritec.android.wizardpager.wizard.ui.SummaryFragment;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.StorageUtils;
import com.dorritec.polnav.mobile.comm.ZipExtractor;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.BusinessPartnerManager;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.FileManager;
import com.dorritec.polnav.mobile.manager.NotificationHelper;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseInfoItemContainer;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.quickdialog.ElementMultipleOption;
import com.dorritec.polnav.mobile.quickdialog.ElementOption;
import com.dorritec.polnav.mobile.quickdialog.ElementOptionItem;
import com.dorritec.polnav.mobile.quickdialog.ElementOptionItemVoice;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.wizard.MobileWizardModel;

import toolbar.ToolBarAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WizardActivity extends FragmentActivity implements PageHost, SummaryFragment.Callbacks,
        WizardModelListener, CountdownTimer.TimeoutListener {
    private ViewPager viewPager;
    private MyPagerAdapter pagerAdapter;
    /**
     * Set when the user jumps back from the summary through editPage; while set, Next jumps
     * straight to the last reachable page instead of one step forward. Cleared when the user
     * changes page any other way.
     */
    private boolean reversed;
    /**
     * True between onResume and onStop; the download callbacks return early while it is false, so
     * a stopped activity neither resumes downloads nor shows dialogs.
     */
    private boolean resumed;

    /**
     * Catalog entry of the map download in progress; set by handlePurchaseStep and polled by
     * onTimeout for its download state and progress.
     */
    private PurchaseInfo purchaseInfo;
    private ToolBar toolBar;

    /**
     * Keys of the wizard items that need a download. Index 0 routes to handleVoiceStep and index 1
     * to handlePurchaseStep in startDownloadFlow.
     */
    private final String[] stepKeys = new String[] { "voice_language", "purchase_free_map" };
    private UpdateManager downloadManager = null;
    private Handler handler;
    /**
     * Calls onTimeout while a map download runs, to push progress into the dialog and
     * notification; started in handlePurchaseStep and stopped by the download callbacks.
     */
    private CountdownTimer downloadMonitor;
    private WizardModel wizardModel;
    private StepPagerStrip stepStrip;
    private List<Page> pages;
    /**
     * Queue of download items filled by the Finish action. The head is the step in progress and is
     * removed only when that step completes or its target cannot be resolved.
     */
    private List<WizardItem> pendingSteps;
    /**
     * Copy of stepKeys used for the membership test in the Finish action.
     */
    private List<String> handledStepKeys;

    private PrevAcion prevAction = null;
    private NextAcion nextAction = null;
    private FinishAcion finishAction = null;

    /**
     * Tells the page-change listener that the switch came from editPage, so it keeps reversed set
     * and skips its own button update.
     */
    private boolean navigating;

    private DialogHelper.ProgressDialog2 progressDialog;

    /**
     * Runs after a billing flow. On success it marks the first bought product as purchased,
     * refreshes the catalog and purchase elements, and re-enters startDownloadFlow so the
     * subscription check runs again; a failed purchase does nothing further.
     */
    private final BillingClientManager.PurchaseCallback billingListener = new BillingClientManager.PurchaseCallback() {
        @Override
        public void onPurchaseResult(boolean bSuccess, Purchase purchase) {
            if (bSuccess) {
                // Only the first product of the purchase is used, and its info entry must exist in
                // the catalog.
                String sku = purchase.getProducts().get(0);
                PurchaseInfo root = PurchaseInfoManager.getInstance().getPurchaseInfo();
                root.findItem(sku).onPurchased(WizardActivity.this, root.findByUniqueMapArea(sku));
                root.refresh();
                PurchaseInfoManager.getInstance().updatePurchaseElements();
                startDownloadFlow();
            }
        }
    };

    /**
     * Receives map download events from the UpdateManager. Each handler returns early while the
     * activity is not resumed.
     */
    private final UpdateManager.UpdateCallback downloadListener = new UpdateManager.UpdateCallback() {
        @Override
        public void onStateRefresh() {
            if (!resumed) {
                return;
            }
            // A state refresh restarts every paused download.
            downloadManager.resumeAllDownloads(WizardActivity.this);
        }

        @Override
        public void onItemUpdated(PurchaseInfoItemContainer purchase) {
            if (!resumed) {
                return;
            }
            // Posted to the UI thread because it touches dialogs. This event stops progress
            // polling, closes the progress dialog and offers resume or cancel through the failure
            // dialog; the step stays queued, so Resume retries it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloadMonitor.stop();

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    showDownloadFailedDialog();
                }
            });
        }

        @Override
        public void onItemRemoved(final PurchaseInfoItemContainer purchase) {
            if (!resumed) {
                return;
            }
            // This event ends the current map step: polling stops, the head of the queue is
            // dropped and the flow moves on to the next step or finishes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloadMonitor.stop();

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (!pendingSteps.isEmpty()) {
                        pendingSteps.remove(0);
                    }

                    startDownloadFlow();
                }
            });
        }

    };
    PurchaseInfo pendingPurchase = null;
    /**
     * Loading dialog shown while a redeem code is verified; created once in onBusy and reused for
     * later checks.
     */
    private Dialog progressVerDialog = null;
    /**
     * Handles redeem-code verification results; it is registered only when the user picks the
     * redeem option in startDownloadFlow. Each handler switches to the UI thread first because it
     * touches dialogs, and onResult and onRetry close the loading dialog before anything else.
     */
    BusinessPartnerManager.Callback partnerListener = new BusinessPartnerManager.Callback() {
        @Override
        public void onResult(int scenarioId) {
            Log.d("WizardActivity", "BusinessPartnerManager CALLBACK Login = " + scenarioId);
            WizardActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (WizardActivity.this.progressVerDialog != null) {
                        DialogHelper.dismissDialog(WizardActivity.this, WizardActivity.this.progressVerDialog);
                    }

                    // Scenario 1 refreshes the catalog and resumes the download flow. Scenario 8
                    // asks for a restart. Every other id shows a message. Only scenario 5 asks for
                    // confirmation before login().
                    if (scenarioId == 1) {
                        // A successful redeem refreshes the catalog and purchase elements, then
                        // re-enters startDownloadFlow so the subscription check can pass.
                        PurchaseInfoManager.getInstance().getPurchaseInfo().refresh();
                        PurchaseInfoManager.getInstance().updatePurchaseElements();
                        startDownloadFlow();
                    } else if (scenarioId == 8) {
                        DialogHelper.showOneButtonDialogWithListener(
                                WizardActivity.this, R.string.restart_application,
                                R.string.redeem_code_auth_content_update,
                                view -> {
                                    // As task root the activity has no caller to return to, so the
                                    // whole application restarts; otherwise the caller receives
                                    // result 1001 and the activity finishes.
                                    if (isTaskRoot()) {
                                        WizardActivity.this.finish();
                                        MobileApplication.getInstance().restartApplication();
                                    } else {
                                        WizardActivity.this.setResult(1001);
                                        WizardActivity.this.finish();
                                    }
                                }
                        );
                    } else {
                        String title = WizardActivity.this.getString(R.string.redeem_code);
                        int bDialogType = 0;
                        String descriptiveText;

                        // Maps each scenario id to a message. Id 6 and every unlisted id give an
                        // empty message. Example: id 4 shows the expiry message in a single-button
                        // dialog whose button only closes it.
                        switch (scenarioId) {
                            case 3:
                                descriptiveText = WizardActivity.this.getString(R.string.redeem_code_auth_fail_no_exist);
                                break;
                            case 4:
                                descriptiveText = WizardActivity.this.getString(R.string.redeem_code_auth_fail_expire);
                                break;
                            case 5:
                                descriptiveText = WizardActivity.this.getString(R.string.redeem_code_auth_fail_duplicate_confirm);
                                bDialogType = 1;
                                break;
                            case 6:
                            default:
                                descriptiveText = "";
                                break;
                            case 7:
                                descriptiveText = WizardActivity.this.getString(R.string.redeem_code_auth_fail_unsupport);
                                break;
                            case 9:
                                descriptiveText = "LICENSE_NOT_GRANTED";
                                break;
                            case 10:
                                descriptiveText = WizardActivity.this.getString(R.string.redeem_code_auth_fail_with_grant);
                                break;
                            case 0:
                                descriptiveText = WizardActivity.this.getString(R.string.redeem_code_auth_fail);
                                break;
                        }

                        // Only the duplicate case asks a question: confirming calls login(),
                        // cancelling does nothing.
                        if (bDialogType == 1) {
                            DialogHelper.showTwoButtonTextDialog(
                                    WizardActivity.this, title, descriptiveText,
                                    WizardActivity.this.getString(R.string.confirm),
                                    WizardActivity.this.getString(R.string.cancel),
                                    (DialogInterface.OnClickListener)(dlg, which) -> {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            BusinessPartnerManager.getInstance().login();
                                        }
                                    }
                            );
                        } else {
                            DialogHelper.showOneButtonTextDialogWithListener(
                                    WizardActivity.this, title, descriptiveText,
                                    v -> {}
                            );
                        }
                    }

                }
            });
        }

        @Override
        public void onBusy() {
            WizardActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The loading dialog is created on the first busy signal and shown again on
                    // later ones.
                    if (WizardActivity.this.progressVerDialog == null) {
                        WizardActivity.this.progressVerDialog = DialogHelper.createLoadingDialog(WizardActivity.this, R.string.verifying_wait);
                    }
                    DialogHelper.showDialog(WizardActivity.this, WizardActivity.this.progressVerDialog);
                }
            });
        }

        @Override
        public void onRetry(int nStatusCode) {
            Log.d("WizardActivity", "BusinessPartnerManager CALLBACK onRetry nStatusCode=" + nStatusCode);
            WizardActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (WizardActivity.this.progressVerDialog != null) {
                        DialogHelper.dismissDialog(WizardActivity.this, WizardActivity.this.progressVerDialog);
                    }

                    // Status 2 only closes the loading dialog; every other status shows a message
                    // and then a restart prompt.
                    if (nStatusCode == 2) {
                        return;
                    }

                    String strTitle = WizardActivity.this.getString(R.string.redeem_code);
                    String strMsg = WizardActivity.this.getString(R.string.redeem_code_auth_fail);
                    // Unlisted status codes keep the generic failure message set just above.
                    if (nStatusCode == 5) {
                        strMsg = WizardActivity.this.getString(R.string.redeem_code_auth_fail_duplicate);
                    } else if (nStatusCode == 4) {
                        strMsg = WizardActivity.this.getString(R.string.redeem_code_auth_fail_expire);
                    } else if (nStatusCode == 8) {
                        strMsg = WizardActivity.this.getString(R.string.redeem_code_auth_content_update);
                    } else if (nStatusCode == 10) {
                        strMsg = WizardActivity.this.getString(R.string.redeem_code_auth_fail_with_grant);
                    } else if (nStatusCode == 3) {
                        strMsg = WizardActivity.this.getString(R.string.redeem_code_auth_fail_no_exist);
                    }

                    DialogHelper.showOneButtonTextDialogWithListener(
                            WizardActivity.this, strTitle, strMsg,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // After the message is acknowledged, a second dialog leads to
                                    // a restart, with the same task-root rule as scenario 8 in
                                    // onResult.
                                    DialogHelper.showOneButtonDialogWithListener(
                                            WizardActivity.this, R.string.message_title,
                                            R.string.restart_application,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (isTaskRoot()) {
                                                        WizardActivity.this.finish();
                                                        MobileApplication.getInstance().restartApplication();
                                                    } else {
                                                        WizardActivity.this.setResult(1001);
                                                        WizardActivity.this.finish();
                                                    }
                                                }
                                            }
                                    );
                                }
                            });
                }
            });
        }

        @Override
        public void onError(int errorCode) {
            Log.d("WizardActivity", "BusinessPartnerManager CALLBACK onError");
        }
    };

    /**
     * The flags bring the existing WizardActivity instance to the front instead of stacking a new
     * one, so the progress notification returns to the running wizard. The intent is immutable, so
     * nothing can fill it in later.
     */
    private PendingIntent createRelaunchIntent() {
        Intent intent = new Intent(this, WizardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Pads the view by the system bar insets so content stays clear of the status and navigation
     * bars; the insets are returned unconsumed so child views still receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets nav = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(nav.left, nav.top, nav.right, nav.bottom);
        return insets;
    }

    private void showDownloadFailedDialog() {
        // Either button refreshes application state first. Resume re-enters startDownloadFlow only
        // when a network is connected, otherwise the same dialog reappears; Cancel finishes the
        // activity.
        DialogHelper.showTwoButtonDialog(
                this, R.string.wizard_can_not_download_title,
                R.string.wizard_can_not_download_message,
                R.string.resume, R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        MobileApplication.getInstance().refreshState();
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            if(ConnectionUtils.isNetworkConnected(WizardActivity.this))
                                startDownloadFlow();
                            else
                                showDownloadFailedDialog();
                        } else if (button == DialogInterface.BUTTON_NEGATIVE) {
                            finish();
                        }
                    }
                });
    }

    @Override
    public Page findPage(String key) {
        return wizardModel.getPage(key);
    }

    /**
     * Called when the model's page list changes and once from onCreate. The strip gets one extra
     * step for the summary page, and the reachable range is recomputed before the adapter and
     * buttons are refreshed.
     */
    @Override
    public void onPagesChanged() {
        pages = wizardModel.getPages();
        updateCurrentPage();
        stepStrip.setPageCount(pages.size() + 1);

        pagerAdapter.notifyDataSetChanged();
        updateNavButtons();
    }

    /**
     * Acts only when a step is queued and the current catalog entry has a download. In state 0 it
     * pushes percentage progress into the notification and dialog; in states 1 and 2 it stops
     * polling and clears the running notification.
     */
    @Override
    public void onTimeout(CountdownTimer countdownTimer) {
        Polnav6.IDownload download = purchaseInfo.getDownload();
        if(download == null) return;
        if (pendingSteps.size() > 0) {
            if (download.getDownloadState() == 0) {
                int progress = (int) (download.getDownloadSize() / download.getFileSize() * 100.0);
                if (progress < 100) {
                    // The notification only shows while progress is below 100 and carries an
                    // intent back to this activity.
                    PendingIntent returnIntent = createRelaunchIntent();
                    NotificationHelper.getInstance().showDownloadProgress(this, 100, progress, false, returnIntent);
                }

                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            } else if (download.getDownloadState() == 1 || download.getDownloadState() == 2) {
                downloadMonitor.stop();
                NotificationHelper.getInstance().cancelRunning();
            }
        }
    }

    @Override
    public WizardModel getWizardModel() {
        return wizardModel;
    }

    @Override
    public void onPageChanged(Page page) {
        // Only changes to required pages can move the reachable limit, so other pages skip the
        // recount.
        if (page.isRequired()) {
            if (updateCurrentPage()) {
                pagerAdapter.notifyDataSetChanged();
                updateNavButtons();
            }
        }
    }

    // Limits the pager to the first required page that is not completed yet.
    private boolean updateCurrentPage() {
        // The default of size + 1 makes every page plus the summary reachable. Example: with 3
        // pages where page 1 is required and incomplete, currPage is 1 and getCount gives min(2,
        // 4) = 2, so pages 0 and 1 show; once it is completed, currPage is 4 and getCount gives
        // min(5, 4) = 4, adding the summary.
        int currPage = pages.size() + 1;
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if (page.isRequired() && !page.isCompleted()) {
                currPage = i;
                break;
            }
        }

        // Returns true only when the limit moved, so callers refresh the adapter and buttons just
        // then.
        if (pagerAdapter.getFragmentCount() != currPage) {
            pagerAdapter.setFragmentCount(currPage);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A restored instance does not rebuild the wizard: it reports 1001 and finishes.
        // super.onCreate still has to run, and passing null keeps the fragment manager from
        // restoring old page fragments.
        if (savedInstanceState != null) {
            setResult(1001);
            finish();
            super.onCreate(null);
            return;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.wizard_activity);

        // Pad the content by the system window insets
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> applyWindowInsets(v, insets));
        }

        MobileApplication.getInstance().refreshState();
        downloadManager = UpdateManager.getInstance();

        // The first page layout is applied by the explicit onPagesChanged call at the end of
        // onCreate, once the pager, adapter and strip exist.
        wizardModel = new MobileWizardModel(this);
        wizardModel.addListener(this);

        toolBar = (ToolBar) findViewById(R.id.wizard_activity_toolbar);
        // Bounds are set by hand because a Drawable has empty bounds until it is given some, and
        // would then draw nothing.
        Drawable btnBgSelector = getResources().getDrawable(R.drawable.wizard_btn_bg_selector);
        btnBgSelector.setBounds(0,0, btnBgSelector.getMinimumWidth(), btnBgSelector.getMinimumHeight());
        toolBar.setBtnBgColor(btnBgSelector);
        toolBar.setBtnTextColor(ContextCompat.getColor(WizardActivity.this, R.color.light_grey));
        toolBar.setBtnSplitColor(ContextCompat.getColor(WizardActivity.this, R.color.light_grey));

        nextAction = new NextAcion();
        prevAction = new PrevAcion();
        finishAction = new FinishAcion();

        // Only Next is added at start, matching position 0 in updateNavButtons.
        toolBar.addAction(nextAction);

        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.wizard_activity_pager);
        viewPager.setAdapter(pagerAdapter);

        stepStrip = (StepPagerStrip) findViewById(R.id.wizard_activity_strip);
        stepStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onStepSelected(int position) {
                // A tap beyond the reachable pages selects the last reachable one. Example: with 2
                // reachable pages, tapping step 4 selects position 1.
                position = Math.min(pagerAdapter.getCount() - 1, position);
                if (viewPager.getCurrentItem() != position) {
                    viewPager.setCurrentItem(position);
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                stepStrip.setCurrentPage(position);

                // A switch started by editPage keeps reversed and leaves the button update to
                // editPage; any other switch clears reversed and updates the buttons here.
                if (navigating) {
                    navigating = false;
                } else {
                    reversed = false;
                    updateNavButtons();
                }
            }
        });

        handler = new Handler();
        downloadMonitor = new CountdownTimer(10 * 60, this);

        pendingSteps = new ArrayList<WizardItem>();
        handledStepKeys = new ArrayList<String>();
        Collections.addAll(handledStepKeys, stepKeys);

        // Makes this activity the UpdateManager's listener for map download events.
        downloadManager.setCallback(downloadListener);

        onPagesChanged();
        updateNavButtons();
        // Keeps the screen on while the wizard and its downloads are in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // Every field is null-checked because an instance finished early in onCreate never created
        // them. All notifications are cancelled with the activity.
        super.onDestroy();

        if (wizardModel != null) {
            wizardModel.removeListener(this);
            wizardModel = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            DialogHelper.dismissDialog(this, progressDialog);
        }
        if (downloadMonitor != null) {
            downloadMonitor.stop();
        }
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
        NotificationHelper.getInstance().cancelAll();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismisses the download dialog so it does not outlive the visible activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            DialogHelper.dismissDialog(this, progressDialog);
        }
    }

    @Override
    protected void onResume() {
        // resumed is cleared in onStop rather than onPause, so download events during a partial
        // pause are still handled.
        resumed = true;
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The model state is stored under the key model.
        Bundle bundle = wizardModel.saveState();
        outState.putBundle("model", bundle);
    }

    @Override
    protected void onStop() {
        resumed = false;
        super.onStop();
    }

    @Override
    public void editPage(String pageKey) {
        // Searches from the last page back, so the last page with that key wins; an unknown key
        // does nothing. navigating and reversed are set before the jump so the page listener keeps
        // reversed set.
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i).getKey().equals(pageKey)) {
                navigating = true;
                reversed = true;
                viewPager.setCurrentItem(i);
                updateNavButtons();
                return;
            }
        }
    }

    private void updateNavButtons() {
        // Position pages.size() is the summary and gets Prev and Finish; the first page gets Next
        // only; every other page gets both.
        int position = viewPager.getCurrentItem();
        if (position == pages.size()) {
            toolBar.clearActions();
            toolBar.addAction(prevAction);
            toolBar.addAction(finishAction);
        } else if (position == 0) {
            toolBar.clearActions();
            toolBar.addAction(nextAction);
        } else {
            toolBar.clearActions();
            toolBar.addAction(prevAction);
            toolBar.addAction(nextAction);
        }
    }

    private void startDownloadFlow() {
        // Central step of the download loop, re-entered after every finished or skipped step.
        // Without a map-update subscription it offers a purchase on confirm or a redeem code on
        // the other button and returns; a successful purchase or redeem calls it again.
        if (!MobileApplication.getInstance().hasMapUpdateSubscription()) {
            Log.d("DIALOG", "20260318 WizardActivity doDownload");

            DialogHelper.showTwoButtonDialog(
                    WizardActivity.this, R.string.message_title,
                    R.string.msg_no_subscribe_map_update_service,
                    R.string.confirm, R.string.redeem_code_license,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                BusinessPartnerManager.getInstance().setCallback(partnerListener);
                                DialogHelper.showEditTextDialog(
                                        WizardActivity.this, ResourceHelper.getInstance().getString(R.string.redeem_code),
                                        "", R.string.check_business_partner_license_msg, R.string.redeem,
                                        new DialogHelper.TextInputCallback() {
                                            @Override
                                            public void onResult(DialogInterface dlg, int which, String input) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    BusinessPartnerManager.getInstance().startRedeem(input, 0);
                                                }
                                            }
                                        }, false);
                            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Only the one fixed subscription product is offered; if the
                                // catalog lacks it, the dialog just closes.
                                PurchaseItem item = PurchaseInfoManager.getInstance().getPurchaseInfo().findItem("taiwan_map_update_sub_1y");
                                if (item != null)
                                    BillingClientManager.getInstance().launchPurchase(
                                            WizardActivity.this,
                                            item, billingListener);
                            }
                        }
                    }
            );
            return;
        }

        // With the queue empty the wizard is done: the caller receives result 1009 with an intent
        // for LoadingScreenActivity carrying the codes 1009 and 1001, and the activity finishes.
        if (pendingSteps.isEmpty()) {
            Intent loadingIntent = new Intent(this, LoadingScreenActivity.class);
            loadingIntent.putExtra("intent_request_code", 1009);
            loadingIntent.putExtra("result_action_code", 1001);
            setResult(1009, loadingIntent);
            finish();
            return;
        }

        // The progress dialog is created once and shared by the voice and map steps.
        if (progressDialog == null) {
            progressDialog = DialogHelper.createProgressDialog(this, R.string.voice_language_download);
        }

        // Every queued key comes from stepKeys, so one of the two branches runs for the head.
        WizardItem pendingStep = pendingSteps.get(0);
        String stepKey = pendingStep.getKey();

        if (stepKey.equals(stepKeys[0])) {
            handleVoiceStep(pendingStep);
        } else if (stepKey.equals(stepKeys[1])) {
            handlePurchaseStep(pendingStep);
        }
    }

    private void handlePurchaseStep(WizardItem pendingStep) {
        // The step value is the catalog entry's unique name; an entry that cannot be found is
        // dropped from the queue and the flow moves on.
        purchaseInfo = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName(pendingStep.getValue());
        if (purchaseInfo == null) {
            if (!pendingSteps.isEmpty()) {
                pendingSteps.remove(0);
            }
            startDownloadFlow();
            return;
        }

        // Lets the user confirm the download on the current connection; cancelling ends the
        // wizard.
        ConnectionUtils.confirmMobileDownload(WizardActivity.this, new ConnectionUtils.NetworkChoiceCallback() {
            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onProceed() {
                ScheduleEntry entry = purchaseInfo.getRecord();

                if (entry != null) {
                    // Required space is the record's groupId plus total minus offset. Example:
                    // groupId 500, total 1000 and offset 200 need 1300 bytes; with 1000 free, a
                    // message lists both sizes and closing it ends the wizard.
                    long needFreeSize = entry.getGroupId() + entry.getTotal() - entry.getOffset();
                    long freeSize = StorageUtils.getAvailableBytes(MobileApplication.dataPath);
                    if(freeSize < needFreeSize) {
                        String msg = ResourceHelper.getInstance().getString(R.string.upgrade_low_space_message) + "\n";
                        msg += getString(R.string.purchase_storage_need_size) + StorageUtils.formatSize(needFreeSize) + "\n";
                        msg += getString(R.string.purchase_storage_avaliable_size) + StorageUtils.formatSize(freeSize) + "\n";
                        DialogHelper.showOneButtonTextDialogWithListener(
                                WizardActivity.this, ResourceHelper.getInstance().getString(R.string.message_title),
                                msg,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                });
                        return;
                    }
                }

                if (progressDialog != null) {
                    progressDialog = DialogHelper.createProgressDialog(
                            WizardActivity.this, R.string.voice_language_download);
                    progressDialog.setTitle(
                            ResourceHelper.getInstance().getLocalizedString(purchaseInfo.getUniqueName()));
                    progressDialog.setProgress(0);
                    DialogHelper.showDialog(WizardActivity.this, progressDialog);
                }

                // Polling starts before the download so onTimeout can report its progress; the end
                // of the download arrives through downloadListener.
                downloadMonitor.start();
                UpdateManager.getInstance().startDownload(new PurchaseInfoItemContainer(purchaseInfo));
            }
        });
    }

    /** The child option item whose option value is the given value, or null. */
    private static ElementOptionItem findOption(ElementOption option, String value) {
        // Children that are not option items are skipped; with duplicate values the first match
        // wins.
        for (Element e : option.getElements()) {
            if (e instanceof ElementOptionItem && ((ElementOptionItem) e).getOptionValue().equals(value)) {
                return (ElementOptionItem) e;
            }
        }
        return null;
    }

    private void handleVoiceStep(WizardItem pendingStep) {
        // The step's element is an option whose matching child is a voice item; an unmatched value
        // drops the step and the flow moves on.
        ElementOptionItemVoice item = (ElementOptionItemVoice) findOption((ElementOption) pendingStep
                .getElement(), pendingStep.getValue());
        if (item == null) {
            if (!pendingSteps.isEmpty()) {
                pendingSteps.remove(0);
            }
            startDownloadFlow();
            return;
        }

        // onProgress updates the dialog directly, while onFinished is posted to the UI thread.
        item.setDownloadListener(new ElementOptionItemVoice.IDownloadVoiceListener() {
            @Override
            public void onProgress(int progress) {
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            }

            @Override
            public void onFinished(final boolean success) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        if (success) {
                            // On success the choice is written to configuration and reloaded, the
                            // step leaves the queue, and downloadVoiceDatabase continues the flow
                            // once it completes.
                            item.updateConfigValue(item.getOptionValue());
                            ConfigManager.getInstance()
                                    .getConfigs("Configuration")
                                    .refresh();

                            if (!pendingSteps.isEmpty()) {
                                pendingSteps.remove(0);
                            }

                            // the voice database is fetched next
                            downloadVoiceDatabase();
                        } else {
                            // On failure the step stays queued, so Resume in the failure dialog
                            // retries the same voice download.
                            MobileApplication.getInstance().setVoiceDatabaseReady(false);
                            showDownloadFailedDialog();
                        }
                    }
                });
            }
        });

        if (progressDialog != null) {
            // The dialog is shown only while the voice database is not marked ready.
            if (!MobileApplication.getInstance().isVoiceDatabaseReady()) {
                progressDialog.setTitle(R.string.voice_language_download);
                progressDialog.setProgress(0);
                DialogHelper.showDialog(WizardActivity.this, progressDialog);
            }
        }

        item.startDownload();
    }

    /**
     * Serves wizard pages up to the reachable limit, with the summary as the position after the
     * last wizard page.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        private int fragmentCount;
        private Fragment primaryFragment;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every fragment except the visible one makes
            // notifyDataSetChanged rebuild off-screen pages from the current model while the page
            // in view stays put.
            if (object == primaryFragment) {
                return POSITION_UNCHANGED;
            } else {
                return POSITION_NONE;
            }
        }

        @Override
        public Fragment getItem(int position) {
            return position >= pages.size() ? new SummaryFragment() : pages.get(position).createFragment();
        }

        @Override
        public int getCount() {
            // The count is the reachable limit plus one, capped at pages plus summary, and 0
            // before pages exist. Example: fragmentCount 1 with 3 pages gives 2; fragmentCount 4
            // gives 4.
            return pages == null ? 0 : Math.min(fragmentCount + 1, pages.size() + 1);
        }

        public int getFragmentCount() {
            return fragmentCount;
        }

        public void setFragmentCount(int fragmentCount) {
            // A negative count is stored as Integer.MAX_VALUE, which getCount then caps at pages
            // plus summary.
            this.fragmentCount = fragmentCount >= 0 ? fragmentCount : Integer.MAX_VALUE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Remembers the visible fragment for getItemPosition.
            primaryFragment = (Fragment) object;
        }
    }

    private class PrevAcion extends ToolBarAction {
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
            return WizardActivity.this.getString(R.string.prev);
        }

        @Override
        public void performAction(View view) {
            // Prev is only on the toolbar for positions above 0, so the target is never negative.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    private class NextAcion extends ToolBarAction {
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
            return WizardActivity.this.getString(R.string.next);
        }

        @Override
        public void performAction(View view) {
            // Does nothing on the summary; with reversed set it jumps to the last reachable page,
            // otherwise one step forward.
            if (viewPager.getCurrentItem() != pages.size()) {
                if (reversed) {
                    viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        }
    }

    private class FinishAcion extends ToolBarAction {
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
            return WizardActivity.this.getString(R.string.finish);
        }

        @Override
        public void performAction(View view) {
            // Acts only on the summary page.
            if (viewPager.getCurrentItem() == pages.size()) {
                // Items from every page are collected. Those with a download key are queued, the
                // rest are written to configuration at once: a single option through
                // updateConfigValue, a multiple option through setSelectedNames.
                ArrayList<WizardItem> pendingSteps = new ArrayList<WizardItem>();
                for (Page page : wizardModel.getPages()) {
                    page.collectItems(pendingSteps);
                }

                for (WizardItem pendingStep : pendingSteps) {
                    if (handledStepKeys.contains(pendingStep.getKey())) {
                        WizardActivity.this.pendingSteps.add(pendingStep);
                    } else {
                        Object obj = pendingStep.getElement();

                        if (obj instanceof ElementOption) {
                            ((ElementOption) obj).updateConfigValue(pendingStep.getValue());
                        } else if (obj instanceof ElementMultipleOption) {
                            ElementMultipleOption e = (ElementMultipleOption) obj;

                            e.setSelectedNames(pendingStep.getValue());
                        }
                    }
                }

                // The configuration is reloaded before downloads start, so the written values take
                // effect.
                ConfigManager.getInstance()
                        .getConfigs("Configuration")
                        .refresh();

                // Without a network the failure dialog shows, and its Resume button checks the
                // connection again.
                if(ConnectionUtils.isNetworkConnected(WizardActivity.this))
                    startDownloadFlow();
                else
                    showDownloadFailedDialog();
            }
        }
    }

    /**
     * Called from the worker thread, so dismissing and the failure dialog run on the UI thread;
     * the voice database is marked not ready.
     */
    private void onVoiceDatabaseFailed(final DialogHelper.ProgressDialog2 dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                MobileApplication.getInstance().setVoiceDatabaseReady(false);
                showDownloadFailedDialog();
            }
        });
    }

    /**
     * Downloads the voice database archive named in the record note of a fixed catalog entry and
     * extracts it into the TTS folder; nothing happens when the entry has no record. A worker
     * thread polls the native download every 150 ms, and only a complete, checksum-verified file
     * is extracted. After that the UI thread marks the database ready and calls startDownloadFlow
     * to take the next step.
     */
    public void downloadVoiceDatabase() {
        final WeakReference<Activity> activityRef = new WeakReference<>(this);
        PurchaseInfo it = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("tts_chinese_NUANCE");
        ScheduleEntry scheduleEntry = it.getRecord();
        if (scheduleEntry == null)
            return;

        String strVoiceName = scheduleEntry.getNote();
        final String m_strDownloadUrl = UpdateManager.getInstance().getBaseUrl() + strVoiceName;
        final String m_strTemppath = MobileApplication.dataPath + "Update/";
        final String m_strTTSpath = MobileApplication.dataPath + "TTS/";
        final String m_strSavePath = m_strTemppath + strVoiceName;

        // Leftovers of an earlier attempt, the archive and its .block file, are removed so the
        // download starts fresh.
        FileManager.getInstance().deleteFile(m_strTemppath + strVoiceName);
        FileManager.getInstance().deleteFile(m_strTemppath + strVoiceName + ".block");

        final DialogHelper.ProgressDialog2 voiceProgressDialog = DialogHelper.createProgressDialog(activityRef.get(), R.string.voice_database_download);
        voiceProgressDialog.setTitle(ResourceHelper.getInstance().getString(R.string.voice_database_download));
        voiceProgressDialog.setProgress(0);
        DialogHelper.showDialog((Activity) activityRef.get(), voiceProgressDialog);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean stay_off = false;
                Polnav6.CDownload voiceDB = new Polnav6.CDownload(
                        m_strDownloadUrl,
                        m_strSavePath, "");
                voiceDB.start();
                Intent intent = new Intent(activityRef.get(), activityRef.get().getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent.getActivity(activityRef.get(), 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);

                // The loop ends on state 1, which reports failure, or state 2, which checks the
                // file; any other state updates progress.
                while (!stay_off) {
                    if (voiceDB.getDownloadState() == 1) {
                        stay_off = true;
                        onVoiceDatabaseFailed(voiceProgressDialog);
                    } else if (voiceDB.getDownloadState() == 2) {
                        stay_off = true;
                        // A finished download counts only when every byte arrived and the MD5
                        // matches; otherwise both files are removed and the failure path runs.
                        if (voiceDB.getDownloadSize() == voiceDB.getFileSize()
                                && voiceDB.isMd5Correct()) {

                            final ZipExtractor ze;
                            try {
                                // The dialog is relabelled for extraction and reset to 0 on the UI
                                // thread before unzipping starts.
                                activityRef.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        voiceProgressDialog.setTitle(
                                                ResourceHelper.getInstance().getString(R.string.unzip_file));
                                        voiceProgressDialog.setProgress(0);
                                    }
                                });
                                ze = new ZipExtractor(
                                        m_strSavePath,
                                        m_strTTSpath);
                                try {
                                    ze.extract(new ZipExtractor.ProgressListener2()
                                    {
                                        @Override
                                        public void onProgress(final long processedSize, final long totalSize) {
                                            activityRef.get().runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Example: 3 of 4 bytes processed gives 0.75, shown
                                                    // as 75.
                                                    float progress = (float) processedSize / (float) totalSize;
                                                    progress = progress * 100.0F;
                                                    voiceProgressDialog.setProgress((int) progress);
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception e) {
                                    throw e;
                                }
                                // The archive and its .block file are removed once extraction
                                // succeeds.
                                FileManager.getInstance().deleteFile(m_strSavePath);
                                FileManager.getInstance().deleteFile(m_strSavePath + ".block");

                                // The dialog dismissal, ready flag and next flow step are posted
                                // to the UI thread from a short helper thread.
                                final Thread handle = new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        activityRef.get().runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                voiceProgressDialog.dismiss();
                                                MobileApplication.getInstance().setVoiceDatabaseReady(true);
                                                startDownloadFlow();
                                            }
                                        });
                                    }
                                });
                                handle.start();
                            } catch (Exception e) {
                                // Any exception while extracting removes the archive files and
                                // reports failure.
                                FileManager.getInstance().deleteFile(m_strSavePath);
                                FileManager.getInstance().deleteFile(m_strSavePath + ".block");
                                onVoiceDatabaseFailed(voiceProgressDialog);
                            }
                        } else if (m_strSavePath != null) {
                            FileManager.getInstance().deleteFile(m_strSavePath);
                            FileManager.getInstance().deleteFile(m_strSavePath + ".block");
                            onVoiceDatabaseFailed(voiceProgressDialog);
                        }
                    } else {
                        int progress = (int) (voiceDB.getDownloadSize() / voiceDB.getFileSize() * 100.0);
                        if (progress < 100) {
                            voiceProgressDialog.setProgress(progress);
                        }
                    }
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
