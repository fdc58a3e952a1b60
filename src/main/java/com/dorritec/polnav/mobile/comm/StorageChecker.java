package com.dorritec.polnav.mobile.comm;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Checks that the data directory can be created and written before the start-up uses it. */
public class StorageChecker
{
	/** True when the directory exists (or can be made) and a file can be written in it. */
	public boolean isWritable(Context context, String path)
	{
		if (path == null)
			return false;
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs())
			return false;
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
