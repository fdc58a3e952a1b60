/*
 * Represents an add-on tied to a main purchase, installed into a subfolder of the main map's
 * directory. initialize must run first. It stores the main PurchaseInfo, which getItemId,
 * getMainId, getDisplayName, canUpgrade and upgradePurchase read, and it loads or creates the
 * AddOnPurchaseData row for the item id. getDownload lazily builds a download for that row.
 * upgradePurchase moves the downloaded file from the Update folder into the map folder, then saves
 * rank 4, which the next initialize resets to 0.
 */
package com.dorritec.polnav.mobile.purchase;

import android.content.Context;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.ZipExtractor;
import com.dorritec.polnav.mobile.dao.AddOnPurchaseData;
import com.dorritec.polnav.mobile.dao.AddOnPurchaseDataDao;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.FileManager;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.quickdialog.ElementGroup;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementAddOnPurchaseItem;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import de.greenrobot.dao.AbstractDao;

import java.io.File;
import java.util.List;

public abstract class AddOnPurchaseItem extends PurchaseItem {
	private static final String TAG = AddOnPurchaseItem.class.getSimpleName();
	private AddOnPurchaseData addOnPurchaseData = null;
	private PurchaseInfo mainPurchaseInfo = null;
	private Polnav6.IDownload mCDownload = null;
	private String mDisplayName = null;

	/**
	 * Moves every non-.pkg file in the source tree into targetDirname itself, without recreating
	 * subfolders.
	 */
	private void moveFilesRecursively(String srcDirname, String targetDirname) {
		final File srcDir = new File(srcDirname);
		File[] subfiles = srcDir.listFiles();
		// Holds only the last copyFiles result, so deletion depends on the final file copied. A
		// directory holding only subfolders or .pkg files keeps the count at 0 and is passed to
		// deleteFile.
		int fileCount = 0;

		for (final File subfile: subfiles) {
			if (subfile.isDirectory()) {
				moveFilesRecursively(srcDirname + '/' + subfile.getName(), targetDirname);

			} else {
				// Any name containing .pkg, not only one ending with it, is left in place.
				if (!subfile.getName().contains(".pkg")) {
					fileCount = FileManager.getInstance().copyFiles(srcDirname + '/' + subfile.getName()
																  , targetDirname + '/');
				}
			}
		}

		if (fileCount == 0) {
			FileManager.getInstance().deleteFile(srcDirname);
		}
	}

	protected abstract String getSubDirName();

	/**
	 * Uses the first map code of the main purchase as the folder under Map/.
	 */
	private String getMainMapDirname() {
		return ((MapCode) mainPurchaseInfo.getMapCodes().get(0)).getDirname();
	}

	/**
	 * Only a MapInfoItem main purchase can be flagged, through isPurchasable; any other type gives
	 * false.
	 */
	private boolean isMainMapFlagged() {
		if (mainPurchaseInfo instanceof MapInfoItem) {
			return ((MapInfoItem)mainPurchaseInfo).isPurchasable();
		} else {
			return false;
		}
	}

	@Override
	public void constructCustomItems(ElementGroup group, PurchaseInfo ancestor) {
		final ElementAddOnPurchaseItem addOnPurchaseItem = new ElementAddOnPurchaseItem();
		addOnPurchaseItem.setName(getItemId());
		addOnPurchaseItem.setPurchaseContainer(new PurchaseInfoItemContainer(this));
		group.addElement(addOnPurchaseItem);
	}

	@Override
	public void collectSelectedItems(List<AddOnPurchaseItem> group) {
		group.add(this);
	}

	public void resetDownload() {
		mCDownload = null;
	}

	public AddOnPurchaseData getAddOnPurchaseData() {
		return addOnPurchaseData;
	}

	/**
	 * Created once and reused until resetDownload clears it.
	 */
	public Polnav6.IDownload getDownload() {
		if (mCDownload == null) {
			mCDownload = UpdateManager.getInstance().createItemDownload(addOnPurchaseData);
		}
		return mCDownload;
	}

	@Override
	public PurchaseItem findByMapUniqueName(String key) {
		// Matches on the add-on's own item id, not on the main purchase's unique name.
		if (getItemId().equals(key)) {
			return this;
		} else {
			return null;
		}
	}

	public String getDisplayName() {
		// Built once and cached as area - name/vendor, with area and vendor localized; later
		// changes to the main purchase are not reflected.
		if (mDisplayName == null) {
			StringBuilder mainItemLabelBuilder = new StringBuilder(
					ResourceHelper.getInstance().getLocalizedString(mainPurchaseInfo
																	.getUniqueMapArea()));
			mainItemLabelBuilder.append(" - ");
			mainItemLabelBuilder.append(getName());
			mainItemLabelBuilder.append('/');
			mainItemLabelBuilder.append(ResourceHelper.getInstance()
											.getLocalizedString(mainPurchaseInfo.getVendor()));
			mDisplayName = mainItemLabelBuilder.toString();
		}
		return mDisplayName;
	}

	public String getMainId() {
		return mainPurchaseInfo.getUniqueName();
	}

