/*
 * TextView that shrinks its text until it fits the box minus padding. fitText runs on every
 * measure, on width changes and on text changes; it keeps the starting size when the text fits and
 * otherwise binary-searches between zero and that size, clamping the result to the minimum and
 * requesting layout only when the size changed.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * textview size auto fit
 *
 */
public class AutofitTextView extends TextView {

	private static final String TAG = "AutofitTextView";

	private static final boolean DEBUG = false;

	private static final int DEFAULT_MIN_TEXT_SIZE = 8;

	private static final float DEFAULT_PRECISION = 0.5f;

	private Paint paint;

	private float currentTextSize = 0;

	private float maxTextSize, minTextSize, precision;

	private float fitMaxWidth;

	// binary search for the text size that fits the target width and height
	private float findTextSize(Resources r, String text, float targetWidth,
			float targetHeight, float lowerLimit, float upperLimit) {
		// Each call halves the range; once it is under precision the lower bound, the largest size
		// seen to fit or 0, is returned, and an exact fit returns the midpoint. From 0 to 24 with
		// precision 0.5 it stops after six halvings at 0.375.
		float aSize = (lowerLimit + upperLimit) / 2;
		paint.setTextSize(TypedValue.applyDimension(
				android.util.TypedValue.COMPLEX_UNIT_PX, aSize,
				r.getDisplayMetrics()));
		float w = paint.measureText(text);
		float h = getTextHeight();
		// too small to fit variation
		if (upperLimit - lowerLimit < precision) {
			return lowerLimit;
		} else if (w > targetWidth || h > targetHeight) {
			return findTextSize(r, text, targetWidth, targetHeight, lowerLimit,
					aSize);
		} else if (w < targetWidth || h < targetHeight) {
			return findTextSize(r, text, targetWidth, targetHeight, aSize,
					upperLimit);
		} else
			return aSize;
	}

	public AutofitTextView(Context context) {
		super(context);
		init();
	}

	public AutofitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		minTextSize = DEFAULT_MIN_TEXT_SIZE;
		// Upper bound for every fit, read once from the initial pixel text size.
		maxTextSize = getTextSize();
		precision = DEFAULT_PRECISION;
		paint = new Paint();
	}

	/**
	 * Shrinks the text size until the text fits in the given width and
	 * height, leaving room for padding.
	 */
	private void fitText(String text, int w, int h) {
		// A zero or negative width, as before the first layout, skips fitting.
		if (w <= 0)
			return;
		Context c = getContext();
		Resources r = Resources.getSystem();

		int availableWidth = w;
		if (fitMaxWidth != 0)
			availableWidth = (int) fitMaxWidth;

		availableWidth = availableWidth - getPaddingLeft() - getPaddingRight();
		int availableHeight = h - getPaddingTop() - getPaddingBottom();

		float trySize = maxTextSize;

		if (c != null)
			r = c.getResources();

		paint.set(getPaint()); // TextView's paint
		paint.setTextSize(trySize);
		float w2 = paint.measureText(text);
		float h2 = getTextHeight();
		// Text that already fits at the maximum is never enlarged.
		if (w2 > availableWidth || h2 > availableHeight) {
			trySize = findTextSize(r, text, availableWidth, availableHeight, 0,
					trySize);
			if (trySize < minTextSize)
				trySize = minTextSize;
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
		if (currentTextSize != trySize) {
			currentTextSize = trySize;
			requestLayout();
			invalidate();
		}
	}

	/**
	 * get the height of string
	 */
	private float getTextHeight() {
		// Negating the negative ascent gives one line's height at the paint's current size.
		return -paint.ascent() + paint.descent();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Fits on every measure whatever the spec mode, using the spec's size; a size of 0 is
		// skipped by fitText.
		fitText(getText().toString(), width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Height-only changes do not refit.
		if (w != oldw)
			fitText(getText().toString(), w, h);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		fitText(text.toString(), getWidth(), getHeight());
	}

	public float getFitMaxWidth() {
		return fitMaxWidth;
	}

	public float getMaxTextSize() {
		return maxTextSize;
	}

	public float getMinTextSize() {
		return minTextSize;
	}

	public float getPrecision() {
		return precision;
	}

	public void setFitMaxWidth(float fitMaxWidth) {
		this.fitMaxWidth = fitMaxWidth;
	}

	/**
	 * Setters do not refit; the new value applies on the next fit.
	 */
	public void setMaxTextSize(int maxTextSize) {
		this.maxTextSize = maxTextSize;
	}

	public void setMinTextSize(int minTextSize) {
		this.minTextSize = minTextSize;
	}

	public void setPrecision(float precision) {
		this.precision = precision;
	}
}
