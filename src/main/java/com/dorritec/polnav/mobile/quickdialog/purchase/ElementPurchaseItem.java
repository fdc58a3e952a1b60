/*
 * Represents one purchasable or installed item as a row in the purchase list. It decides whether
 * the row is shown and which layout it uses, fills that view, and reacts to taps. The row's state
 * comes from the PurchaseItem and its ItemEntity, which setPurchaseItem sets, plus the inherited
 * purchaseInfo and its record rank. A tap on an item whose availability is 0 runs billing, map and
 * storage checks and an agreement page while stepping its selected value. A tap on any other item
 * routes by rank to starting, pausing or cancelling, resuming or finishing a download through the
 * shared UpdateManager.
 */
package com.dorritec.polnav.mobile.quickdialog.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.PurchaseListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.AppConstants;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.StorageUtils;
import com.dorritec.polnav.mobile.dao.ItemEntity;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.BusinessPartnerManager;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseInfoItemContainer;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.InstalledItemView;
import com.dorritec.polnav.mobile.views.ProgressListItemView;
import com.dorritec.polnav.mobile.views.PurchaseItemView;

public class ElementPurchaseItem extends ElementPurchase{
    /**
     * Shared singleton that starts, pauses, resumes and cancels downloads; every download action
     * here hands it a new PurchaseInfoItemContainer wrapping purchaseInfo.
     */
    private final UpdateManager mUpdateManager = UpdateManager.getInstance();

    /**
     * Built the first time showDownloadDialog runs and reused on every later call, so it is
     * created at most once per element.
     */
    private Dialog downloadingDialog;

    /**
     * Values for displayType: bindView builds a plain item-name label for MAP_DISPLAY and an area
     * - item/provider label for MAPAREA_TYPE_VENDER, and sets no label for any other value.
     */
    public static final int MAP_DISPLAY = 0;
    public static final int MAPAREA_TYPE_VENDER = 1;

    /**
     * Both stay null until setPurchaseItem runs, and most methods dereference them without checks,
     * so setPurchaseItem must be called before anything else.
     */
    protected PurchaseItem purchaseItem = null;
    protected ItemEntity purchase = null;
    /**
     * Defaults to 0, which equals MAP_DISPLAY.
     */
    protected int displayType = 0;

    @Override
    public boolean isCollapsible(){
        // Any non-zero availability makes the row collapsible; handleClick and bindView split
        // their branches on the same test.
        return this.purchase.getAvailability() != 0;
    }

    /**
     * Returns false and shows a notice only when the item's type is one of the listed codes and
     * purchaseInfo holds none of item types 0, 2 or 11. Every other type passes at once.
     */
    protected boolean ensureMapPurchased(Activity activity){
        boolean mapRequiring = false;
        int type = this.purchaseItem.getType();
        switch(type){
            case 4:
            case 3:
            case 5:
            case 12:
            case 9:
            case 10:
            case 13:
            case 14:
            case 22:
                // All listed cases share this assignment; any other type leaves the flag false and
                // skips the purchase check.
                mapRequiring = true;
            default:
                break;
        }

        if(false == mapRequiring)
            return true;

        boolean mapPurchased = purchaseInfo.hasItemType(0) ||
                purchaseInfo.hasItemType(2) ||
                purchaseInfo.hasItemType(11);
        if(false == mapPurchased){
            DialogHelper.showOneButtonDialog(activity, R.string.map_not_bought, R.string.map_not_bought_message);
            return false;
        }

        return true;
    }

    /**
     * When the device is offline this shows a long toast and stops. Otherwise the download starts
     * only after confirmMobileDownload calls onProceed, and the list is refreshed so the row
     * redraws in its new state. Cancelling does nothing.
     */
    protected void downloadItem(final ContextListAdapter adapter){
        if(ConnectionUtils.isOnlineAndReady(adapter.getActivity()) == false){
            ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.no_internet, Toast.LENGTH_LONG);
            return;
        }

