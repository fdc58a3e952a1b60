/*
 * Keeps two separate int-keyed bitmap maps behind one lazily created shared instance. A bitmap
 * stored with putPrimaryBitmap is returned only by getPrimaryBitmap, never by the secondary
 * getter, and an id never stored yields null.
 */
package com.dorritec.polnav.mobile.manager;

import android.graphics.Bitmap;
import android.util.SparseArray;

public class BitmapCache {

	private static BitmapCache instance = null;

	private final SparseArray<Bitmap> primaryBitmaps;
	private final SparseArray<Bitmap> secondaryBitmaps;


	private BitmapCache() {
		primaryBitmaps = new SparseArray<Bitmap>();
		secondaryBitmaps = new SparseArray<Bitmap>();
	}

	public static BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}

		return instance;
	}

	public Bitmap getPrimaryBitmap(int bitmapId) {
		return primaryBitmaps.get(bitmapId);
	}

	public Bitmap getSecondaryBitmap(int bitmapId) {
		return secondaryBitmaps.get(bitmapId);
	}

	/**
	 * Storing under an id that is already present replaces the earlier bitmap in that map only.
	 */
	public void putPrimaryBitmap(int bitmapId, Bitmap bitmap) {
		primaryBitmaps.put(bitmapId, bitmap);
	}

	public void putSecondaryBitmap(int bitmapId, Bitmap bitmap) {
		secondaryBitmaps.put(bitmapId, bitmap);
	}

}
