package com.dorritec.polnav.mobile.comm;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Checks that the data directory can be created and written before the start-up uses it. */
public class StorageChecker
{
	/** True when a file can be written in the directory, or in its nearest existing parent while it is not made yet. */
	public boolean isWritable(Context context, String path)
	{
		if (path == null)
			return false;
		File dir = new File(path);
		while (!dir.isDirectory() && dir.getParentFile() != null)
			dir = dir.getParentFile();
		File probe = new File(dir, ".write_test");
		try {
			probe.createNewFile();
			return probe.delete();
		} catch (IOException e) {
			return false;
		}
	}

	public boolean check(Context context, String path)
	{
		return isWritable(context, path);
	}
}