        ConnectionUtils.confirmMobileDownload(adapter.getActivity(), new ConnectionUtils.NetworkChoiceCallback() {
            @Override
            public void onProceed() {
                PurchaseInfoItemContainer container = new PurchaseInfoItemContainer(purchaseInfo);
                mUpdateManager.startDownload(container);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Looks up a string resource named agree_page_message_ plus the product ID, so product ID p
     * gives the key agree_page_message_p. A resource ID of 0 means no such string, so no page
     * opens and false is returned. Otherwise the agreement activity starts with request code 1016,
     * and true tells callers to stop advancing the selection.
     */
    private boolean showAgreementDialog(Activity activity){
        String productId = this.purchaseItem.getProductId();
        String messageKey = "agree_page_message_"+productId;
        int messageId = ResourceHelper.getInstance().getStringId((messageKey));
        if(messageId != 0){
            ActivityLauncher launcher = ActivityLauncher.getInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("agree_page_message_id", messageId);
            bundle.putString("agree_page_product_id", productId);
            // Types 13 and 14 also pass a fixed title and the record's offset formatted as a size.
            if( this.purchaseItem.getType() == 13 ||
                this.purchaseItem.getType() == 14 )
            {
                bundle.putInt("agree_page_title_id", R.string.moto_navi_purchase_agreement );
                String gbTx = StorageUtils.formatSize(this.purchaseInfo.getRecord().getOffset());
                bundle.putString("agree_page_new_map_size", gbTx);
            }
            launcher.startActivityByClassName(activity, bundle, 1016, ActivityLauncher.AGREE_PAGE_CLASS_NAME);
            return true;
        }

        return false;
    }

    /**
     * Chooses which of the paired rows for types 18 and 17 is shown. A type already purchased on
     * the primary item wins, with 18 checked first. With neither purchased, hasNuancePurchase
     * favours 17, and otherwise 18 is chosen. Every combination gives 1 to exactly one of the two
     * types. For example, with nothing purchased and no such purchase, type 18 gets 1 and type 17
     * gets 0.
     */
    private int pickTtsVariant(){
        if( this.purchaseItem.getType() == 18 ){
            if( this.purchaseInfo.getPrimaryItem().hasPurchasedType(18))
                return 1;
            else if( this.purchaseInfo.getPrimaryItem().hasPurchasedType(17))
                return 0;

            if(PurchaseInfoManager.getInstance().hasNuancePurchase()){
                return 0;
            }
            return 1;
        }else if( this.purchaseItem.getType() == 17){
            if( this.purchaseInfo.getPrimaryItem().hasPurchasedType(18))
                return 0;
            else if( this.purchaseInfo.getPrimaryItem().hasPurchasedType(17))
                return 1;

            if(PurchaseInfoManager.getInstance().hasNuancePurchase()){
                return 1;
            }
        }

        // Reached by type 17 when no earlier test decides for it, and by every other type.
        return 0;
    }

    /**
     * True when the vendor equals one of five fixed strings. equals is called on getVendor's
     * result, so the caller checks it for null first.
     */
    private boolean isSupportedProvider(){
        if( this.purchaseInfo.getVendor().equals("tomtom") ||
            this.purchaseInfo.getVendor().equals("osm")||
            this.purchaseInfo.getVendor().equals("nvgs")||
            this.purchaseInfo.getVendor().equals("mfm") ||
            this.purchaseInfo.getVendor().equals("faradid"))
            return true;
        return false;
    }

    /**
     * Shows a one-button prompt. Its button opens the agreement page when one exists for the
     * product; otherwise it marks the item selected 1 and refreshes the list.
     */
    private void showSuggestPurchaseDialog(final ContextListAdapter adapter, final Activity activity){
        DialogHelper.showOneButtonDialogWithListener(activity, R.string.message_title, R.string.suggest_purchase_tts, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(false == showAgreementDialog(activity)){
                    purchaseItem.setSelected(1);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public String getTargetClass(){
        return "";
    }

    /**
     * Starts at 11 and changes only for items with non-zero availability. For types 0, 1, 2, 6 and
     * 15 the record rank picks the layout: rank 1 or 4 gives 9, any other non-zero rank gives 7,
     * and rank 0 keeps 11. Type 100 gives 2 whatever its rank. Example: availability 1, type 2 and
     * rank 3 yield 7.
     */
    @Override
    public int getViewType(){
        int viewType = 11;
        int state = this.purchase.getAvailability();
        if(state != 0 ){
            int type = this.purchaseItem.getType();
            if( type == 0 || type == 2 || type == 1 || type == 6 || type == 15 ){
                int rank = this.purchaseInfo.getRecord().getRank();
                if(rank == 1 || rank == 4)
                    viewType = 9;
                else if(rank != 0)
                    viewType = 7;
            }

            if(type == 100) {
                viewType = 2;
            }
        }
        return viewType;
    }

    /**
     * Returns 1 only when no rule below returns 0. The rules are tested in order, so the vendor
     * check overrides every later rule. Types 18 and 17 get their answer from pickTtsVariant
     * before the platform-version test is reached.
     */
    @Override
    public int getVisible(){
        if(this.purchaseInfo != null && this.purchaseInfo.getVendor() != null && isSupportedProvider())
            return 0;

        int type = this.purchaseItem.getType();
        if(21 == type && !PurchaseInfoManager.getInstance().hasPremiumForever())
            return 0;

        if(19 == type)
            return 0;

        if(23 == type && !PurchaseInfoManager.getInstance().hasTwTruckMapPurchase())
            return 0;

        if(100 == type && !BusinessPartnerManager.getInstance().isValid() )
            return 0;

        // A type 1 row returns 0 when the primary item's entity has priority 2 and non-zero
        // availability.
        if(type == 1 && this.purchaseInfo.getPrimaryItem().getPurchase().getPriority() == 2
                && this.purchaseInfo.getPrimaryItem().getPurchase().getAvailability() != 0)
            return 0;

        if(type == 14)
            return 0;

        if("taiwan_rm_jv_forever".equals(this.purchaseItem.getProductId()))
            return 0;

        if("taiwan_rm_3d_city_model_forever".equals(this.purchaseItem.getProductId()))
            return 0;
        if("tts_chinese_istts".equals(this.purchaseItem.getProductId()))
            return 0;
        if(5 == type){
            return 0;
        }

        if(type == 18 || type == 17){
            return pickTtsVariant();
        }

        // On platform versions below API 28 (P), types 20, 22 and 23 also return 0.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P &&
                (20 == type ||
                19 == type ||
                22 == type ||
                23 == type ))
        {
            return 0;
        }

        return 1;
   }

    @Override
    public int handleClick(final ContextListAdapter adapter, View lastItem, View currentItem, int index, Bundle args){
        if( this.purchaseItem.getType() == 100 )
        {
            ActivityLauncher launcher = ActivityLauncher.getInstance();
            Bundle b = new Bundle();
            // The action bar title depends on the business partner type: 0 uses the redeem-code
            // title, and any other value uses the authorization-group title.
            if( BusinessPartnerManager.getInstance().getType() == 0 )
                b.putInt("TopActionBarId", R.string.redeem_code_type_business);
            else
                b.putInt("TopActionBarId", R.string.businessauthorizationgroup);

            b.putString("list_item_adapter_context_name", ListItemAdapterContext.businessRedeemContentContextName);
            launcher.startActivityForTask(adapter.getActivity(), b, ActivityLauncher.LIST_ITEM_CLASS_NAME);
            return 0;
        }

        // Selection at tap time. The steps below move 0 to 1 when no agreement page opens. They
        // move 1 to 2, or to 3 for item type 1, when storage suffices, or back to 0 when it does
        // not.
        int purchaseState = this.purchaseItem.getSelected();

        PurchaseInfoManager.getInstance().getPurchaseInfo().refresh();

        // Availability 0 branch: each purchase step runs only after billing readiness and the map
        // requirement pass.
        if(0 == this.purchase.getAvailability()){
            if( !com.dorritec.polnav.mobile.util.Billing.BillingClientManager.getInstance().isBillingClientReady2() )
            {
                showPurchaseFailed(adapter.getActivity());
                return 0;
            }
            // A failed map check sets the item to selected 1 and ends the tap with 0.
            if(false == ensureMapPurchased(adapter.getActivity())) {
                this.purchaseItem.setSelected(1);
                return 0;
            }

            // A one-click-download item skips the 0-to-1 step and goes straight to the storage
            // check, which it calls with an offset of 0.
            if( purchaseState == 1 || purchaseInfo.isOneClickDownload() )
            {
                if(!PurchaseInfoManager.checkStorageSpace(adapter.getActivity(), this.purchaseItem.getType(), this.purchaseInfo.getRecord(), 0))
                    this.purchaseItem.setSelected(0);
                else{
                    if (this.purchaseItem.getItemType() == 1)
                        this.purchaseItem.setSelected(3);
                    else
                        this.purchaseItem.setSelected(2);
                }
            }
            else if(purchaseState == 0) {
                PurchaseInfo nuanceInfo = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("tts_chinese_ISTTS");
                if(nuanceInfo != null)
                    nuanceInfo.hasItemType(6);

                // When an agreement page opens, the selection stays at 0 and the tap ends with 0.
                if(true == showAgreementDialog(adapter.getActivity())) {
                    return 0;
                }

                this.purchaseItem.setSelected(1);
            }
        }
        else{
            // A row still on the default layout 11 keeps its selection and returns 3 without
            // starting any download action.
            if(getViewType() == 11)
            {
                this.purchaseItem.setSelected(purchaseState);
                return 3;
            }

            Polnav6.IDownload download = this.purchaseInfo.getDownload();
            // Bytes already downloaded, or 0 when there is no download, passed to the storage
            // checks below as the offset.
            long offset = download != null ? (long)download.getDownloadSize() : 0;
            int mapUpdateState = this.purchaseInfo.getRecord().getRank();
            // The rank routes the action. Ranks 1 and 5 start a download and rank 3 resumes one,
            // each only when storage suffices. Rank 2 shows the pause/remove dialog and rank 4
            // offers install. Any other rank returns 0 instead of 3.
            if(mapUpdateState == 1 || mapUpdateState == 5){
                if(PurchaseInfoManager.checkStorageSpace(adapter.getActivity(), this.purchaseItem.getType(), this.purchaseInfo.getRecord(), offset))
                    downloadItem(adapter);
            }else if(mapUpdateState == 2)
                showDownloadDialog(adapter);
            else if(mapUpdateState == 3){
                if(PurchaseInfoManager.checkStorageSpace(adapter.getActivity(), this.purchaseItem.getType(), this.purchaseInfo.getRecord(), offset))
                    resumeDownload(adapter);
            }
            else if(mapUpdateState == 4)
                showInstallFinishedDialog(adapter);
            else
                return 0;
        }
        return 3;
    }

    protected void showPurchaseFailed(Activity activity){
        DialogHelper.showOneButtonDialog(activity, R.string.warning, R.string.iab_purchase_failed);
    }

    /**
     * Later calls reuse the cached dialog, so its listeners keep the activity and adapter from the
     * first call. Pause and remove dismiss the dialog and clear the adapter context's active item;
     * back only dismisses. The cast requires the adapter's context to be a
     * PurchaseListItemAdapterContext.
     */
    protected void showDownloadDialog(final ContextListAdapter adapter){
        final Activity activity = adapter.getActivity();
        if (this.downloadingDialog == null){
            this.downloadingDialog = DialogHelper.createThreeOptionDialog(activity, R.string.purchase_data_update, R.string.purchase_data_pause_update_message,
                    R.string.purchase_pause_update, R.string.purchase_remove_update, R.string.back,
                    new View.OnClickListener() {
                        // pause update
                        @Override
                        public void onClick(View v) {
                            PurchaseInfoItemContainer container = new PurchaseInfoItemContainer(purchaseInfo);
                            mUpdateManager.pauseDownload(container);
                            DialogHelper.dismissDialog(activity, downloadingDialog);
                            ((PurchaseListItemAdapterContext)(adapter.getAdapterContext())).setActiveItem(null);
                        }
                    },
                    new View.OnClickListener() {
                        // remove update
                        @Override
                        public void onClick(View v) {
                            PurchaseInfoItemContainer container = new PurchaseInfoItemContainer(purchaseInfo);
                            mUpdateManager.cancelDownload(container);
                            DialogHelper.dismissDialog(activity, downloadingDialog);
                            ((PurchaseListItemAdapterContext)(adapter.getAdapterContext())).setActiveItem(null);
                        }
                    },
                    new View.OnClickListener() {
                        // back
                        @Override
                        public void onClick(View v) {
                            DialogHelper.dismissDialog(activity, downloadingDialog);
                        }
                    });
        }

        DialogHelper.showDialog(activity, this.downloadingDialog);
    }

    protected void showInstallFinishedDialog(final ContextListAdapter adapter ){
        final Activity activity = adapter.getActivity();
        // Only the positive button acts: it sets result 1001 on the activity and finishes it.
        DialogHelper.showConfirmDialog(activity, R.string.purchase_install_program, R.string.purchase_download_finish_message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE){
                    activity.setResult(1001);
                    activity.finish();
                }
            }
            }
        );
    }

    public PurchaseItem getPurchaseItem() {
        return this.purchaseItem;
    }

    public void setDisplayType(int type){
        this.displayType = type;
    }

    /**
     * Also caches the item's ItemEntity in purchase, which isCollapsible, getViewType, handleClick
     * and bindView read. The item must not be null.
     */
    public void setPurchaseItem(PurchaseItem item) {
        this.purchaseItem = item;
        this.purchase = item.getPurchase();
    }

    /**
     * Uses the same connectivity check and mobile-network confirmation as downloadItem, but
     * resumes the existing download instead of starting a new one.
     */
    protected void resumeDownload(ContextListAdapter adapter){
        if(ConnectionUtils.isOnlineAndReady(adapter.getActivity()) == false){
            ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.no_internet, Toast.LENGTH_LONG);
            return;
        }
        final ContextListAdapter adp = adapter;
        ConnectionUtils.confirmMobileDownload(adapter.getActivity(), new ConnectionUtils.NetworkChoiceCallback() {
            @Override
            public void onProceed() {
                PurchaseInfoItemContainer container = new PurchaseInfoItemContainer(purchaseInfo);
                mUpdateManager.resumeDownload(container);
                adp.notifyDataSetChanged();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void bindView(View view) {
        // With no unique name the label stays empty; otherwise it is the localized string for that
        // name.
        String realName = this.purchaseInfo.getUniqueName();
        String displayName = "";

        if(null != realName){
            displayName = ResourceHelper.getInstance().getLocalizedString(this.purchaseInfo.getUniqueName());
        }

        String price = this.purchaseItem.getPrice();
        // The record rank chooses the accessory icon for progress and installed rows.
        int state = this.purchaseInfo.getRecord().getRank();
        if (view instanceof ProgressListItemView)
        {
            ProgressListItemView progressListItemView = (ProgressListItemView) view;

            // The progress fraction is downloaded bytes over file size. It stays 0 when there is
            // no download or the size is 0, which avoids a division by zero. Example: 25,000,000
            // of 100,000,000 bytes gives 0.25, a bar value of 25, and labels 25 and 100 in units
            // of 10^6 bytes.
            float f = 0;

            double offset = 0;
            double length = 0;
            Polnav6.IDownload download = this.purchaseInfo.getDownload();
            if(download != null) {
                offset = download.getDownloadSize();
                length = download.getFileSize();
                if( length != 0 )
                    f = (float)(offset/length);
            }

            // Rank 2 shows a pause icon and ranks 3 and 5 a download icon; other ranks set no
            // icon.
            if (state == 2)
            {
                progressListItemView.setAccessoryImage(R.drawable.shop_pause_selector);
            }
            else if (state == 3 || state == 5)
            {
                progressListItemView.setAccessoryImage(R.drawable.shop_download_selector);
            }

            progressListItemView.setTextLabelString(displayName);
            progressListItemView.setProgressValue( (int)(f*100)  );
            progressListItemView.setDownloadProgress(String.valueOf((int)(offset/1e6)), String.valueOf((int)(length/1e6)));

        }
        else if (view instanceof InstalledItemView)
        {
            InstalledItemView installedItemView = (InstalledItemView) view;

            installedItemView.setTextLabelString(displayName);

            // Rank 1 shows a download icon and rank 4 an install icon; other ranks set none.
            if (state == 1)
                installedItemView.setAccessoryImage(R.drawable.shop_download_selector);
            else if (state == 4)
                installedItemView.setAccessoryImage(R.drawable.shop_install_selector);
        }
        else if (view instanceof PurchaseItemView)
        {
            PurchaseItemView purchaseItemView = (PurchaseItemView) view;

            // Item type 1 rows show a subscription panel whose text embeds the price. One specific
            // product ID also appends a declaration string.
            if(1 == this.purchaseItem.getItemType()){
                purchaseItemView.setSubscriptionLayoutViisible(View.VISIBLE);
                if("taiwan_rm_rtti_sub_1y_taiwan.ct".equals(this.purchaseItem.getProductId())){
                    purchaseItemView.setSubscription(ResourceHelper.getInstance().getString(R.string.subscription_info_1) + " " + this.purchaseItem.getPrice() + " " + ResourceHelper.getInstance().getString(R.string.subscription_info_2) + ResourceHelper.getInstance().getString(R.string.trf_declaration));
                }else
                    purchaseItemView.setSubscription(ResourceHelper.getInstance().getString(R.string.subscription_info_1) + " " + this.purchaseItem.getPrice() + " " + ResourceHelper.getInstance().getString(R.string.subscription_info_2));
            }else
                purchaseItemView.setSubscriptionLayoutViisible(View.GONE);

            if (this.displayType == MAP_DISPLAY )
            {
                int purchaseType = this.purchaseItem.getType();
                purchaseItemView.applyLevel(this.purchaseItem.getLevel());

                if(purchaseType == 15)
                    displayName = displayName + "(" + ResourceHelper.getInstance().getString(R.string.purchase_subscribe_duration) + ")";

                purchaseItemView.setTextLabelString(displayName);
            }
            else if (this.displayType == MAPAREA_TYPE_VENDER)
            {
                purchaseItemView.applyLevel(0);

                String vendor = "";
                if(this.purchaseInfo.getUniqueMapArea() != null ) {
                    vendor = ResourceHelper.getInstance().getLocalizedString(this.purchaseInfo.getUniqueMapArea());
                }
                String provider = "";
                if(this.purchaseInfo.getVendor() != null) {
                    provider = ResourceHelper.getInstance().getLocalizedString(this.purchaseInfo.getVendor());
                }

                String itemName = "";
                if(this.purchaseItem.getName() != null){
                    itemName = this.purchaseItem.getName();
                }

                // Example: area A, item name B and vendor C give "A - B/C". Either of the two
                // fixed item names replaces the whole label with that item name alone.
                String name = vendor + " - " + itemName + "/" + provider;
                if(itemName.equals(AppConstants.googlePremiumTestName) || itemName.equals(AppConstants.customizedTruckItemNameValue)) {
                    name = itemName;
                }
                // Trial type 14 and types 9, 20, 22 and 23 get a suffix in parentheses. Type 100
                // ignores this label and shows the business partner name instead.
                int purchaseType = this.purchaseItem.getType();
                //trial item
                if(purchaseType == 14){
                    name += "(" + ResourceHelper.getInstance().getString(R.string.purchase_trial) + ")";
                }

                if(purchaseType == 9 || purchaseType == 20 ||
                        purchaseType == 22 || purchaseType == 23)
                    name += "(" + ResourceHelper.getInstance().getString(R.string.purchase_subscribe_duration) + ")";

                if(purchaseType == 100){
                    String businessName = BusinessPartnerManager.getInstance().getName();
                    purchaseItemView.setTextLabelString(businessName);
                }
                else{
                    purchaseItemView.setTextLabelString(name);
                }
            }

            // Non-zero availability shows a subscribed or bought label, chosen by item type, on
            // the buy colour. Entity state 1 also disables the row.
            if (this.purchase.getAvailability() != 0)
            {
                if(this.purchaseItem.getItemType() == 1)
                    purchaseItemView.setAccessoryTextLabel("purchase_state_subscribed");
                else if(this.purchaseItem.getItemType() == 0)
                    purchaseItemView.setAccessoryTextLabel("purchase_state_buy");
                purchaseItemView.setAccessoryTextBackgroundColor(androidx.core.content.ContextCompat.getColor(view.getContext(),R.color.purchase_buy));

                if( this.purchase.getState() == 1 )
                    purchaseItemView.setEnableItemView(false);
            }
            else
            {
                // With availability 0 the label follows the selection. Selected 1, or a one-click
                // item, shows the next action; selected 0 shows trial, free or the price. A price
                // of exactly the string "0" counts as free, and getPrice must not return null
                // here. Selections 2 and 3 set no label.
                int purchaseState = this.purchaseItem.getSelected();
                if( purchaseState == 1 || this.purchaseInfo.isOneClickDownload())
                {
                    if(this.purchaseItem.getType() == 0)
                        purchaseItemView.setAccessoryTextLabel("purchase_state_download");
                    else if(this.purchaseItem.getItemType() == 1)
                        purchaseItemView.setAccessoryTextLabel("purchase_state_notsubscribe");
                    else
                        purchaseItemView.setAccessoryTextLabel("purchase_state_notbuy");
                }
                else if( purchaseState == 0 )
                {
                    if(this.purchaseItem.getType() == 14)
                        purchaseItemView.setAccessoryTextLabelString(ResourceHelper.getInstance().getLocalizedString("purchase_trial"));
                    else if(price.equals("0"))
                        purchaseItemView.setAccessoryTextLabelString(ResourceHelper.getInstance().getLocalizedString("purchase_free"));
                    else
                        purchaseItemView.setAccessoryTextLabelString(price);
                }

                purchaseItemView.setAccessoryTextBackgroundColor(androidx.core.content.ContextCompat.getColor(view.getContext(),R.color.purchase_notbuy));
            }
            purchaseItemView.setAccessoryTextLabelVisibility(View.VISIBLE);

            // Type 100 rows replace the label, icon and colour set above with a fixed purchased
            // state, so this block must stay last.
            if(this.purchaseItem.getType() == 100)
            {
                purchaseItemView.setAccessoryImage(R.drawable.list_item_indicator_selector);
                purchaseItemView.setAccessoryTextLabelString( ResourceHelper.getInstance().getLocalizedString("purchased"));
                purchaseItemView.setAccessoryTextBackgroundColor(androidx.core.content.ContextCompat.getColor(view.getContext(),R.color.purchase_buy));
            }
        }
    }

}