	public String getItemId() {
		// For main unique name TW and type 3 this gives TW_3, the value initialize uses to look up
		// the stored row.
		return mainPurchaseInfo.getUniqueName() + "_" + getType();
	}

	public boolean canUpgrade() {
		// All three must hold: nonzero availability, a non-empty label on the stored data, and a
		// flagged main map.
		return (getPurchase().getAvailability().intValue() != 0)
				&& (!addOnPurchaseData.getLabel().isEmpty()
				&& isMainMapFlagged());
	}

	public int getSortOrder() {
		return 0;
	}

	public int upgradePurchase() {
		AddOnPurchaseData purchaseData = addOnPurchaseData;
		// The data's note holds the downloaded file name under rootPath/Update/.
		String srcFilename = purchaseData.getNote();
		String srcDirname = MobileApplication.rootPath + "Update/" + srcFilename;
		String targetDirname = MobileApplication.rootPath + "Map/" + getMainMapDirname() + '/' + getSubDirName();
		// A SpeedCamera folder inside the extracted archive is flattened into targetDirname below.
		String mapDirname = targetDirname + "/SpeedCamera";
		
		/*
		- if it is zip then unzip (extract)
		- else copy it and strip the prefix up to '_' from its name
		*/
		if (srcFilename.contains(".zip")) {
			// Names that contain .zip without ending in it are neither extracted nor copied, yet
			// they are still deleted below.
			if (srcFilename.endsWith(".zip")) {
				String dstDirname = targetDirname + '/';
				ZipExtractor zipExtractor = new ZipExtractor(srcDirname, dstDirname);

				try {
					// Extraction failures are only logged; the flattening, deletion and data
					// update still run.
					zipExtractor.extractAll();
				} catch (Exception e) {
					e.printStackTrace();
				}

				File mapDir = new File(mapDirname);
				if (mapDir.exists() && mapDir.isDirectory()) {
					moveFilesRecursively(mapDirname, targetDirname);
				}
			}

		} else {
			FileManager.getInstance().copyFiles(srcDirname, targetDirname);

			try {
				// Strips everything through the first underscore, so abc_cam.dat becomes cam.dat.
				// With no underscore, indexOf gives -1, so the start is 0 and the name is
				// unchanged.
				String newFilename = srcFilename.substring(srcFilename.indexOf('_') + 1);
				new File(targetDirname, srcFilename).renameTo(new File(targetDirname, newFilename));

			} catch (Exception e) {
				AppLogger.debug2(TAG, "upgradePurchase exception:" + e.getMessage());
			}
		}

		// The source and its .block companion are removed whichever branch ran.
		FileManager.getInstance().deleteFile(srcDirname);
		FileManager.getInstance().deleteFile(srcDirname + ".block");

		// Saves rank 4 with the start date and tag as date and label; the method always returns 1.
		purchaseData.setRank(4);
		purchaseData.setScore(1);
		purchaseData.setDate(purchaseData.getStartDate());
		purchaseData.setLabel(purchaseData.getTag());
		DatabaseManager.getInstance().getAddOnPurchaseDao().insertOrReplace(purchaseData);
		return 1;
	}

	@Override
	public void initialize(Context context, PurchaseInfo purchaseInfo, long quantity, int activeIndex) {
		// mainPurchaseInfo must be set before getItemId, which reads it.
		super.initialize(context, purchaseInfo, quantity, activeIndex);
		mainPurchaseInfo = purchaseInfo;

		final AbstractDao dao = DatabaseManager.getInstance().getAddOnPurchaseDao();
		final String itemId = getItemId();
		final ScheduleEntry entry = mainPurchaseInfo.getRecord();
		// Looks up the existing row whose name column equals the item id.
		addOnPurchaseData = (AddOnPurchaseData) dao.queryBuilder().where(AddOnPurchaseDataDao.Properties.name.eq(itemId)).limit(1).unique();

		// A new row copies label and date from the main purchase's schedule entry and starts at
		// rank 0. Its score is 1 only when the entry's score is exactly 1.
		if (addOnPurchaseData == null) {
			addOnPurchaseData = new AddOnPurchaseData();
			addOnPurchaseData.setStatus(10);
			addOnPurchaseData.setType(1);
			addOnPurchaseData.setProductId(itemId);
			addOnPurchaseData.setLabel(entry.getLabel());
			addOnPurchaseData.setDate(entry.getDate());
			addOnPurchaseData.setDescription("");
			addOnPurchaseData.setRank(0);

			if (entry.getScore() == 1) {
				addOnPurchaseData.setScore(1);
			} else {
				addOnPurchaseData.setScore(0);
			}

			dao.insertOrReplace(addOnPurchaseData);

		} else {
			// Rank 4 becomes 0, and ranks 2, 3 and 5 become 1, each saved. Any other rank is left
			// as is, with no write.
			switch (addOnPurchaseData.getRank()) {
				case 4:
					addOnPurchaseData.setRank(0);
					dao.insertOrReplace(addOnPurchaseData);
					break;
				case 2:
				case 3:
				case 5:
					addOnPurchaseData.setRank(1);
					dao.insertOrReplace(addOnPurchaseData);
					break;
			}
		}
	}
}
