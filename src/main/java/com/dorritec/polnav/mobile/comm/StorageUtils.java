package com.dorritec.polnav.mobile.comm;

import android.os.StatFs;

import java.io.File;
import java.util.Locale;

/**
 * Free space of a storage path and sizes for the storage messages ("need ... / available ...").
 */
public class StorageUtils {

	/** Bytes free for the app at path; 0 when the path can't be read. */
	public static long getFreeSpace(String path) {
		try {
			return new StatFs(path).getAvailableBytes();
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/** Bytes of all files under dir (a file: its length). */
	public static long getDirSize(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (dir.isFile()) {
			return dir.length();
		}
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getDirSize(f);
			}
		}
		return size;
	}

	/** bytes as "512 KB", "12.3 MB" or "1.50 GB". */
	public static String formatSize(long bytes) {
		double kb = bytes / 1024.0;
		if (kb < 1024) {
			return String.format(Locale.US, "%.0f KB", kb);
		}
		double mb = kb / 1024.0;
		if (mb < 1024) {
			return String.format(Locale.US, "%.1f MB", mb);
		}
		return String.format(Locale.US, "%.2f GB", mb / 1024.0);
	}
}
