/*
 * Base for one kind of cloud backup: it holds the cloud member info and a BackupMetaData row found
 * by getCategory, with default answers that subclasses override. setMember stores the member,
 * writes its version code into the row's file name and returns the member's minutes since request.
 * isSynced then reports whether the stored backup date equals that file name. Quota checks read
 * the member's allowed and used quotas, so the member must be set first.
 */
package com.dorritec.polnav.mobile.member.cloud;

import android.content.Context;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.dao.BackupMetaData;
import com.dorritec.polnav.mobile.dao.BackupMetaDataDao;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.member.CloudBackupInfo;

import java.io.InputStream;

import org.json.JSONArray;

public class CloudBackup implements CloudDataSource {

	protected String backupType;
	protected CloudBackupInfo member;
	private String backupName = "BackupObject";
	private BackupMetaData metaData;
	protected final IntPointer sizePointer = new IntPointer();
	protected final IntPointer countPointer = new IntPointer();

	/**
	 * A null member gives false; a member with no data system time counts as empty.
	 */
	public boolean isEmptyMember() {
		if (member == null)
			return false;
		else if (member.getDataSysTime() == null)
			return true;
		else
			return false;
	}

	public CloudBackupInfo getMember() {
		if (member != null)
			return member;
		else
			return null;
	}

	public BackupMetaData loadMetaData() {

		metaData = DatabaseManager.getInstance().getBackupMetaDataDao().queryBuilder().where(BackupMetaDataDao.Properties.name.eq(this.getCategory()))
				.unique();
		return metaData;
	}

	public String getSummary(Context context) {
		return null;
	}

	@Override
	public InputStream openStream() {
		return null;
	}

	/**
	 * True when count is at most max; for example, 100 and 100 give 0, so true.
	 */
	boolean isLessOrEqual(int count, int max) {
		return (count - max) <= 0;

	}

	public boolean isQuotaReached() {
		// Reached when the allowed limit is not above the used limit, e.g. allowed 100 and used
		// 100.
		return isLessOrEqual(member.getAllowedQuota().getLimit(), member.getUsedQuota().getLimit());
	}

	public boolean isSynced() {
		if (metaData == null)
			metaData = DatabaseManager.getInstance().getBackupMetaDataDao().queryBuilder().where(BackupMetaDataDao.Properties.name.eq(this.getCategory()))
					.unique();
		// A row without a backup date is never synced.
		if (metaData.getBackupDate() == null)
			return false;
		return metaData.getBackupDate().equals(metaData.getFileName());
	}

	@Override
	public void saveRecords(JSONArray result) {

	}

	@Override
	public boolean hasExcessRecords() {
		return false;
	}

	@Override
	public String getCategory() {
		return null;
	}

	@Override
	public int getCount() {
		return 0;
	}

	public double setMember(CloudBackupInfo member) {
		this.member = member;
		// Clearing the member returns 0 and leaves the stored row untouched.
		if (member == null)
			return 0;
		metaData = DatabaseManager.getInstance().getBackupMetaDataDao().queryBuilder().where(BackupMetaDataDao.Properties.name.eq(this.getCategory()))
				.unique();
		metaData.setFileName(member.getVersionCode());

		DatabaseManager.getInstance().getBackupMetaDataDao().update(metaData);
		return member.getMinutesSinceRequest();
	}

	public void incrementCount() {
		member.getUsedQuota().setCount(member.getUsedQuota().getCount() + 1);
	}
}
