/*
 * Plots each satellite from MobileApplication.gpsSetup as an icon on a polar sky map. Distance
 * from the centre is proportional to 90 minus elevation, and direction comes from azimuth. Drawing
 * uses the background drawable's minimum size when a background is set, and the view size
 * otherwise. onMeasure takes the exact spec size, or else the background's minimum size, and then
 * subtracts 40 px. Satellites marked used get satelliteIcon and the others get satelliteIconAlt,
 * each labelled with its PRN.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.GpsSetup;
import com.dorritec.polnav.mobile.app.MobileApplication;

import java.util.Locale;

public class SatelliteSkyView extends View {
	private Paint gridPaint;
	private Paint textPaint;
	
	private Bitmap satelliteIcon;
	private Bitmap satelliteIconAlt;
	private float iconWidth;
	private float iconHeight;
	/**
	 * Scratch arrays holding the direction of each satellite, refilled on every draw for indexes
	 * below satelliteCount, so they hold at most 256 satellites.
	 */
	private float cosValues[];
	private float sinValues[];

	public SatelliteSkyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initPaints();
	}

	public SatelliteSkyView(Context context) {
		super(context);

		initPaints();
	}

	private void initPaints() {
		gridPaint = new Paint();
		gridPaint.setColor(0xffdddddd);
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1);

		textPaint = new Paint();
		textPaint.setColor(ContextCompat.getColor(getContext(), R.color.black));
		textPaint.setTextSize(16);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		
		Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.satellite_view_satellite_icon);
		// Both drawables must be BitmapDrawable for these casts to work, and the alt icon is
		// positioned using the primary icon's size.
		satelliteIcon = ((BitmapDrawable) d).getBitmap();

		d = ContextCompat.getDrawable(getContext(), R.drawable.satellite_view_satellite_icon_alt);
		satelliteIconAlt = ((BitmapDrawable) d).getBitmap();
		
		iconWidth = satelliteIcon.getWidth();
		iconHeight = satelliteIcon.getHeight();
		
		cosValues = new float[256];
		sinValues = new float[256];
	}
	
	/**
	 * Returns the spec size under EXACTLY. Under other modes it ignores the spec and uses the
	 * background's minimum height, or 0 when there is no background.
	 */
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int size;

		Drawable drawable = getBackground();
		if (null != drawable) {
			size = drawable.getMinimumHeight();
		} else {
			size = 0;
		}

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			size = specSize;
		} else {
			// Use size determined above
		}

		if (0 == size) {
			size = 0;
		}

		return size;
	}
	
	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int size;

		Drawable drawable = getBackground();
		if (null != drawable) {
			size = drawable.getMinimumWidth();
		} else {
			size = 0;
		}

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			size = specSize;
		} else {
			// Use size determined above
		}

		if (0 == size) {
			size = 0;
		}

		return size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int minimumWidth = getWidth();
		int minimumHeight = getHeight();
		
		Drawable background = getBackground();
		if (null != background) {
			minimumWidth = background.getMinimumWidth();
			minimumHeight = background.getMinimumHeight();
		}
		
		minimumHeight /= 2;
		
		// The centre sits at half the width and half the height. scale maps 90 degrees of zenith
		// distance onto the half height minus 40 px, so a half height of 130 gives 1 px per
		// degree.
		float cx = minimumWidth / 2;
		float cy = minimumHeight;

		int iconY;
		
		double scale = (minimumHeight - 40.0) / 90.0;
		
		int iconX;
		
		GpsSetup gpsSetup = MobileApplication.gpsSetup;
		
		final int r = gpsSetup.satelliteCount;
		final int[] prns = gpsSetup.satellitePrns;
		// distance from the zenith in degrees
		final float zenith[] = gpsSetup.satelliteElevation.clone();
		
		// The elevations were cloned, so converting them to zenith distance leaves gpsSetup
		// unchanged; elevation 90 becomes 0, which is the centre.
		for(int m = 0; m < r; m++) {
			zenith[m] = 90 - zenith[m];
		}
		
		final float satAzimuth[] = gpsSetup.satelliteAzimuth;
		final boolean satelliteUsed[] = gpsSetup.satelliteUsed;
		
		float angle;
		
		for(int m = 0; m < r; m++) {
			// Azimuth becomes a screen angle with north up and east to the right. Azimuth 0 gives
			// 90 degrees, pointing up, and azimuth 90 gives 0, pointing right. sin is negated
			// because screen y grows downward.
			angle = -(satAzimuth[m] - 90.0f);
			angle = (float) (angle * Math.PI / 180);
			
			cosValues[m] = (float) Math.cos(angle);
			sinValues[m] = (float) -Math.sin(angle);
		}

		for (int i1 = 0; i1 < r; i1++) {
			float g = zenith[i1];

			// Satellites with a zenith distance of 90 or more, an azimuth of 0 or less, or a
			// non-positive PRN are not drawn.
			if (!(g >= 90 || satAzimuth[i1] <= 0) && prns[i1] > 0) {
				// Subtracting half the icon size puts the computed point at the icon's
				// centre; the PRN text is centred on the icon.
				iconX = (int) Math.round(cx + cosValues[i1] * (g * scale) - iconWidth / 2);
				iconY = (int) Math.round(cy + sinValues[i1] * (g * scale) - iconHeight / 2);

				if (satelliteUsed[i1]) {
					canvas.drawBitmap(satelliteIcon, iconX, iconY, gridPaint);
				} else {
					canvas.drawBitmap(satelliteIconAlt, iconX, iconY, gridPaint);
				}

				canvas.drawText(String.format(Locale.US, "%d", prns[i1]), iconX + iconWidth/2, iconY + iconHeight/2 - 1, textPaint);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each measured dimension is 40px smaller than the size resolved from the spec, but never
		// below 0.
		int w = Math.max(0, measureWidth(widthMeasureSpec) - 40);
		int h = Math.max(0, measureHeight(heightMeasureSpec) - 40);
		
		setMeasuredDimension(w, h);
	}
}
