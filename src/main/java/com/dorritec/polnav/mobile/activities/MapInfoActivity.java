/*
 * Shows the details of one purchased map or add-on and offers the toolbar actions that fit its
 * state. onCreate reads a unique name and a type from the intent extras. Type 0 looks up a
 * purchase info and uses its primary item, and type 1 looks up an add-on. The result is wrapped in
 * purchaseContainer, which populateInfo uses to fill the views and setupToolBar uses to choose
 * actions from the item id and status detail. The update and download actions share one path:
 * connectivity check, mobile-network confirmation, storage check, then UpdateManager.startDownload
 * and finish. The remove path asks for confirmation, marks the record active, sets result 1001 and
 * closes.
 */
package com.dorritec.polnav.mobile.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.AppConstants;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.EntryGroup;
import com.dorritec.polnav.mobile.dao.ItemEntity;
import com.dorritec.polnav.mobile.manager.BusinessPartnerManager;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.purchase.AddOnPurchaseItem;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseInfoItemContainer;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import toolbar.ToolBarAction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MapInfoActivity extends BasicActivity {

    /**
     * Null until onCreate resolves a type 0 or type 1 item. Any other type leaves it null, and
     * then populateInfo, setupToolBar and the listeners that check it do nothing.
     */
    private PurchaseInfoItemContainer purchaseContainer = null;
    /**
     * Kept only for its price, which the subscription text shows.
     */
    private PurchaseItem purchaseItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance returns here before setContentView, so neither the views nor the
        // toolbar are filled by this method.
        if (savedInstanceState != null) {
            return;
        }
        if (!application.isInitialized()) {
            return;
        }

        setContentView(R.layout.map_info_activity);
        setTitleResource(R.string.purchase_info);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String uniqueName = extras.getString("purchase_info_unique_name");
            int type = extras.getInt("purchase_item_type");
            if (type == 0) {
                PurchaseInfo purchaseInfo = PurchaseInfoManager.getInstance().getPurchaseInfo()
                        .findByUniqueName(uniqueName);
                purchaseContainer = new PurchaseInfoItemContainer(purchaseInfo);
                purchaseItem = purchaseInfo.getPrimaryItem();
            } else if (type == 1) {
                AddOnPurchaseItem addOnItem = PurchaseInfoManager.getInstance().getPurchaseInfo().findAddOn(uniqueName);
                purchaseContainer = new PurchaseInfoItemContainer(addOnItem);
                purchaseItem = addOnItem;
            }
            // Runs after setContentView and before setupToolBar, because both look up views from
            // this layout.
            populateInfo();
            setupToolBar();
        }
    }

    private void populateInfo() {

        if (purchaseContainer == null) {
            return;
        }
        // Gives eight digits ordered year, month, day, with US digits whatever the device locale.
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
        TextView nameView = (TextView) findViewById(R.id.map_info_name);
        TextView versionView = (TextView) findViewById(R.id.map_info_version);
        TextView tvMapInfoVersionLabel = (TextView) findViewById(R.id.map_info_version_label);
        TextView tvMapInfoVersionDateLabel = (TextView) findViewById(R.id.title_map_info_version_date);
        TextView versionDateView = (TextView) findViewById(R.id.map_info_version_date);
        TextView titleMapInfoBuyDate = (TextView) findViewById(R.id.title_map_info_buy_date);
        TextView buyDateView = (TextView) findViewById(R.id.map_info_buy_date);
        TextView titleMapInfoLicense = (TextView) findViewById(R.id.title_map_info_license);
        TextView configurationInfoLicenseView = (TextView) findViewById(R.id.map_info_license);
        TextView spaceSizeView = (TextView) findViewById(R.id.map_info_space_size);
        TextView tvMapInfoSpaceSizeLabel = (TextView) findViewById(R.id.map_info_space_size_label);
        LinearLayout subscriptionLayout = (LinearLayout) findViewById(R.id.subscriptionLayout);
        TextView subscriptionInfo1View = (TextView) findViewById( R.id.subscription_info_1);
        TextView subscriptionInfo2View = (TextView) findViewById( R.id.subscription_info_2);
        TextView subscriptionLinkView = (TextView) findViewById( R.id.subscription_link);

        // These labels are shown again here because the blocks below may hide them.
        tvMapInfoVersionDateLabel.setVisibility(View.VISIBLE);
        titleMapInfoBuyDate.setVisibility(View.VISIBLE);
        titleMapInfoLicense.setVisibility(View.VISIBLE);

        nameView.setText(purchaseContainer.getDisplayName());
        EntryGroup purchaseRecord = purchaseContainer.getPurchaseRecord();
        ItemEntity dbItem = purchaseContainer.getPurchaseItemData();
        // Item types 4 and 6 take their version and date from the listed tag and start date. Every
        // other type uses the record's label and date.
        if (purchaseContainer.getItemId() != 4 && purchaseContainer.getItemId() != 6) {
            String version = purchaseRecord.getLabel();
            // An empty label hides both the version caption and the value instead of showing a
            // blank row.
            if (version.isEmpty()) {
                tvMapInfoVersionLabel.setVisibility(View.GONE);
                versionView.setVisibility(View.GONE);
            } else {
                versionView.setText(purchaseRecord.getLabel());
            }
            // Date(0), the epoch, counts as no date and leaves the text unset.
            if (!purchaseRecord.getDate().equals(new Date(0))) {
                versionDateView.setText(formatter.format(purchaseRecord.getDate()));
            }
        } else {
            String version = purchaseRecord.getTag();
            if (version.isEmpty()) {
                tvMapInfoVersionLabel.setVisibility(View.GONE);
                versionView.setVisibility(View.GONE);
            } else {
                versionView.setText(purchaseRecord.getTag());
            }
            if (!purchaseRecord.getStartDate().equals(new Date(0))) {
                versionDateView.setText(formatter.format(purchaseRecord.getStartDate()));
            }
        }
        // Only ids 0 and 2 keep the version date row. Every other id hides it, including ids 4 and
        // 6, whose start date was set above.
        if (purchaseContainer.getItemId() != 0 && purchaseContainer.getItemId() != 2) {
            tvMapInfoVersionDateLabel.setVisibility(View.GONE);
            versionDateView.setVisibility(View.GONE);
        }

        Date buyDate = dbItem.getCreated();
        // The created date decides whether a buy date exists, and a created date of Date(0) leaves
        // the field blank.
        if (!buyDate.equals(new Date(0)))
            buyDateView.setText(formatter.format(dbItem.getTimestamp()));

        int availability = dbItem.getAvailability();
        // Availability 0 means unregistered. Otherwise the license text depends on the item id.
        // Ids not listed, such as 3 or 4, keep the layout's default text.
        if (availability != 0) {
            switch (purchaseContainer.getItemId()) {
                case 1:
                    configurationInfoLicenseView.setText(getString(R.string.purchase_item_license_30days));
                    break;
                case 0:
                case 2:
                case 5:
                case 6:
                    configurationInfoLicenseView.setText(getString(R.string.purchase_item_license_forever));
                    break;
                case 15:
                case 22:
                case 17:
                case 18:
                case 19:
                case 20:
                    configurationInfoLicenseView.setText(getString(R.string.purchase_item_license_Subscribe));
                    break;
            }
        } else {
            configurationInfoLicenseView.setText(getString(R.string.purchase_item_license_unregistered));
        }

        // Divides by 1024 × 1024 to show mebibytes. For example, 5,242,880 gives "5MB". A total of
        // 0 hides the size row.
        if (purchaseRecord.getTotal() != 0) {
            spaceSizeView.setText((purchaseRecord.getTotal() / (1024 * 1024)) + "MB");
        } else {
            tvMapInfoSpaceSizeLabel.setVisibility(View.GONE);
            spaceSizeView.setVisibility(View.GONE);
        }

        // The subscription block shows for id 15 when a Nuance purchase exists, or for ids 17 and
        // 18 when that feature is purchased.
        boolean isNuanceOn = 15 == purchaseContainer.getItemId()
                && PurchaseInfoManager.getInstance().hasNuancePurchase();
        boolean isUnlimitedMapOn = (17 == purchaseContainer.getItemId() || 18 == purchaseContainer.getItemId())
                && PurchaseInfoManager.getInstance().isFeature17Or18Purchased();
        boolean isShowSubscriptionLayout = isNuanceOn || isUnlimitedMapOn;

        if(isShowSubscriptionLayout){
            subscriptionLayout.setVisibility(View.VISIBLE);
            subscriptionInfo1View.setText(ResourceHelper.getInstance().getString( R.string.subscription_info_1)+" "+ purchaseItem.getPrice());
            subscriptionLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the store page in a browser or store app. NEW_TASK lets the view
                    // intent start in its own task.
                    Uri uri = Uri.parse("https://"+AppConstants.playStoreAppUrl);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            });
        }
        else{
            subscriptionLayout.setVisibility(View.GONE);
        }
        // This runs last so that it overrides what was set above. An item enabled by a business
        // partner hides the buy date and the subscription block and shows the partner license
        // text.
        if(BusinessPartnerManager.getInstance().isItemEnabled(purchaseContainer.getPurchaseItemData().getTitle(), purchaseContainer.getItemId())){
            titleMapInfoBuyDate.setVisibility(View.GONE);
            buyDateView.setVisibility(View.GONE);
            configurationInfoLicenseView.setText(getString(R.string.input_business_partner_license));
            subscriptionLayout.setVisibility(View.GONE);
        }

    }

    private void setupToolBar() {
        if (purchaseContainer == null) {
            return;
        }
        ToolBar toolBar = (ToolBar) findViewById(R.id.map_info_toolbar);
        // Chooses which actions appear. Status 1 gets Remove and Cancel, 2 gets Remove and Cancel,
        // 3 gets Purchase and Remove, 4 gets Update and Cancel, and 6 gets Download and Cancel.
        // Any other status adds no action.
        int statusDetail = purchaseContainer.getStatusDetail();
        RemoveAction removeAction;
        // Items 15 and 6 only get a disabled remove action
        if (purchaseContainer.getItemId() == 15 || purchaseContainer.getItemId() == 6 ) {
            removeAction = new RemoveAction();
            toolBar.addAction(removeAction);
            toolBar.addAction(new CancelAction());
            toolBar.setActionEnabled(removeAction, false);
            // Returns so that the status switch below cannot add a second set of actions.
            return;
        }
        switch (statusDetail) {
            case 1:
                removeAction = new RemoveAction();
                toolBar.addAction(removeAction);
                toolBar.addAction(new CancelAction());
                // Type 1 containers keep Remove visible but disabled.
                if (purchaseContainer.getType() == 1) {
                    toolBar.setActionEnabled(removeAction, false);
                }
                break;
            case 4:
                toolBar.addAction(new UpdateAction());
                toolBar.addAction(new CancelAction());
                break;
            case 3:
                toolBar.addAction(new PurchaseAction());
                toolBar.addAction(new RemoveAction());
                break;
            case 2:
                toolBar.addAction(new RemoveAction());
                toolBar.addAction(new CancelAction());
                break;
            case 6:
                toolBar.addAction(new DownloadAction());
                toolBar.addAction(new CancelAction());
                break;
        }
    }

    /**
     * Message ids map to dialogs. 12 asks to confirm removal, 100 reports that the map update
     * subscription is missing, and 49 shows the notice about the tomtom map and starts the
     * download when its button is pressed.
     */
    private void showMessageDialog(int msgId) {
        switch (msgId) {
            case 12:
                DialogHelper.showConfirmDialog(this, R.string.map_info_remove,
                        R.string.map_info_remove_message, dialogClickListener2);
                break;
            case 100:
                DialogHelper.showOneButtonTextDialogWithListener(this, getString(R.string.message_title),
                        getString(R.string.msg_no_subscribe_map_update_service), dismissClickListener);
                break;
            case 49:
                DialogHelper.showOneButtonTextDialogWithListener(this, getString(R.string.message_title),
                        getString(R.string.msg_no_longer_support_tomtom_map), downloadClickListener);
                break;
        }
    }

    private void startDownload() {
        // When offline, it shows a toast and does not ask about the network type.
        if (!ConnectionUtils.isOnlineAndReady(MapInfoActivity.this)) {
            Log.d(logTag, "20260317 startToDownload isServerConnected");
            ToastManager.getInstance().showResToastWithDuration(MapInfoActivity.this, R.string.no_internet, Toast.LENGTH_LONG);
            return;
        }
        // confirmMobileDownload decides whether to call onProceed or onCancel. On cancel the
        // activity stays open.
        ConnectionUtils.confirmMobileDownload(this, new ConnectionUtils.NetworkChoiceCallback() {
            @Override
            public void onProceed() {
                if (purchaseContainer == null) {
                    return;
                }
                // The download starts, and the screen closes, only when storage for the container
                // passes the check.
                if (PurchaseInfoManager.checkStorageForContainer(
                        MapInfoActivity.this, purchaseContainer, 0)) {
                    UpdateManager updateMgr1 = UpdateManager.getInstance();
                    updateMgr1.startDownload(purchaseContainer);
                    finish();
                }
            }

            @Override
            public void onCancel() {

            }

        });
    }

    /**
     * Only the positive button acts. It saves the record as active, sets result 1001 so the caller
     * can react, then finishes. For ids 15 and 6 it also clears the matching paused flag in
     * UpdateManager.
     */
    private final DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (purchaseContainer == null) {
                    return;
                }
                EntryGroup purchaseRecord = purchaseContainer.getPurchaseRecord();
                purchaseRecord.setActive(true);
                purchaseContainer.saveRecord(purchaseRecord);
                MapInfoActivity.this.setResult(1001);
                if(15== purchaseContainer.getItemId()){
                    UpdateManager.getInstance().setNuancePaused(false);
                }
                if(6== purchaseContainer.getItemId()){
                    UpdateManager.getInstance().setIsttsPaused(false);
                }
                MapInfoActivity.this.finish();
            }
        }
    };

    /**
     * Button listener for dialog 49, so confirming that notice goes on to startDownload.
     */
    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startDownload();
        }
    };

    /**
     * Dismiss listener for dialog 100. It does nothing, so the user stays on this screen.
     */
    private final View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**
     * Opens the purchase list for this item. It resets the container's download state first and
     * leaves this activity open.
     */
    private class PurchaseAction extends ToolBarAction {
        public PurchaseAction() {
            super();
        }

        @Override
        public String getText() {
            return getString(R.string.map_shopping);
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
        public void performAction(View view) {
            goPurchase();
        }

        private void goPurchase() {
            // Unlike the download path, this uses syncIfOnline, and a false result shows a short
            // toast and stops.
            if (!ConnectionUtils.syncIfOnline(MapInfoActivity.this)) {
                Log.d(logTag, "20260317 goPurchase isBillingClientConnected");
                ToastManager.getInstance().showResToastWithDuration(MapInfoActivity.this, R.string.no_internet, Toast.LENGTH_SHORT);
                return;
            }
            if (purchaseContainer == null) {
                return;
            }
            purchaseContainer.resetDownload();
            Bundle settingParam = new Bundle();
            // These keys configure the list-item activity: the purchase adapter context, the
            // "Purchase" element pair, and the item name as both group name and top bar title.
            settingParam.putString("list_item_adapter_context_name",
                    ListItemAdapterContext.purchaseContextName);
            settingParam.putString("element_pair_name", "Purchase");
            settingParam.putString("element_group_name", purchaseContainer.getItemName());
            settingParam.putString("top_action_bar_name", null);
            settingParam.putString("setting_top_action_bar_name", purchaseContainer.getItemName());
            settingParam.putBoolean("not_display_quick_actionbar", true);
            navigator.startActivityForTask(MapInfoActivity.this,
                    settingParam, ActivityLauncher.LIST_ITEM_CLASS_NAME);
        }
    }

    /**
     * Added only by setupToolBar after its null check, so purchaseContainer is set when this runs.
     */
    private class DownloadAction extends ToolBarAction {
        @Override
        public String getText() {
            return getString(R.string.purchase_download);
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
        public void performAction(View view) {
            ItemEntity dbItem = purchaseContainer.getPurchaseItemData();
            // The match is case-sensitive. A title containing "tomtom" goes through dialog 49
            // first, and any other title downloads directly.
            if (dbItem.getTitle().contains("tomtom")) {
                showMessageDialog(49);
            } else {
                startDownload();
            }
        }
    }

    private class CancelAction extends ToolBarAction {
        @Override
        public String getText() {
            return getString(R.string.cancel);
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
        public void performAction(View view) {
            MapInfoActivity.this.finish();
        }
    }

    private class UpdateAction extends ToolBarAction {
        public UpdateAction() {
            super();
        }

        @Override
        public String getText() {
            return getString(R.string.purchase_update);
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
        public void performAction(View view) {
            // The update follows the same connectivity, confirmation and storage steps as
            // startDownload, with the subscription check inserted before them.
            if (!ConnectionUtils.isOnlineAndReady(MapInfoActivity.this)) {
                Log.d(logTag, "20260317 performAction isServerConnected");
                ToastManager.getInstance().showResToastWithDuration(MapInfoActivity.this, R.string.no_internet, Toast.LENGTH_LONG);
                return;
            }
            int itemId = purchaseContainer.getItemId();
            if (itemId == 0
                    || itemId == 1
                    || itemId == 2
                    || itemId == 11) {
                // Updating this map needs a map update service subscription
                if (purchaseContainer.getItemName().equals("map_taiwan_rm")) {
                    if (!MobileApplication.getInstance().isMapUpdateSubscribed()) {
                        showMessageDialog(100);
                        return;
                    }
                }
            }
            ConnectionUtils.confirmMobileDownload(MapInfoActivity.this, new ConnectionUtils.NetworkChoiceCallback() {
                @Override
                public void onProceed() {
                    if (purchaseContainer == null) {
                        return;
                    }
                    if (PurchaseInfoManager.checkStorageForContainer(
                            MapInfoActivity.this, purchaseContainer, 0)) {
                        UpdateManager updateMgr = UpdateManager.getInstance();
                        updateMgr.startDownload(purchaseContainer);
                        finish();
                    }
                }

                @Override
                public void onCancel() {

                }

            });
        }
    }

    /**
     * Finishes directly for container version 0, asks for confirmation for version 1, and does
     * nothing for any other version.
     */
    private class RemoveAction extends ToolBarAction {

        @Override
        public String getText() {
            return getString(R.string.purchase_remove_update);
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
        public void performAction(View view) {

            if (purchaseContainer == null) {
                return;
            }
            int invType = purchaseContainer.getVersion();
            switch (invType) {
                case 0:
                    finish();
                    break;
                case 1:
                    showMessageDialog(12);
                    break;
            }
        }

    }

}
