/*
 * Holds the purchase catalog read from the PurchaseInfo.xml asset and answers entitlement and
 * storage questions against it. Most single-feature checks return false until loadPurchaseInfo has
 * stored a catalog. Several checks also scan purchase rows of one type from the database through
 * DatabaseManager. hasPremiumForever, and for many checks isFeature22Purchased, act as overrides
 * that are consulted first. The two update methods rebuild the Purchase and Purchased setting
 * pages from the catalog.
 */
package com.dorritec.polnav.mobile.manager;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.StorageUtils;
import com.dorritec.polnav.mobile.dao.EntryGroup;
import com.dorritec.polnav.mobile.dao.ItemEntity;
import com.dorritec.polnav.mobile.dao.PurchaseDao;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseInfoGroup;
import com.dorritec.polnav.mobile.purchase.PurchaseInfoItemContainer;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.quickdialog.ElementGroup;
import com.dorritec.polnav.mobile.quickdialog.ElementRoot;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.io.InputStream;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class PurchaseInfoManager {
	private static PurchaseInfoManager instance = null;

	/**
	 * Base name of the asset; loadPurchaseInfo appends .xml to it.
	 */
	private static final String PURCHASE_INFO_KEY = "PurchaseInfo";
	private final Serializer serializer;
	
	/**
	 * Null until a load assigns it; a read that throws leaves any earlier catalog in place.
	 */
	private PurchaseInfo purchaseInfo = null;


	private PurchaseInfoManager() {
		serializer = new Persister();
	}

	public static PurchaseInfoManager getInstance() {
		if (instance == null) {
			instance = new PurchaseInfoManager();
		}

		return instance;
	}

	/**
	 * Returns true when the download fits or no check applies. On a shortage it shows the dialog
	 * itself and returns false, so callers only need to stop.
	 */
	public static boolean checkStorageSpace(Activity activity, int type, EntryGroup entryGroup, long inSize) {
		// these item types skip the free storage check
		if (type == 4
				|| type == 3
				|| type == 5
				|| type == 12
				|| type == 17
				|| type == 18
				|| type == 9
				|| type == 10
				|| type == 7
				|| type == 13
				|| type == 14
				|| type == 19
				|| type == 20
				|| type == 22
				|| type == 23) {
			return true;
		}

		// Without a purchase record there is nothing to size, so the download is allowed.
		if (entryGroup == null) {
			return true;
		}

		// required size plus a 5 MB reserve
		long neededStorageSpace = entryGroup.getOffset() + entryGroup.getTotal() - inSize + 5 * 1024 * 1024L;
		// Example: offset 10 MB, total 100 MB and inSize 30 MB give 10 + 100 - 30 + 5 = 85 MB
		// needed; with 80 MB free the dialog shows both sizes and false is returned.
		long availableStorageSpace = StorageUtils.getAvailableBytes(MobileApplication.storagePath);

		if (availableStorageSpace < neededStorageSpace) {
			String message = ResourceHelper.getInstance().getString(R.string.upgrade_low_space_message) + "\n";

			message += activity.getString(R.string.purchase_storage_need_size)
					+ StorageUtils.formatSize(neededStorageSpace) + "\n";
			message += activity.getString(R.string.purchase_storage_avaliable_size)
					+ StorageUtils.formatSize(availableStorageSpace) + "\n";

			DialogHelper.showOneButtonTextDialog(activity, ResourceHelper.getInstance().getString(R.string.message_title), message);
			return false;
		}

		return true;
	}

	/**
	 * Both wrappers take the type and record from their argument; the purchase variant uses the
	 * type of the primary item.
	 */
	public static boolean checkStorageForPurchase(Activity activity, PurchaseInfo info, long inSize) {
		return checkStorageSpace(activity, info.getPrimaryItem().getType(), info.getRecord(), inSize);
	}

	public static boolean checkStorageForContainer (Activity activity, PurchaseInfoItemContainer itemContainer, long inSize) {
		return checkStorageSpace(activity, itemContainer.getType(), itemContainer.getPurchaseRecord(), inSize);
	}

	/**
	 * Parses the asset as a PurchaseInfoGroup with Simple XML. Any exception is printed and
	 * reported as false.
	 */
	public boolean loadPurchaseInfo(Context context) {
		boolean success = false;

		try {
			InputStream input = context.getAssets().open(PURCHASE_INFO_KEY + ".xml");
			purchaseInfo = serializer.read(PurchaseInfoGroup.class, input);
			// If attachContext throws, the newly read catalog stays assigned even though false is
			// returned.
			purchaseInfo.attachContext(context);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	public PurchaseInfo getPurchaseInfo() {
		return purchaseInfo;
	}

	public boolean isFeature20Purchased() {
		PurchaseInfo info = getPurchaseInfo();
		if (info == null) {
			return false;
		}

		// Premium-forever or feature 22 grants this feature even without a type 20 item.
		if (hasPremiumForever() || isFeature22Purchased()) {
			return true;
		}
		return info.hasItemType(20);
	}

	public boolean hasTwTruckMapPurchase() {
		PurchaseInfo info = getPurchaseInfo();
		if (info == null) {
			return false;
		}

		// Scans every stored row of type 23, and one row with nonzero availability whose title
		// contains the marker is enough. Unlike the other row scans, premium and feature 22 do not
		// grant this one.
		List<ItemEntity> itemList = DatabaseManager.getInstance().getPurchaseDao().queryBuilder().where(
				PurchaseDao.Properties.type.eq(23)).list();
		for (ItemEntity item : itemList) {
			if (item.getAvailability() != 0
					&& item.getTitle().contains("customized_tw_truck_1")) {
				return true;
			}
		}
		return false;
	}

	public boolean hasTtsPurchase() {
		PurchaseInfo info = getPurchaseInfo();
		if (info == null) {
			return false;
		}

		if (hasPremiumForever() || isFeature22Purchased()) {
			return true;
		}
		// Only type 6 rows that are available and whose title contains ISTTS count.
		List<ItemEntity> itemList = DatabaseManager.getInstance().getPurchaseDao().queryBuilder().where(
				PurchaseDao.Properties.type.eq(6)).list();
		for (ItemEntity item : itemList) {
			if (item.getAvailability() != 0
					&& item.getTitle().contains("ISTTS")) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isAnyPurchased() {
		if (hasPremiumForever()) {
			return true;
		}
		// isEligible reads the catalog without a null check, so unless FeatureGate or premium
		// applies, loadPurchaseInfo must have succeeded first.
		return isEligible(getPurchaseInfo());
	}

	public boolean isEligible(PurchaseInfo info) {
		// Because | binds tighter than ||, this is gate || premium || (13 | 14). The
		// non-short-circuit | evaluates both type checks.
		return (FeatureGate.getInstance().isActive() || hasPremiumForever())
				|| info.hasItemType(13)
				| info.hasItemType(14);
	}

	public boolean hasNuancePurchase() {
		PurchaseInfo info = getPurchaseInfo();
		if (info == null) {
			return false;
		}

		if (hasPremiumForever() || isFeature22Purchased()) {
			return true;
		}
		// Only type 15 rows that are available and whose title contains NUANCE count.
		List<ItemEntity> itemList = DatabaseManager.getInstance().getPurchaseDao().queryBuilder().where(
				PurchaseDao.Properties.type.eq(15)).list();
		for (ItemEntity item : itemList) {
			if (item.getAvailability() != 0
					&& item.getTitle().contains("NUANCE")) {
				return true;
			}
		}
		return false;
	}

	public boolean isFeature5Purchased() {
		PurchaseInfo info = getPurchaseInfo();
		if (info == null) {
			return false;
		}

		if (hasPremiumForever() || isFeature22Purchased()) {
			return true;
		}
		return info.hasItemType(5);
	}

	public boolean isFeature17Or18Purchased() {
		PurchaseInfo info = getPurchaseInfo();
		if (info == null) {
			return false;
		}
		if (hasPremiumForever() || isFeature22Purchased()) {
			return true;
		}
		return info.hasItemType(17)
			|| info.hasItemType(18);
	}

	public boolean isFeature22Purchased() {
		PurchaseInfo info = getPurchaseInfo();
		if (info == null) {
			return false;
		}

		// Only premium overrides feature 22, and this method calls no other feature check, which
		// lets those checks consult it without recursion.
		if (hasPremiumForever()) {
			return true;
		}
		if (info.hasItemType(22)) {
			return true;
		}
		return false;
	}

	public boolean hasTaiwanMapPurchase() {
		PurchaseInfo info = getPurchaseInfo();
		if (info == null) {
			return false;
		}

		if (hasPremiumForever() || isFeature22Purchased()) {
			return true;
		}
		// Only type 19 rows that are available and whose title carries the Taiwan map marker
		// count.
		List<ItemEntity> itemList = DatabaseManager.getInstance().getPurchaseDao().queryBuilder().where(
				PurchaseDao.Properties.type.eq(19)).list();
		for (ItemEntity item : itemList) {
			if (item.getAvailability() != 0 && item.getTitle().contains("map_taiwan_rm_19")) {
				return true;
			}
		}
		return false;
	}

	public boolean isPurchased(String mapCode) {
		return arePurchased(new String[]{ mapCode });
	}

	public boolean arePurchased(String[] mapCodes) {
		// An active FeatureGate grants every code. Otherwise an empty array also returns true,
		// because the loop never runs.
		if (FeatureGate.getInstance().isActive()) {
			return true;
		}

		for (String mapCode : mapCodes) {
			// Each code must be in the catalog, be eligible and have a record date that
			// MapVersionConfig accepts for its first map code name, and the first failure returns
			// false. Example: {A, B} with A current and B stale returns false at B.
			PurchaseInfo info = getPurchaseInfo().findByMapCode(mapCode);
			if (info == null) {
				return false;
			}

			boolean hasPurchased = isEligible(info);
			boolean isUpToDate = MapVersionConfig.getInstance().isMotorMapUpToDate(info.getMapCodes().get(0).getName(), info.getRecord().getDate());
			if (!hasPurchased || !isUpToDate) {
				return false;
			}
		}

		return true;
	}

	public boolean hasPremiumForever() {
		String email = CloudMemberManager.getInstance().getMemberNameValue();
		// A member name equal to this fixed address grants premium before the catalog is checked,
		// so it holds even when no catalog is loaded.
		if (email != null && !email.isEmpty() && email.equals("account@example.com")) {
			return true;
		}
		PurchaseInfo info = getPurchaseInfo();
		if (info == null) {
			return false;
		}
		// Otherwise a type 21 row with nonzero availability and the forever marker in its title
		// grants premium.
		List<ItemEntity> itemList = DatabaseManager.getInstance().getPurchaseDao().queryBuilder().where(
				PurchaseDao.Properties.type.eq(21)).list();
		for (ItemEntity item : itemList) {
			if (item.getAvailability() != 0
					&& item.getTitle().contains("google_premium_forever")) {
				return true;
			}
		}
		return false;
	}

	public void updatePurchaseElements() {
		if (purchaseInfo == null) {
			return;
		}
		// Returns early if the catalog or the Purchase root is missing. Each named child is then
		// cast to ElementRoot and must exist.
		ElementGroup root = ConfigManager.getInstance().getRoot("Purchase");
		if (root == null) {
			return;
		}

		ElementGroup citymodelGroup = (ElementRoot) root.findElement("junctionview3dcitymodelinfogroup");
		// Each group is cleared before it is refilled, so repeated calls do not duplicate rows.
		citymodelGroup.clearElements();
		purchaseInfo.addPurchaseItems(citymodelGroup);

		ElementGroup speedgroup = (ElementRoot) root.findElement("speedcamerainfogroup");
		speedgroup.clearElements();
		purchaseInfo.addPurchaseSection(speedgroup);
		
		
		ElementGroup downloadGroup = (ElementRoot) root.findElement("trafficflowgroup");
		downloadGroup.clearElements();
		purchaseInfo.addDownloadElements(downloadGroup);
		
		ElementGroup motoGroup = (ElementRoot) root.findElement("moto_navi");
		motoGroup.clearElements();
		purchaseInfo.addItemElements(motoGroup);

			
		ElementGroup androidAutoGroup = (ElementRoot) root.findElement("androidautogroup");
		androidAutoGroup.clearElements();
		purchaseInfo.addDetails(androidAutoGroup);

		ElementGroup twTruckGroup = (ElementRoot) root.findElement("twtruckgroup");
		twTruckGroup.clearElements();
		purchaseInfo.addUpgradeElements(twTruckGroup);

		Element authorizeGroup = (ElementRoot) root.findElement("businessauthorizationgroup");
		// The authorization group is only ever hidden here, when the partner is invalid or of type
		// 0. Nothing in this method makes it visible again.
		if (!BusinessPartnerManager.getInstance().isValid()
				|| BusinessPartnerManager.getInstance().getType() == 0 ) {
			authorizeGroup.setVisible(View.GONE);
		}
	}

	/**
	 * Builds the Purchased page (the downloads list) from the catalog: a download, an installed and an
	 * uninstalled row for each entry and the add-on rows; PurchasedListItemAdapterContext shows the ones its
	 * state allows.
	 */
	public void updatePurchasedElements() {
		// Unlike updatePurchaseElements, no check guards the root or catalog, so both must exist.
		// The page is cleared, then filled in the order about, preview, subscriptions and add-ons.
		ElementGroup root = ConfigManager.getInstance().getRoot(ConfigManager.PURCHASED_PAGE);
		root.clearElements();
		purchaseInfo.addAboutElements(root);
		purchaseInfo.addPreview(root);
		purchaseInfo.addSubscriptionElements(root);
		purchaseInfo.addAddOnsPreview(root);
	}
}
