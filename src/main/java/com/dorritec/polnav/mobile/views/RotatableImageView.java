/*
 * Draws an ImageView's content rotated about its centre by a degree angle taken from a layout
 * attribute or setAngle, then draws an optional bitmap on top, unrotated, at the top-left corner.
 * setAngle only stores the angle, which takes effect on the next draw.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorritec.polnav.mobile.R;

public class RotatableImageView extends ImageView
{
	private int angle;
	private Bitmap topBitmap = null;

	public RotatableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.readAttributes(context, attrs);
	}

	public RotatableImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.readAttributes(context, attrs);
	}

	public RotatableImageView(Context context)
	{
		// Skips reading attributes, so the angle starts at 0.
		super(context);
	}

	private void readAttributes(Context context, AttributeSet attrs)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotatableImageView);
		this.angle = a.getInteger(0, 0);
		a.recycle();
	}

	public int getAngle()
	{
		return angle;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{

		canvas.save();
		// The remainder keeps its sign, so 450 becomes 90 and -90 stays -90; save and restore
		// confine the rotation to the image and leave the top bitmap upright.
		canvas.rotate(angle % 360, getWidth() / 2, getHeight() / 2);
		super.onDraw(canvas);
		canvas.restore();
		if (topBitmap != null)
			canvas.drawBitmap(topBitmap, 0, 0, null);
	}

	public void setAngle(int angle)
	{
		this.angle = angle;
	}

	public Bitmap getTopBitmap()
	{
		return topBitmap;
	}

	public void setTopBitmap(Bitmap topBitmap)
	{
		this.topBitmap = topBitmap;
	}

}
