package com.dorritec.polnav.mobile.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File chores of the downloaders and purchase items (delete, rename, copy), and the folder browser
 * of the picture list: a current folder whose entry names are listed in batches.
 */
public class FileManager {
	private static final int BATCH_SIZE = 50;

	private static FileManager instance = null;

	private String currentPath = null;
	private final ArrayList<String> fileNames = new ArrayList<String>();
	private String[] entries = new String[0];

	private FileManager() {
	}

	public static synchronized FileManager getInstance() {
		if (instance == null) {
			instance = new FileManager();
		}
		return instance;
	}

	public boolean exists(String path) {
		return new File(path).exists();
	}

	/**
	 * Deletes a file, or a folder with everything in it. True when nothing is left at the path.
	 */
	public boolean deleteFile(String path) {
		return delete(new File(path));
	}

	private boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete() || !file.exists();
	}

	/**
	 * Gives the file or folder at path the name newName, in the same folder.
	 */
	public boolean renameFile(String path, String newName) {
		File file = new File(path);
		return file.renameTo(new File(file.getParentFile(), newName));
	}

	/**
	 * Copies a file into the folder targetPath, or a folder's content into targetPath. Returns
	 * the number of files that could not be copied, so 0 means everything was copied.
	 */
	public int copyFiles(String srcPath, String targetPath) {
		File src = new File(srcPath);
		File target = new File(targetPath);
		target.mkdirs();
		if (src.isDirectory()) {
			int failed = 0;
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children) {
					failed += copyFiles(child.getPath(), child.isDirectory() ? new File(target, child.getName()).getPath() : targetPath);
				}
			}
			return failed;
		}
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(new File(target, src.getName()))) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}

	/** Makes path the browser's root and current folder and lists its first batch. */
	public void setRootPath(String path) {
		openDirectory(path, true);
	}

	public String getCurrentPath() {
		return currentPath;
	}

	/** The names listed so far in the current folder; the same list is refilled on each move. */
	public ArrayList<String> getFileNames() {
		return fileNames;
	}

	/**
	 * Opens a folder: with absolute true, path is a full path; else a folder name inside the
	 * current folder. Lists its first batch of names (sorted) and returns the list.
	 */
	public ArrayList<String> openDirectory(String path, boolean absolute) {
		File dir = absolute ? new File(path) : new File(currentPath, path);
		currentPath = dir.getPath();
		String[] names = dir.list();
		entries = names == null ? new String[0] : names;
		Arrays.sort(entries);
		fileNames.clear();
		loadMore();
		return fileNames;
	}

	public boolean isFullyLoaded() {
		return fileNames.size() >= entries.length;
	}

	/** Adds the next batch of the current folder's names to the list. */
	public void loadMore() {
		int end = Math.min(entries.length, fileNames.size() + BATCH_SIZE);
		fileNames.addAll(Arrays.asList(entries).subList(fileNames.size(), end));
	}
}
