package com.dorritec.polnav.mobile.nativestub;

import com.dorritec.polnav.mobile.jni.Polnav6.CDownload;
import com.dorritec.polnav.mobile.jni.Polnav6.CMultiDownload;
import com.googlecode.javacpp.BytePointer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the file downloader of the missing native library libjniPolnav6 (CDownload, CMultiDownload):
 * Robolectric shadows that really download, through the JDK's HttpURLConnection, the URL into the file, on a thread
 * of their own. States as CDownload declares them: DOWNLOADING (0) while it runs, PAUSE (1) before start() and after
 * pause(), DONE (2) when it has ended, complete or not (the caller compares getDownloadSize() with getFileSize()
 * and asks isMd5Correct()). start() after a pause resumes where the file ends (an HTTP range request).
 */
public class DownloadShadows {
	/** One file: URL, target file and the expected MD5 ("" = none). */
	static class Download {
		final String url, path, md5;
		volatile int state = CDownload.DOWNLOAD_STATE_PAUSE;
		volatile long downloaded, fileSize;
		private volatile boolean halt;

		Download(String url, String path, String md5) {
			this.url = url;
			this.path = path;
			this.md5 = md5;
		}

		/** Downloads on the calling thread until done, paused or stopped. */
		void run() {
			halt = false;
			state = CDownload.DOWNLOAD_STATE_DOWNLOADING;
			File file = new File(path);
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				long offset = file.length();
				if (offset > 0) {
					connection.setRequestProperty("Range", "bytes=" + offset + "-");
				}
				boolean resumed = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
				if (connection.getResponseCode() / 100 != 2) {
					state = CDownload.DOWNLOAD_STATE_DONE;
					return;
				}
				downloaded = resumed ? offset : 0;
				fileSize = downloaded + connection.getContentLengthLong();
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, resumed)) {
					byte[] buffer = new byte[8192];
					for (int n; !halt && (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						downloaded += n;
					}
				}
				if (connection.getContentLengthLong() < 0 && !halt) {
					fileSize = downloaded;
				}
			} catch (Exception e) {
				state = CDownload.DOWNLOAD_STATE_DONE;
				return;
			}
			if (state == CDownload.DOWNLOAD_STATE_DOWNLOADING) {
				state = CDownload.DOWNLOAD_STATE_DONE;
			}
		}

		void halt(int newState) {
			halt = true;
			state = newState;
		}

		boolean isMd5Correct() {
			if (md5 == null || md5.isEmpty()) {
				return true;
			}
			try (InputStream in = new FileInputStream(path)) {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					digest.update(buffer, 0, n);
				}
				StringBuilder hex = new StringBuilder();
				for (byte b : digest.digest()) {
					hex.append(String.format("%02x", b));
				}
				return hex.toString().equalsIgnoreCase(md5);
			} catch (Exception e) {
				return false;
			}
		}
	}

	@Implements(CDownload.class)
	public static class ShadowCDownload {
		private Download download;

		@Implementation protected void allocate(BytePointer url, BytePointer path, BytePointer md5) {
			download = new Download(url.getString(), path.getString(), md5.getString());
		}
		@Implementation protected void start() {
			if (download.state != CDownload.DOWNLOAD_STATE_DOWNLOADING) {
				download.state = CDownload.DOWNLOAD_STATE_DOWNLOADING;
				new Thread(download::run, "CDownload").start();
			}
		}
		@Implementation protected void pause() { download.halt(CDownload.DOWNLOAD_STATE_PAUSE); }
		@Implementation protected void stop() { download.halt(CDownload.DOWNLOAD_STATE_DONE); }
		@Implementation protected int getDownloadState() { return download.state; }
		@Implementation protected double getDownloadSize() { return download.downloaded; }
		@Implementation protected double getFileSize() { return download.fileSize; }
		@Implementation protected boolean isMd5Correct() { return download.isMd5Correct(); }
	}

	/** The files one after another; done when the last is, or when one ends incomplete. */
	@Implements(CMultiDownload.class)
	public static class ShadowCMultiDownload {
		private final List<Download> downloads = new ArrayList<>();
		private volatile int state = CDownload.DOWNLOAD_STATE_PAUSE;

		@Implementation protected void addDownload(BytePointer url, BytePointer path, BytePointer md5) {
			downloads.add(new Download(url.getString(), path.getString(), md5.getString()));
		}
		@Implementation protected void start() {
			if (state == CDownload.DOWNLOAD_STATE_DOWNLOADING) {
				return;
			}
			state = CDownload.DOWNLOAD_STATE_DOWNLOADING;
			new Thread(() -> {
				for (Download download : downloads) {
					if (download.state == CDownload.DOWNLOAD_STATE_DONE) {
						continue;
					}
					download.run();
					if (state != CDownload.DOWNLOAD_STATE_DOWNLOADING) {
						return;
					}
					if (download.downloaded != download.fileSize || download.downloaded == 0) {
						break;
					}
				}
				state = CDownload.DOWNLOAD_STATE_DONE;
			}, "CMultiDownload").start();
		}
		@Implementation protected void pause() { halt(CDownload.DOWNLOAD_STATE_PAUSE); }
		@Implementation protected void stop() { halt(CDownload.DOWNLOAD_STATE_DONE); }
		@Implementation protected int getDownloadState() { return state; }
		@Implementation protected double getDownloadSize() {
			double sum = 0;
			for (Download download : downloads) sum += download.downloaded;
			return sum;
		}
		@Implementation protected double getFileSize() {
			double sum = 0;
			for (Download download : downloads) sum += download.fileSize;
			return sum;
		}
		@Implementation protected boolean isMd5Correct() {
			for (Download download : downloads) if (!download.isMd5Correct()) return false;
			return true;
		}

		private void halt(int newState) {
			state = newState;
			for (Download download : downloads) {
				if (download.state == CDownload.DOWNLOAD_STATE_DOWNLOADING) download.halt(newState);
			}
		}
	}
}
