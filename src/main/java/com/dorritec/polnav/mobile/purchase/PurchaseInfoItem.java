/*
 * A PurchaseInfo built from an XML list of PurchaseItem children and an optional TTSInfo, which
 * keeps one ScheduleEntry row per unique name in the purchase-data table. attachContext has to run
 * first: it loads or creates that row and initializes every child, and later methods read
 * mPurchaseData without a null check. Most element-building and lookup methods forward to each
 * child in list order and pass this as the owner. When TTSInfo is present, updateState unpacks the
 * downloaded archive into the TTS directory and sets the native voice, while getViewType deletes
 * that directory and clears the vendor; both then write rank and score back to the row.
 */
package com.dorritec.polnav.mobile.purchase;

import android.app.Activity;
import android.content.Context;

import com.googlecode.javacpp.BytePointer;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ZipExtractor;
import com.dorritec.polnav.mobile.dao.PurchaseDataDao;
import com.dorritec.polnav.mobile.dao.ItemEntity;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.ToggleState;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.manager.FileManager;
import com.dorritec.polnav.mobile.quickdialog.ElementGroup;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementDownload;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementInstalled;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementPurchase;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementUninstalled;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class PurchaseInfoItem extends PurchaseInfo {
    /**
     * Inline means the PurchaseItem elements sit directly under the root element with no wrapper;
     * the loops below assume the list is non-null once the XML is read.
     */
    @ElementList(type = PurchaseItem.class, inline = true, entry = "PurchaseItem")
    private List<PurchaseItem> purchaseItemList;
    /**
     * Optional; when it is absent, the TTS file handling in getViewType and updateState is skipped
     * and findByMapCode matches nothing.
     */
    @Element(name = "TTSInfo", required = false, type = TTSInfo.class)
    private TTSInfo ttsInfo;
    /**
     * Stays null until attachContext loads or creates the row.
     */
    private ScheduleEntry mPurchaseData = null;

    /**
     * Fetched in the field initializer, so DatabaseManager must be usable whenever an instance is
     * constructed, including during XML deserialization.
     */
    private final PurchaseDataDao purchaseDataDao = DatabaseManager.getInstance().getPurchaseDataDao();

    /**
     * Built lazily by getDownload and dropped by reset, so the next getDownload call creates a new
     * one.
     */
    private Polnav6.IDownload mCDownload = null;

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public void attachContext(Context context) {
        // Looks up the stored row whose name property equals the unique name; limit(1) makes
        // unique() yield that single row or null.
        mPurchaseData = (ScheduleEntry) purchaseDataDao.queryBuilder()
                .where(PurchaseDataDao.Properties.name.eq(this.getUniqueName()))
                .limit(1)
                .unique();
        // The first-time record gets kind 7, status 1, the unique name as code, and rank and score
        // 0. The epoch date is a placeholder that updateState later replaces with the listed start date.
        if (mPurchaseData == null) {
            mPurchaseData = new ScheduleEntry();
            mPurchaseData.setKind(7);
            mPurchaseData.setStatus(1);
            mPurchaseData.setCode(getUniqueName());
            mPurchaseData.setLabel("");
            mPurchaseData.setDate(new Date(0));
            mPurchaseData.setGroupId(0L);
            mPurchaseData.setNote("");
            mPurchaseData.setRank(0);
            mPurchaseData.setScore(0);
            mPurchaseData.setActive(false);
            mPurchaseData.setOwnerId(0L);
            purchaseDataDao.insertOrReplace(mPurchaseData);
        } else {
            // Only ranks 2, 3 and 5 are reset to 1 and saved on reattach; a row with any other
            // rank keeps it unchanged.
            int s = mPurchaseData.getRank();

            if (s == 2 || s == 3 || s == 5) {
                mPurchaseData.setRank(1);
                purchaseDataDao.insertOrReplace(mPurchaseData);
            }
        }

        // Each child is initialized with the context, this info as its owner, and two zero
        // arguments.
        for (PurchaseItem item : purchaseItemList) {
            item.initialize(context, this, 0, 0);
        }
    }

    @Override
    public int getViewType() {
        // With TTSInfo, the native vendor and voice are set to empty UTF-8 strings, and the voice
        // directory named by TTSInfo under DATA_PATH/TTS/ is deleted.
        if (ttsInfo != null) {
            try {
                PolnavAndroidApplication.getInstance().getConfigManager().SetTTSVendor(new BytePointer("", "utf-8"), new BytePointer("", "utf-8"), null);
            } catch ( UnsupportedEncodingException e ) {
                e.printStackTrace();
            }

            String ttsPath = MobileApplication.DATA_PATH + "TTS/";
            FileManager.getInstance().deleteFile(ttsPath + ttsInfo.getDirName());
        }

        // Rank 1 and score 6 are saved with or without TTSInfo, and the method returns 0.
        mPurchaseData.setRank(1);
        mPurchaseData.setScore(6);
        purchaseDataDao.insertOrReplace(mPurchaseData);
        return 0;
    }

    @Override
    public void refresh() {
        // Clears the selection on every child.
        for (PurchaseItem item : purchaseItemList) {
            item.resetSelected();
        }
    }

    /**
     * Adds nothing for this kind of info.
     */
    @Override
    public void addElements(ElementGroup unit) {

    }

    @Override
    public void addAddOnsPreview(ElementGroup map) {
        for (PurchaseItem item : purchaseItemList) {
            item.constructCustomItems(map, this);
        }
    }

    @Override
    public void collectAddOns(List<AddOnPurchaseItem> list) {
        for (PurchaseItem item : purchaseItemList) {
            item.collectSelectedItems(list);
        }
    }

    @Override
    public void addDetails(ElementGroup map) {
        for (PurchaseItem item : purchaseItemList) {
            item.constructAndroidAutoItems(map, this);
        }
    }

    @Override
    public void addSummary(ElementGroup group) {
        for (PurchaseItem item : purchaseItemList) {
            item.constructExtraItems(group, this);
        }
    }

    @Override
    public void addMapCodeOptions(ElementGroup group) {
    }

    @Override
    public void addAboutElements(ElementGroup unit) {
        // For a unique name containing tts_chinese_ISTTS, the native library is checked and no
        // element is added on a 64-bit native build; addPreview and addSubscriptionElements use
        // the same gate.
        if (this.getUniqueName().contains("tts_chinese_ISTTS")) {
            MobileApplication.getInstance().checkNativeLibrary();
            if (PolnavAndroidApplication.is64BitNative())
                return;
        }

        // Adds one ElementDownload for the whole info, named by its unique name.
        ElementDownload item = new ElementDownload();
        item.setPurchaseInfo(this);
        item.setName(getUniqueName());

        unit.addElement(item);
    }

    @Override
    public void addRegionOptions(ElementGroup group) {
    }

    @Override
    public void addPreview(ElementGroup unit) {
        if (this.getUniqueName().contains("tts_chinese_ISTTS")) {
            MobileApplication.getInstance().checkNativeLibrary();
            if (PolnavAndroidApplication.is64BitNative())
                return;
        }

        // Adds one ElementInstalled for the whole info, named by its unique name.
        ElementInstalled item = new ElementInstalled();
        item.setPurchaseInfo(this);
        item.setName(getUniqueName());

        unit.addElement(item);
    }

    @Override
    public void addPurchaseItems(ElementGroup group) {
        for (PurchaseItem item : purchaseItemList) {
            item.constructMapViewItems(group, this);
        }
    }

    @Override
    public void addDownloadItems(ElementGroup group) {
        for (PurchaseItem item : purchaseItemList) {
            item.constructDrabeFenItems(group, this);
        }
    }

    @Override
    public void addItemElements(ElementGroup map) {
        for (PurchaseItem item : purchaseItemList) {
            item.constructMotorItems(map, this);
        }
    }

    @Override
    public void collectNames(List<String> codes) {
        for (PurchaseItem item : purchaseItemList) {
            item.collectProductIds(codes);
        }
    }

    @Override
    public void addPurchaseGroup(ElementGroup mapset) {
        // Each child's countPurchased returns the counter that is passed on to the next child, so
        // total sums over all children.
        PurchaseItem.PurchaseItemCounter counter = new PurchaseItem.PurchaseItemCounter();

        for (PurchaseItem item : purchaseItemList) {
            counter = item.countPurchased(counter);
        }

        // With exactly one purchased child, the children's items go straight into mapset. With
        // zero or several (for example total 2), an ElementPurchase group is added first and every
        // child's items go under it.
        if (counter.total == 1) {
            for (PurchaseItem item : purchaseItemList) {
                item.setDisplayName(this.getUniqueName());
                item.constructMapItems(mapset, this);
            }
        } else {
            ElementPurchase purchase = new ElementPurchase();
            purchase.setName(getUniqueName());
            purchase.setPurchaseInfo(this);
            mapset.addElement(purchase);

            for (PurchaseItem item : purchaseItemList) {
                item.setDisplayName(this.getUniqueName());
                item.constructMapItems(purchase, this);
            }
        }
    }

    @Override
    public void collectInfos(List<PurchaseInfo> list) {
        // Adds only this info, not its children.
        list.add(this);
    }

    @Override
    public void addDownloadElements(ElementGroup group) {
        for (PurchaseItem item : purchaseItemList) {
            item.constructTrafficItems(group, this);
        }
    }

    @Override
    public void addPurchaseSection(ElementGroup group) {
        for (PurchaseItem item : purchaseItemList) {
            item.constructSpeedCameraItems(group, this);
        }
    }

    @Override
    public void addUpgradeElements(ElementGroup group) {
        for (PurchaseItem item : purchaseItemList) {
            item.constructTruckItems(group, this);
        }
    }

    @Override
    public void addSubscriptionElements(ElementGroup unit) {
        if (this.getUniqueName().contains("tts_chinese_ISTTS")) {
            MobileApplication.getInstance().checkNativeLibrary();
            if (PolnavAndroidApplication.is64BitNative())
                return;
        }

        // Adds one ElementUninstalled for the whole info, named by its unique name.
        ElementUninstalled item = new ElementUninstalled();
        item.setPurchaseInfo(this);
        item.setName(getUniqueName());

        unit.addElement(item);
    }

    @Override
    public void addLinkElements(ElementGroup group) {
        for (PurchaseItem item : purchaseItemList) {
            item.constructWatchItems(group, this);
        }
    }

    @Override
    public void startPurchase(Activity activity) {
        // Uses the first selected child; if none is selected, nothing is saved and onPurchased is
        // not called.
        PurchaseItem item = findDefaultItem();

        if (item == null)
            return;

        // The selected child's ItemEntity gets fallback 1, the current time and state 0, and is
        // saved before onPurchased is called.
        ItemEntity purchase = item.getPurchase();
        purchase.setFallback(1);
        purchase.setCreated(new Date());
        purchase.setState(0);

        DatabaseManager.getInstance().getPurchaseDao().insertOrReplace(purchase);

        if (activity == null) {
            item.onPurchased(null, this);
        } else {
            item.onPurchased(activity, this);
        }
    }

    @Override
    public int updateState() {
        if (ttsInfo != null) {
            // The record's note pairs the archive under Update/ with its MD5. Its ".block" companion
            // is deleted along with it.
            mPurchaseData.parseEntries(mPurchaseData.getNote());
            String path = MobileApplication.DATA_PATH + "Update/" + mPurchaseData.getEntryValue(0);
            String ttsPath = MobileApplication.DATA_PATH + "TTS/";

            // The current voice directory is renamed to a _blank copy before extraction, so the
            // archive unpacks into an empty place, and the copy is deleted afterwards.
            FileManager.getInstance().renameFile(ttsPath + ttsInfo.getDirName(), ttsInfo.getDirName() + "_blank");

            ZipExtractor extractor = new ZipExtractor(path, ttsPath);

            try {
                extractor.extractAll();
            } catch (Exception e) {
                ToggleState.getInstance().setEnabled(false);
                e.printStackTrace();
            }

            FileManager.getInstance().deleteFile(path);
            FileManager.getInstance().deleteFile(path + ".block");

            FileManager.getInstance().deleteFile(ttsPath + ttsInfo.getDirName() + "_blank");

            try {
                // Sets the native TTS vendor from getVendor and the voice from TTSInfo, both
                // encoded as UTF-8.
                PolnavAndroidApplication.getInstance().getConfigManager().SetTTSVendor(new BytePointer(getVendor(), "utf-8"), new BytePointer(ttsInfo.getVoiceName(), "utf-8"), null);
            } catch ( UnsupportedEncodingException e ) {
                e.printStackTrace();
            } catch ( Exception e) {
                e.printStackTrace();
            }
        }

        // Rank 0 and score 1 are saved for every info, with or without TTSInfo, and the method
        // returns 0.
        mPurchaseData.setRank(0);
        mPurchaseData.setScore(1);
        mPurchaseData.setDate(mPurchaseData.getStartDate());
        purchaseDataDao.insertOrReplace(mPurchaseData);
        return 0;
    }

    @Override
    public void reset() {
        mCDownload = null;
    }

    @Override
    public AddOnPurchaseItem findAddOn(String code) {
        PurchaseItem item1;

        // Returns the first child result that is an AddOnPurchaseItem; a result of any other type
        // is skipped and the search goes on.
        for (PurchaseItem item : purchaseItemList) {
            item1 = item.findByMapUniqueName(code);

            if (item1 instanceof AddOnPurchaseItem) {
                return (AddOnPurchaseItem) item1;
            }
        }

        return null;
    }

    @Override
    public Polnav6.IDownload getDownload() {
        // Created on first use and reused until reset clears it.
        if (mCDownload == null)
            mCDownload = UpdateManager.getInstance().createMultiDownload(this);
        return mCDownload;
    }

    @Override
    public List<MapCode> getMapCodes() {
        // Returns null rather than an empty list.
        return null;
    }

    @Override
    public boolean hasSubInfos() {
        return false;
    }

    @Override
    public ScheduleEntry getRecord() {
        return mPurchaseData;
    }

    @Override
    public PurchaseInfo findByMapCode(String mapcode) {
        // Matches the map code against the TTS directory name, so an info without TTSInfo matches
        // no code.
        if (ttsInfo != null && ttsInfo.getDirName().equals(mapcode)) {
            return this;
        }
        return null;
    }

    @Override
    public PurchaseInfo findByName(String name) {
        // Compares getName, while findByUniqueName compares getUniqueName.
        if (this.getName().equals(name)) return this;
        return null;
    }

    @Override
    public PurchaseInfo findByUniqueMapArea(String code) {
        for (PurchaseItem item : purchaseItemList) {
            // Returns this info, not the matching child.
            if (item.findByProductId(code) != null) return this;
        }
        return null;
    }

    @Override
    public PurchaseInfo findByUniqueName(String code) {
        if (this.getUniqueName().equals(code)) return this;
        return null;
    }

    @Override
    public PurchaseItem getPrimaryItem() {
        // Picks the first child that is non-null and has a purchase whose availability is not 0.
        // If none qualifies, it falls back to the first child, and an empty list throws
        // IndexOutOfBoundsException.
        for (PurchaseItem item : purchaseItemList) {
            if (item == null) continue;
            ItemEntity purchase = item.getPurchase();
            if (purchase == null) continue;
            if (purchase.getAvailability() == 0) continue;
            return item;
        }

        return purchaseItemList.get(0);
    }

    @Override
    public PurchaseItem getItemAt(int i) {
        PurchaseItem item1;

        // Each top-level child is matched on its own type first and then searched through its
        // sub-items before the next child is tried.
        for (PurchaseItem item : purchaseItemList) {
            if (i == item.getType())
                return item;

            item1 = item.findSubItemByType(i);
            if (item1 != null)
                return item1;
        }

        return null;
    }

    @Override
    public PurchaseItem findItem(String uniqueName) {
        PurchaseItem item1;

        for (PurchaseItem item : purchaseItemList) {
            // Returns the first match by product id among the children and their descendants.
            item1 = item.findByProductId(uniqueName);
            if (item1 != null) return item1;
        }

        return null;
    }

    @Override
    public List<PurchaseItem> getItems() {
        return purchaseItemList;
    }

    @Override
    public PurchaseItem findDefaultItem() {
        PurchaseItem item1;

        for (PurchaseItem item : purchaseItemList) {
            // Returns the first selected item among the children.
            item1 = item.findSelected();
            if (item1 != null) return item1;
        }

        return null;
    }

    @Override
    public boolean hasItemType(int i) {
        // True as soon as any child reports a purchased item of type i.
        for (PurchaseItem item : purchaseItemList) {
            if (item.hasPurchasedType(i)) return true;
        }

        return false;
    }
}
