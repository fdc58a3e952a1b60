/*
 * Loads bitmaps into ImageViews on a five-thread pool, checking a memory cache, then a cache file,
 * then the network. display records the URL each view last asked for, and every task compares
 * against that record before downloading, after downloading and again on the UI thread, so a task
 * whose view was rebound drops its result. One callback and one current URL are shared by all
 * requests and replaced on every display call.
 */
package com.dorritec.polnav.mobile.util.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.dorritec.polnav.mobile.manager.ServerApiManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	public static final int MODE_EMPTY = 0;
	public static final int MODE_FILLED = 1;
	// drawable resource id
	final int stubId;
	private final MemoryCache memoryCache = new MemoryCache();
	private final ImageFileCache fileCache;
	/**
	 * View to the URL it last requested; weak keys let discarded views drop out, and the
	 * synchronized wrapper is needed because worker threads read it.
	 */
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executor;
	/**
	 * Callbacks report this value, which is the URL of the latest display call rather than of the
	 * task that finished.
	 */
	private String currentUrl = "";
	LoadCallback callback = null;

	public ImageLoader(Context context) {
		stubId = 2131231127;
		fileCache = new ImageFileCache(context);
		executor = Executors.newFixedThreadPool(5);
	}

	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Returns null when the file does not exist, which is how a file-cache miss shows up. The
	 * first pass reads only the bounds to pick a power-of-two sample size.
	 */
	private Bitmap decodeFile(File f) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(in, null, o);
			} finally {
				closeQuietly(in);
			}

			int scale = 1;

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			final int REQUIRED_SIZE = 70;

			// Halve while both halves stay at least 70: a 500x300 image goes to 250x150, then
			// 125x75, then stops because 125/2 is 62, giving scale 4.
			while ((width_tmp / 2) >= REQUIRED_SIZE
					&& (height_tmp / 2) >= REQUIRED_SIZE) {
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			try {
				return BitmapFactory.decodeStream(in, null, o2);
			} finally {
				closeQuietly(in);
			}
		} catch (FileNotFoundException e) {
		}
		return null;
	}

	/**
	 * Makes two requests to a fixed URL (ServerApiManager.resolveHost) on a background thread, first without and then with
	 * redirects, and reads one byte. Failures are only printed.
	 */
	public static void preconnect() {
		new Thread() {
			public void run() {
				try {
					String testurl = ServerApiManager.resolveHost("http://www.tripadvisor.com/img/cdsi/partner/transparent_pixel-30458-3.gif");
					HttpURLConnection conn = (HttpURLConnection) new URL(
							testurl).openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setInstanceFollowRedirects(false);
					conn.getResponseCode();
					conn.disconnect();

					conn = (HttpURLConnection) new URL(testurl)
							.openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setInstanceFollowRedirects(true);
					InputStream is = conn.getInputStream();
					try {
						is.read(new byte[1], 0, 1);
					} finally {
						is.close();
						conn.disconnect();
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Tries the cache file first; on a miss downloads into that file and decodes from it,
	 * returning null on any failure.
	 */
	private Bitmap downloadBitmap(String Url) {
		final String url = Url;
		File file = fileCache.getFile(url);

		// from SD cache
		Bitmap b = decodeFile(file);
		if (b != null)
			return b;

		// from web
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(false);
			String redirectUrl;
			// A non-200 answer makes the Location header the next URL; with no such header the
			// string is "null", URL parsing throws and the method returns null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				redirectUrl = "" + conn.getHeaderField("Location");
			} else
				redirectUrl = url;
			conn.disconnect();

			conn = (HttpURLConnection) new URL(redirectUrl).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = null;
			try {
				os = new FileOutputStream(file);
				// copy swallows read and write errors, so whatever bytes arrived are decoded.
				StreamUtils.copy(is, os);
				os.close();
			} finally {
				closeQuietly(os);
				closeQuietly(is);
				conn.disconnect();
			}
			b = decodeFile(file);
			return b;
		} catch (Throwable ex) {
			ex.printStackTrace();
			// An OutOfMemoryError empties the memory cache to release bitmaps.
			if (ex instanceof OutOfMemoryError)
				memoryCache.clear();
		}

		return null;
	}

	private void queueTask(String url, ImageView imageView) {
		ImageTask t = new ImageTask(url, imageView);
		executor.submit(new LoadRunnable(t));
	}

	public void display(String url, ImageView imageView, LoadCallback callback) {
		currentUrl = url;
		this.callback = callback;
		// The entry is updated before the cache lookup so tasks already queued for this view
		// become stale. A memory hit is shown at once without the callback.
		imageViews.put(imageView, url);
		Bitmap bmp = memoryCache.get(url);
		if (bmp != null) {
			// current memCache
			imageView.setImageBitmap(bmp);
		} else {
			queueTask(url, imageView);
			// http fetch
		}
	}

	public void clearCache() {
		memoryCache.clear();
		fileCache.clear();
	}

	private class ImageTask {
		public final String url;
		public final ImageView view;

		public ImageTask(String u, ImageView iv) {
			url = u;
			view = iv;
		}
	}

	private class LoadRunnable implements Runnable {
		private final ImageTask task;

		LoadRunnable(ImageTask task) {
			this.task = task;
		}

		@Override
		public void run() {
			// Skips the download if the view was rebound while the task waited in the queue.
			if (isViewStale(task)) // Check if ImageView is reused for another
									// image
				return;

			Bitmap bmp = downloadBitmap(task.url);
			memoryCache.put(task.url, bmp);
			// Checked again because the view may have been rebound during the download; the bitmap
			// is cached either way.
			if (isViewStale(task)) // Check if ImageView is reused for another
									// image
				return;

			DisplayRunnable runnable = new DisplayRunnable(bmp, task);
			// The view's context must be an Activity, or this cast throws on the worker thread.
			Activity a = (Activity) task.view.getContext();
			a.runOnUiThread(runnable);
		}
	}

	boolean isViewStale(ImageTask task) {
		String t = imageViews.get(task.view);
		if (t == null || !t.equals(task.url)) {
			return true;
		}
		return false;
	}

	private class DisplayRunnable implements Runnable {
		private final Bitmap bitmap;
		private final ImageTask task;

		public DisplayRunnable(Bitmap bitmap, ImageTask task) {
			this.bitmap = bitmap;
			this.task = task;
		}

		@Override
		public void run() {
			// Final check on the UI thread, since display may rebind the view after this was
			// posted. A null bitmap leaves the view as is and reports MODE_EMPTY.
			if (isViewStale(task)) // Check if ImageView is reused for another
									// image
				return;
			if (bitmap != null) {

				task.view.setImageBitmap(bitmap);
				if (callback != null)
					callback.onImageLoaded(currentUrl, MODE_FILLED);

			} else {
				if (callback != null)
					callback.onImageLoaded(currentUrl, MODE_EMPTY);
			}
		}
	}

	/**
	 * Called on the UI thread after a queued load ends, with MODE_FILLED or MODE_EMPTY.
	 */
	public static interface LoadCallback {
		public void onImageLoaded(String url, int mode);
	}
}
