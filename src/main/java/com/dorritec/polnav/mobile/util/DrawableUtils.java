package com.dorritec.polnav.mobile.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;

public class DrawableUtils {
	
	/**
	 * Output is always 128x128. Larger sources are cropped and smaller ones leave transparent
	 * space. Colors become gray, then are inverted, e.g. gray 200 becomes 55, and alpha is kept.
	 */
	public static Bitmap invertColors(Bitmap bitmapOld) {
		Bitmap bitmapNew = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapNew);
		Paint paint = new Paint();
		ColorMatrix cma = new ColorMatrix(); // 色彩矩陣(4*5矩陣)
		cma.setSaturation(0); // 彩色轉灰白
		ColorMatrix cmb = new ColorMatrix();
		cmb.set(new float[] {
				-1f, 0f, 0f, 0f, 255f, // RED
				0f, -1f, 0f, 0f, 255f, // GREEN
				0f, 0f, -1f, 0f, 255f, // BLUE
				0f, 0f, 0f, 1f, 0f // ALPHA
		});
		// 取出倒彩後的RGB   
		cmb.preConcat(cma); // 兩矩陣相乘
		paint.setColorFilter(new ColorMatrixColorFilter(cmb));
		canvas.drawBitmap(bitmapOld, 0, 0, paint);
		
		return bitmapNew;
	}
	
	/**
	 * Scale the bitmap associated with a BitmapDrawable with a scale factor
	 *
	 * @param res the resources object
	 * @param bitmapDrawable the drawable to scale
	 * @param scale the scaling factor e.g 1.0 is the same size. 0.5 is half the size.
	 *
	 */
	public static Drawable scaleBitmapDrawable(Resources res, Drawable bitmapDrawable, float scale){
		// Drawables other than BitmapDrawable are returned unscaled.
		if (!(bitmapDrawable instanceof BitmapDrawable))
			return bitmapDrawable;
		
		Bitmap bitmapOld = ((BitmapDrawable)bitmapDrawable).getBitmap();
		
		// Example: 48 px at scale 1.5 gives 72 px. false means no bilinear filtering.
		int width = Math.round(bitmapDrawable.getIntrinsicWidth() * scale);
		int height = Math.round(bitmapDrawable.getIntrinsicHeight() * scale);

		Bitmap bitmapNew = Bitmap.createScaledBitmap(bitmapOld, width, height, false);
		return new BitmapDrawable(res, bitmapNew);
    }
	
	/**
	 * getDrawable returns the wrapped drawable itself, so the new bounds are set on the drawable
	 * passed in.
	 */
	public static Drawable scaleDrawable(Drawable drawable, float scale){
		Drawable result = new ScaleDrawable(drawable, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()).getDrawable();
		result.setBounds(0, 0, Math.round(drawable.getIntrinsicWidth() * scale), Math.round(drawable.getIntrinsicHeight() * scale));
		return result;
    }
}
