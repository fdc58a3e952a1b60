/*
 * Answers start-up questions about one storage volume and moves the data folder between layouts.
 * Its state comes from Environment and its sizes from StatFs. It also checks whether PolnavMobile
 * exists at the volume root or under Android/data/<package>. A null volume is treated as
 * unavailable throughout, giving zero sizes, empty paths and MEDIA_UNKNOWN. The static copy, move
 * and delete helpers walk the tree recursively and thread a running byte count through the calls,
 * so one ProgressListener can follow several folders as one count.
 */
package com.dorritec.polnav.mobile.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One storage volume as the start-up sees it: its state, sizes and whether it holds the
 * PolnavMobile directory, in the app's folder ("ASD" layout: Android/data/<package>/PolnavMobile) or, from older
 * versions, at the volume's root (moved into the app's folder at start).
 */
public class StorageInfo
{
	private static final String APP_DIR_NAME = "PolnavMobile";

	/** Bytes copied so far of all to copy. */
	public interface ProgressListener
	{
		void onProgress(long done, long total);
	}

	private final File volume;
	private final String packageName;

	public StorageInfo(Context context, File volume)
	{
		this.volume = volume;
		this.packageName = context.getPackageName();
	}

	public boolean isUnavailable()
	{
		if (volume == null)
			return true;
		String state = getState();
		// A read-only mount counts as available, so false here doesn't mean the volume can be
		// written.
		return !(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

	public String getState()
	{
		return volume == null ? Environment.MEDIA_UNKNOWN : Environment.getExternalStorageState(volume);
	}

	public String getRootPath()
	{
		return volume == null ? "" : volume.getPath();
	}

	/** Where the PolnavMobile directory goes on this volume: the app's own folder (ASD layout). */
	public String getPath()
	{
		// Returns the app folder without PolnavMobile; isExistPolnavDirASD appends that name.
		return volume == null ? "" : new File(volume, "Android/data/" + packageName).getPath();
	}

	public boolean isExistPolnavDir()
	{
		return volume != null && new File(volume, APP_DIR_NAME).isDirectory();
	}

	public boolean isExistPolnavDirASD()
	{
		return volume != null && new File(volume, "Android/data/" + packageName + "/" + APP_DIR_NAME).isDirectory();
	}

	public long getAvailableSize()
	{
		if (isUnavailable())
			return 0;
		// StatFs is only built for a mounted volume, because isUnavailable() returned false above.
		StatFs stat = new StatFs(volume.getPath());
		return stat.getAvailableBytes();
	}

	public long getTotalSize()
	{
		if (isUnavailable())
			return 0;
		StatFs stat = new StatFs(volume.getPath());
		return stat.getTotalBytes();
	}

	public long getPolnavDirSize()
	{
		// Measures only the root-layout folder; a missing folder gives 0 because it is no file and
		// lists no children.
		return volume == null ? 0 : sizeOf(new File(volume, APP_DIR_NAME));
	}

	/** Orders volumes by available space; an unavailable one is the smallest. */
	public int compareSize(StorageInfo other)
	{
		// Example: a volume with 2 GB free against an unavailable one (0) gives a positive result.
		return Long.compare(getAvailableSize(), other.getAvailableSize());
	}

	/**
	 * Counts file bytes only; a folder that can't be listed adds 0.
	 */
	private static long sizeOf(File file)
	{
		if (file.isFile())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				size += sizeOf(child);
		return size;
	}

	public static long copyDirectory(File source, File dest, long done, ProgressListener listener)
	{
		// The total is measured once, before copying starts.
		long total = sizeOf(source);
		return copy(source, dest, done, total, listener);
	}

	private static long copy(File source, File dest, long done, long total, ProgressListener listener)
	{
		if (source.isDirectory()) {
			dest.mkdirs();
			File[] children = source.listFiles();
			if (children != null)
				for (File child : children)
					done = copy(child, new File(dest, child.getName()), done, total, listener);
			return done;
		}
		// A file that fails is logged and skipped; bytes it already wrote stay counted, and the
		// listener still fires once for it.
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (listener != null)
			listener.onProgress(done, total);
		return done;
	}

	public static long moveDirectory(File source, File dest, long done, ProgressListener listener)
	{
		// A rename only works within one file system; it returns the size at once without calling
		// the listener.
		if (source.renameTo(dest))
			return done + sizeOf(dest);
		long start = done;
		done = copyDirectory(source, dest, done, listener);
		// The source is deleted only when every byte was copied: a 100 MB source with one failed 5
		// MB file copies 95 MB and is kept.
		if (done - start == sizeOf(source))
			deleteDirectory(source);
		return done;
	}

	public static boolean deleteDirectory(File dir)
	{
		// Children go first because File.delete() fails on a non-empty directory; the result
		// reflects only dir itself.
		File[] children = dir.listFiles();
		if (children != null)
			for (File child : children)
				deleteDirectory(child);
		return dir.delete();
	}
}
