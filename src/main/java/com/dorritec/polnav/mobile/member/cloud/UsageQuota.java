package com.dorritec.polnav.mobile.member.cloud;

/**
 * One set of cloud-backup quota counts (allowed or used): records in a backup, uploads and downloads.
 */
public class UsageQuota {
	private final int recordCount;
	private int uploadTimes;
	private final int downloadTimes;

	public UsageQuota(int recordCount, int uploadTimes, int downloadTimes) {
		this.recordCount = recordCount;
		this.uploadTimes = uploadTimes;
		this.downloadTimes = downloadTimes;
	}

	/** Records a backup may hold. */
	public int getRecordLimit() {
		return recordCount;
	}

	/** Downloads (restores). */
	public int getLimit() {
		return downloadTimes;
	}

	/** Uploads. */
	public int getCount() {
		return uploadTimes;
	}

	public void setCount(int count) {
		uploadTimes = count;
	}
}
