/*
 * Draws a bar chart of satellite signal strength in 15 fixed columns, reading the count, PRN, SNR
 * and used-flag arrays from MobileApplication.gpsSetup on every draw. Each column shows a bar
 * whose height is proportional to SNR, with the SNR value in a top label band and the PRN in a
 * bottom label band. Columns past the satellite count, or with a non-positive PRN, show 0 in both
 * bands. The paints are created in initPaints.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorritec.polnav.mobile.app.GpsSetup;
import com.dorritec.polnav.mobile.app.MobileApplication;

import java.util.Locale;

public class SatelliteSignalView extends View {
	private Paint gridPaint;
	private Paint outlinePaint;
	private Paint barPaint;
	private Paint highlightBarPaint;
	private Paint textPaint;
	
	public SatelliteSignalView(Context context) {
		this(context, null);
		
		initPaints();
	}

	public SatelliteSignalView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

		initPaints();
	}

	public SatelliteSignalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initPaints();		
	}

	private void initPaints() {
		gridPaint = new Paint();
		gridPaint.setColor(0xffdddddd);
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1);
		
		barPaint = new Paint();
		barPaint.setColor(0xff00bb00);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.FILL);
		barPaint.setStrokeWidth(1);
		
		highlightBarPaint = new Paint(barPaint);
		highlightBarPaint.setColor(0xffffcc33);
		
		outlinePaint = new Paint();
		outlinePaint.setColor(Color.WHITE);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(1);
		
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(22);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int h, y0;
		
		// The chart is at most 320 px tall and centred vertically. Shorter views keep 10 px
		// margins; for example, height 200 gives h 180 starting at y 10.
		if(getHeight() >= 340) {
			h = 320;
			y0 = (getHeight() - h) / 2;
		} else {
			h = getHeight() - 20;
			y0 = 10;
		}
		
		int y0ys = y0 + 30;
		int y1 = y0 + h;
		int y0s = y1 - 30;
		
		// hs excludes the 30 px label bands at top and bottom, and vy makes SNR 100 fill that
		// space. With h 320, hs is 260 and vy is 2.6, so SNR 40 draws a 104 px bar.
		int hs = h - 60;
		
		float vy = hs / 100f;
		
		// Column width is a whole number of pixels, and x0 centres the 15 columns. Width 500 gives
		// w 33 and x0 2.5, and xs leaves 5 px on each side of a bar.
		float w = getWidth() / 15;
		w = (float) Math.floor(w);
		
		float xs = w - 10;
		
		float x0 = (getWidth() - (15*w)) / 2;
		
		GpsSetup gpsSetup = MobileApplication.gpsSetup;
		
		final int r = gpsSetup.satelliteCount;
		final int satelliteNos[] = gpsSetup.satellitePrns;
		final float satelliteSnr[] = gpsSetup.satelliteSnr;
		final boolean satelliteUsed[] = gpsSetup.satelliteUsed;

		// Negative SNR is clamped to 0 directly in gpsSetup's own array, because no copy of that
		// array is taken.
		for(int l = 0; l < r; l++) {
			if (satelliteSnr[l] < 0) {
				satelliteSnr[l] = 0;
			}
		}
		
		canvas.drawLine(x0, y0s, getWidth() - x0, y0s, gridPaint);

		canvas.drawLine(x0, y1, getWidth() - x0, y1, gridPaint);

		canvas.drawLine(x0, y0, x0, y1, gridPaint);

		canvas.drawLine(x0, y0ys, getWidth() - x0, y0ys, gridPaint);

		canvas.drawLine(x0, y0, getWidth() - x0, y0, gridPaint);
		
		float x;
		
		int j = 0;
		for(int f = 0; f < 15; f++) {
			x = x0 + j * w + 5;
			if(satelliteNos[f] <= 0 || f >= r) {
				canvas.drawText("0", x + xs/2, y1 - 5, textPaint);
				canvas.drawText("0", x + xs/2, y0 + 25, textPaint);
			} else {
				// Used satellites get barPaint and the others get highlightBarPaint; the outline
				// is drawn over either fill.
				if(satelliteUsed[f]) {
					canvas.drawRect(x, y0s - satelliteSnr[f] * vy, x + xs, y0s, barPaint);
				} else {
					canvas.drawRect(x, y0s - satelliteSnr[f] * vy, x + xs, y0s, highlightBarPaint);
				}
					
				canvas.drawRect(x, y0s - satelliteSnr[f] * vy, x + xs, y0s, outlinePaint);
				
				canvas.drawText(String.format(Locale.US, "%d", satelliteNos[f]), x+xs/2, y1-5, textPaint);
				canvas.drawText(String.format(Locale.US, "%d", (int) satelliteSnr[f]), x+xs/2, y0+25, textPaint);
			}
			
			x = x + xs + 5;
			canvas.drawLine(x, y1, x, y0, gridPaint);
			
			j++;
		}
	}
}
