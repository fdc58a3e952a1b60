/*
 * Puts either a PurchaseInfo or an AddOnPurchaseItem behind one interface; the constructor used
 * decides which, and contianerType records it. Every accessor branches on that type and forwards
 * to the matching object, so callers can read status, names, records and downloads without knowing
 * which kind they hold. The other reference stays null, so getPurchaseInfo returns null for an
 * add-on container and getAddOnItem returns null for an info container.
 */
package com.dorritec.polnav.mobile.purchase;

import com.dorritec.polnav.mobile.dao.AddOnPurchaseData;
import com.dorritec.polnav.mobile.dao.ItemEntity;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.dao.EntryGroup;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class PurchaseInfoItemContainer {

    public static final int TYPE_PURCHASE_INFO = 0;
    public static final int TYPE_ADD_ON_PURCHASE_ITEM = 1;
    /**
     * Set only by the two constructors and never changed afterwards.
     */
    private final int contianerType;
    private AddOnPurchaseItem addOnPurchasItem = null;
    private PurchaseInfo purchaseInfo;

    public PurchaseInfoItemContainer(PurchaseInfo purchaseInfo) {
        contianerType = TYPE_PURCHASE_INFO;
        this.purchaseInfo = purchaseInfo;
    }

    public void resetDownload() {
        if (contianerType == TYPE_ADD_ON_PURCHASE_ITEM) {
            addOnPurchasItem.resetDownload();
        } else {
            purchaseInfo.reset();
        }
    }

    public AddOnPurchaseItem getAddOnItem() {
        return addOnPurchasItem;
    }

    public Polnav6.IDownload getDownload() {
        if (contianerType == TYPE_ADD_ON_PURCHASE_ITEM) {
            return addOnPurchasItem.getDownload();
        } else {
            return purchaseInfo.getDownload();
        }
    }

    public int getType() {
        return contianerType;
    }

    public String getDisplayName() {
        if (contianerType == TYPE_ADD_ON_PURCHASE_ITEM) {
            return addOnPurchasItem.getDisplayName();
        } else {
            String libName = purchaseInfo.getUniqueName();
            // The unique name is used as the resource key for the localized display name.
            return ResourceHelper.getInstance().getLocalizedString(libName);
        }
    }

    public Integer getStatusCode() {
        // The status code is the rank of the backing record: the add-on's purchase data, or the
        // info's ScheduleEntry.
        return contianerType == TYPE_ADD_ON_PURCHASE_ITEM ? addOnPurchasItem.getAddOnPurchaseData().getRank() : purchaseInfo.getRecord().getRank();
    }

    public Integer getStatusDetail() {
        // The detail value is the score of the same record.
        return contianerType == TYPE_ADD_ON_PURCHASE_ITEM ? addOnPurchasItem.getAddOnPurchaseData().getScore() : purchaseInfo.getRecord().getScore();
    }

    public ItemEntity getPurchaseItemData() {
        // For an info, this reads the purchase of getPrimaryItem, which is the first available
        // child or else the first child.
        return contianerType == TYPE_ADD_ON_PURCHASE_ITEM ? addOnPurchasItem.getPurchase() : purchaseInfo.getPrimaryItem().getPurchase();
    }

    public EntryGroup getPurchaseRecord() {
        return contianerType == TYPE_ADD_ON_PURCHASE_ITEM ? addOnPurchasItem.getAddOnPurchaseData() : purchaseInfo.getRecord();
    }

    public PurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }

    public int getItemId() {
        // Uses the same primary-item choice as getPurchaseItemData for an info.
        return contianerType == TYPE_ADD_ON_PURCHASE_ITEM ? addOnPurchasItem.getType() : purchaseInfo.getPrimaryItem().getType();
    }

    public String getItemName() {
        return contianerType == TYPE_ADD_ON_PURCHASE_ITEM ? addOnPurchasItem.getItemId() : purchaseInfo.getUniqueName();
    }

    public void saveRecord(EntryGroup data) {
        if (contianerType == TYPE_ADD_ON_PURCHASE_ITEM) {
            // The cast follows the container type, so data must be AddOnPurchaseData for add-on
            // containers and ScheduleEntry otherwise, or a ClassCastException is thrown.
            DatabaseManager.getInstance().getAddOnPurchaseDao().insertOrReplace((AddOnPurchaseData) data);
        } else {
            DatabaseManager.getInstance().getPurchaseDataDao().insertOrReplace((ScheduleEntry) data);
        }
    }

    public int getVersion() {
        // For a PurchaseInfoItem, getViewType deletes TTS files and rewrites the record, so this
        // call has side effects.
        return contianerType == TYPE_ADD_ON_PURCHASE_ITEM ? addOnPurchasItem.getSortOrder() : purchaseInfo.getViewType();
    }

    public void cancelItem() {
        if (contianerType == TYPE_ADD_ON_PURCHASE_ITEM) {
            addOnPurchasItem.resetSelected();
        } else {
            purchaseInfo.refresh();
        }
    }

    public int getUpdateState() {
        // Forwards to the upgrade or update step of the wrapped object and returns its result.
        return contianerType == TYPE_ADD_ON_PURCHASE_ITEM ? addOnPurchasItem.upgradePurchase() : purchaseInfo.updateState();
    }

    /**
     * Builds an add-on container; purchaseInfo is left null.
     */
    public PurchaseInfoItemContainer(AddOnPurchaseItem purchaseItem) {
        contianerType = TYPE_ADD_ON_PURCHASE_ITEM;
        addOnPurchasItem = purchaseItem;
    }
}
