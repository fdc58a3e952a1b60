package com.dorritec.polnav.mobile.comm;

import java.io.File;
import java.util.Locale;

/** Free space of a storage path, the size of a folder, and sizes as text for the storage dialogs. */
public class StorageUtils {

	/** Bytes free for the app on the file system that holds path; 0 when the path can't be read. */
	public static long getAvailableBytes(String path) {
		File dir = path == null ? null : new File(path);
		while (dir != null && !dir.exists())
			dir = dir.getParentFile();
		return dir == null ? 0 : dir.getUsableSpace();
	}

	/** Total size of a file, or of every file under a folder. */
	public static long getDirSize(File file) {
		if (file == null || !file.exists())
			return 0;
		if (file.isFile())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				size += getDirSize(child);
		return size;
	}

	/** For example 1536 gives "1.5 KB" and 5 * 1024 * 1024 gives "5.0 MB". */
	public static String formatSize(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = bytes;
		int unit = -1;
		do {
			value /= 1024;
			unit++;
		} while (value >= 1024 && unit < units.length - 1);
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}
}
