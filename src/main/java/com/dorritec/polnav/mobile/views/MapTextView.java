/*
 * Draws a single line of text with its own Paint instead of TextView's layout. The view measures
 * itself from that paint, shrinks the text size to fit its width and height when new text arrives,
 * cuts overlong text with a trailing " ..." at draw time, and places it by horizontal and vertical
 * gravity plus separate insets and padding. setText runs resizeText, which tries the maximum size
 * first and otherwise falls back to a binary search in findTextSize, bounded below by minTextSize.
 * onMeasure must run before onDraw for top gravity, because measureHeight stores the ascent in
 * baseline.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorritec.polnav.mobile.R;


public class MapTextView extends TextView
{
	/**
	 * When non-zero, replaces the view width as the width used for fitting and ellipsizing.
	 */
	private int maxWidth = 0;

	/**
	 * The text actually drawn, kept apart from TextView's own text and returned by getText.
	 */
	private String text;
	/**
	 * Last size applied through setTextSize, used to skip repeated calls with the same size.
	 */
	private float currentTextSize = 0.0f;

	private static final String TAG = "MapTextView";
	private static final boolean DEBUG = false;

	private static final int DEFAULT_MIN_TEXT_SIZE = 8;

	private static final float DEFAULT_PRECISION = 0.5f;

	private int lastWidth = 0;
	private int lastHeight = 0;

	private int gravityHorizontal = Gravity.CENTER;
	private int gravityVertical = Gravity.CENTER;
	private int topInset = 0;
	private int bottomInset = 0;
	private int rightInset = 0;
	private int leftInset = 0;
	/**
	 * Paint ascent saved by measureHeight; it is negative, so subtracting it moves the baseline
	 * down from the top edge.
	 */
	private int baseline;

	private Paint paint;

	private float maxTextSize;
	private float minTextSize;
	private float precision;

	public MapTextView(Context context)
	{
		super(context);
		initPaint();
		initTextSizeLimits();
	}

	public MapTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MapTextView);
		CharSequence text = a.getString(11);
		if (text != null)
		{
			// During construction the view width is 0 and maxWidth is not yet read, so resizeText
			// returns without changing the size.
			setText(text.toString());
		}
		setTextColor(a.getColor(12, 0xFF000000));
		int textSize = a.getDimensionPixelOffset(14, 0);
		if (textSize > 0)
		{
			// Applied before initTextSizeLimits, so this size becomes maxTextSize.
			setTextSize(textSize);
		}

		String horizontal = a.getString(0);
		String vertical = a.getString(1);

		if (horizontal != null)
		{
			setGravityHorizontal(horizontal);
		}
		if (vertical != null)
		{
			setGravityVertical(vertical);
		}
		topInset = a.getDimensionPixelOffset(5, 0);
		bottomInset = a.getDimensionPixelOffset(2, 0);
		rightInset = a.getDimensionPixelOffset(4, 0);
		leftInset = a.getDimensionPixelOffset(3, 0);

		int padding = a.getDimensionPixelOffset(6, 0);
		int paddingLeft = a.getDimensionPixelOffset(8, 0);
		int paddingTop = a.getDimensionPixelOffset(10, 0);
		int paddingRight = a.getDimensionPixelOffset(9, 0);
		int paddingBottom = a.getDimensionPixelOffset(7, 0);
		maxWidth = a.getDimensionPixelOffset(13, 0);
		setTextTypeFace(a.getString(15));
		a.recycle();

		// A uniform padding attribute wins over the four side attributes; with none set, 3 pixels
		// on every side replace the 2 set in initPaint.
		if (padding != 0)
			setPadding(padding, padding, padding, padding);
		else if (paddingLeft != 0 || paddingTop != 0 || paddingRight != 0 || paddingBottom != 0)
			setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		else
			setPadding(3, 3, 3, 3);

		initTextSizeLimits();
	}

	/**
	 * Returns text cut so that it, the " ..." suffix, the starting x, the right padding and the
	 * right inset fit in maxWidth or else the view width; returns text unchanged when neither
	 * width is known or it already fits.
	 */
	private String getEllipsizedText(float x)
	{
		if (maxWidth == 0 && getWidth() <= 0)
			return text;

		int w = maxWidth == 0 ? getWidth() : maxWidth;
		float textWidth = paint.measureText(text);
		float textMeasure = textWidth + x + getPaddingRight() + rightInset;
		if (textMeasure > w)
		{
			int index = text.length();
			// Drops one character per step and re-measures; if even the empty prefix does not fit,
			// index reaches 0 and only " ..." is returned. Example: w 100, x 10, padding and inset
			// 0 and a 12-wide suffix: characters are removed until the prefix is narrower than 78.
			while (textMeasure >= w && index > 0)
			{
				index--;
				textMeasure = paint.measureText(text, 0, index) + x + paint.measureText(" ...") + getPaddingRight()
						+ rightInset;
			}

			String k = text.substring(0, index) + " ...";
			return k;
		}
		return text;
	}

	// binary search for the largest text size that fits into the given bounds
	private float findTextSize(Resources resources, String text, float reqWidth, float reqHight, float lowerBound,
			float upperBound)
	{
		// Each call measures at the midpoint, so the paint is left at the last probed size and the
		// caller must apply the result through setTextSize.
		float middle = (lowerBound + upperBound) / 2;
		float textSizeH;
		float textSizeW;

		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, middle, resources.getDisplayMetrics()));
		textSizeW = paint.measureText(text);
		textSizeH = getTextHight();

		// Stops once the interval is narrower than precision and returns the lower bound, the last
		// size found to fit or the starting 0. With bounds 0 and 32 and precision 0.5, the
		// interval shrinks to 0.25 on the eighth call, so at most eight probes are made.
		if (upperBound - lowerBound < precision)
			return lowerBound;
		// Too wide or too tall narrows the search to the lower half; otherwise, if either
		// dimension still has room, it moves to the upper half, and an exact fit in both returns
		// the midpoint.
		if (textSizeW > reqWidth || textSizeH > reqHight)
		{
			return findTextSize(resources, text, reqWidth, reqHight, lowerBound, middle);
		}
		else if (textSizeW < reqWidth || textSizeH < reqHight)
		{
			return findTextSize(resources, text, reqWidth, reqHight, middle, upperBound);
		}

		return middle;
	}

	private void initTextSizeLimits()
	{
		minTextSize = DEFAULT_MIN_TEXT_SIZE;
		// Takes the paint's current size, which is either the size from the attributes or the 16
		// set in initPaint.
		maxTextSize = getTextSize();
		precision = DEFAULT_PRECISION;
	}

	private void initPaint()
	{
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(16.0f);
		paint.setColor(Color.BLACK);
		this.setPadding(2, 2, 2, 2);
	}

	private int measureHeight(int measureSpec)
	{
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		int result = size;

		Drawable background = getBackground();
		int minHeight;
		if (background != null)
			minHeight = background.getMinimumHeight();
		else
			minHeight = 0;

		// Cached for onDraw's top gravity.
		baseline = (int) paint.ascent();

		if (mode != MeasureSpec.EXACTLY)
		{
			// Line height (descent minus ascent) plus top and bottom insets and padding; with
			// AT_MOST it is capped at the given size.
			result = (int) (-baseline + paint.descent()) + topInset + getPaddingTop() + getPaddingBottom() + bottomInset;
			if (mode == MeasureSpec.AT_MOST)
				result = Math.min(result, size);

			// A background with a non-zero minimum height replaces the computed height, even when
			// the computed height is larger.
			if (minHeight != 0)
				result = minHeight;
		}

		return result;
	}

	private int measureWidth(int measureSpec)
	{
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		int result = size;

		Drawable background = getBackground();
		int minWidth;
		if (background != null)
			minWidth = background.getMinimumWidth();
		else
			minWidth = 0;

		if (mode != MeasureSpec.EXACTLY)
		{
			// Empty or missing text leaves the width at the size from the spec.
			if (text != null && !text.isEmpty())
			{
				result = (int) paint.measureText(text) + leftInset + getPaddingLeft() + getPaddingRight()
						+ rightInset;
				if (mode == MeasureSpec.AT_MOST)
					result = Math.min(result, size);
			}

			if (minWidth != 0)
				result = minWidth;
		}
		return result;

	}

	private void resizeText(String text, int originalWidth)
	{
		// Fits text into originalWidth minus horizontal padding and into the current view height;
		// skipped while the width is not yet known.
		if (originalWidth <= 0)
			return;

		// If not good size, make it
		Context context = getContext();
		Resources resources;

		int textHeight = getHeight();
		int reqHeight = textHeight;
		int reqWidth = originalWidth - getPaddingLeft() - getPaddingRight();
		float originalTextSize = maxTextSize;
		float newTextSize = originalTextSize;
		float upperBound = maxTextSize;

		if (context != null)
			resources = context.getResources();
		else
			resources = Resources.getSystem();

		// Starts from the maximum size every time, so text that got shorter can grow back.
		setTextSize(newTextSize);

			float textWidthPx = paint.measureText(text);

			float textHeightPx = getTextHight();

			if (textWidthPx > reqWidth || textHeightPx > reqHeight)
			{

				// Searches from 0 and then clamps to minTextSize, so very long text can still
				// exceed the width and is ellipsized when drawn.
				newTextSize = findTextSize(resources, text, reqWidth, reqHeight, 0, upperBound);

				if (newTextSize < minTextSize)
				{
					newTextSize = minTextSize;

				}
			}

			setTextSize(newTextSize);
	}

	private float getTextHight()
	{
		return -paint.ascent() + paint.descent();
	}

	private void setGravityHorizontal(String align)
	{
		// "left" and "right" in any case map to START and END; any other value centers.
		if ("left".equalsIgnoreCase(align))
			gravityHorizontal = Gravity.START;
		else if ("right".equalsIgnoreCase(align))
			gravityHorizontal = Gravity.END;
		else
			gravityHorizontal = Gravity.CENTER;

	}

	private void setGravityVertical(String align)
	{
		if ("top".equalsIgnoreCase(align))
			gravityVertical = Gravity.TOP;
		else if ("bottom".equalsIgnoreCase(align))
			gravityVertical = Gravity.BOTTOM;
		else
			gravityVertical = Gravity.CENTER;

	}

	private void setTextTypeFace(String value)
	{
		// "bold" fakes a bold weight and adds a 1-pixel black shadow, "normal" resets the
		// typeface, and any other value, including null, leaves the paint unchanged.
		if ("bold".equalsIgnoreCase(value))
		{
			paint.setFakeBoldText(true);
			paint.setShadowLayer(1, 1, 1, ContextCompat.getColor(getContext(), R.color.black));
			return;
		}
		if ("normal".equalsIgnoreCase(value))
		{
			setTextTypeFace(Typeface.DEFAULT);
			return;
		}
	}

	@Override
	public String getText()
	{
		return text;
	}

	@Override
	public float getTextSize()
	{
		if (paint != null)
			return paint.getTextSize();
		return 0;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (text == null)
			text = "";
		float textOffsetX = 0, textOffsetY = 0;
		if (gravityHorizontal == Gravity.START)
			textOffsetX = getPaddingLeft() + leftInset;
		else if (gravityHorizontal == Gravity.END)
			textOffsetX = getWidth() - paint.measureText(text) - getPaddingRight() - rightInset;
		else if (gravityHorizontal == Gravity.CENTER)
			textOffsetX = (getWidth() - paint.measureText(text)) / 2;

		if (gravityVertical == Gravity.TOP)
			textOffsetY = getPaddingTop() + topInset - baseline;
		else if (gravityVertical == Gravity.BOTTOM)
			textOffsetY = getHeight() - getPaddingBottom() - bottomInset;
		else if (gravityVertical == Gravity.CENTER)
		{
			// Example: height 40, ascent -12 and descent 4 give a 16-pixel line with (40 - 16) / 2
			// = 12 above it, so the baseline sits at 12 + 12 = 24.
			float textSize = (paint.descent() - paint.ascent());
			float heightCompensation = -paint.ascent();
			float centralHeightOffset = (getHeight() - textSize) / 2;
			textOffsetY = centralHeightOffset + heightCompensation;
		}
		// The clamps keep the text from starting left of the padding and keep its baseline out of
		// the bottom padding.
		if (textOffsetX < getPaddingLeft())
			textOffsetX = getPaddingLeft();

		if (textOffsetY > getHeight() - getPaddingBottom())
			textOffsetY = getHeight() - getPaddingBottom();

		// Ellipsizing is done on every draw from the final x, so right-gravity text whose offset
		// was clamped is cut instead of running past the right edge.
		String toDraw = getEllipsizedText(textOffsetX);
		if (toDraw != null)
			canvas.drawText(toDraw, textOffsetX, textOffsetY, paint);
		else
			canvas.drawText("", textOffsetX, textOffsetY, paint);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = measureWidth(widthMeasureSpec);
		int h = measureHeight(heightMeasureSpec);

		setMeasuredDimension(w, h);
	}

	public void setText(String text)
	{
		// Identical text returns early, with no resizing and no layout request.
		if (this.text != null && this.text.contentEquals(text)) // Do not set
																// same text to
																// the mapText
		{
			return;
		}
		// Resizing is done for the new text before it is stored.
		if (maxWidth != 0)
			resizeText(text, maxWidth);
		else
			resizeText(text, getWidth());
		boolean needLayout;
		// No layout is requested when the view goes from no text to empty text. Otherwise one is
		// requested for the first non-empty text, for a change in measured width, or when the view
		// width differs from the width at the last layout. The short-circuit order keeps
		// measureText from ever receiving a null old text.
		needLayout = (this.text != null || !text.isEmpty())
				&& ((this.text == null && !text.isEmpty())
						|| paint.measureText(this.text) != paint.measureText(text) || lastWidth != getWidth());
		this.text = text;
		if (needLayout)
		{
			lastWidth = getWidth();
			requestLayout();
			invalidate();
		}

	}

	@Override
	public void setTextColor(int color)
	{
		if (paint != null)
		{
			paint.setColor(color);
		}
	}

	@Override
	public void setTextSize(float size)
	{
		if (currentTextSize == size)
			return;
		if (paint == null)
			return;
		// The size goes straight into the paint in pixels. A layout is requested only when the
		// view height changed since the last request, not whenever the size changes.
		paint.setTextSize(size);
		currentTextSize = size;
		if (lastHeight != getHeight())
		{
			lastHeight = getHeight();
			requestLayout();
			invalidate();
		}
	}

	private void setTextTypeFace(Typeface typeface)
	{
		paint.setTypeface(typeface);
	}

	public float getMaxTextSize()
	{
		return maxTextSize;
	}

	public float getMinTextSize()
	{
		return minTextSize;
	}

	public float getPrecision()
	{
		return precision;
	}

	public void setMaxTextSize(int maxTextSize)
	{
		this.maxTextSize = maxTextSize;
	}

	public void setMinTextSize(int minTextSize)
	{
		this.minTextSize = minTextSize;
	}

	public void setPrecision(float precision)
	{
		this.precision = precision;
	}

}
