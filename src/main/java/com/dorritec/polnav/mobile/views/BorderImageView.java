/*
 * Shows one drawable at its intrinsic size, anchored at the view's top-left corner, with an
 * optional stroked rectangle around it. setImageBitmap and setImageResource wrap their input as a
 * Drawable and pass it to setImageDrawable, which swaps the drawable via setDrawableInternal and
 * records its intrinsic width and height. onMeasure sizes the view from those recorded dimensions.
 * onDraw paints the drawable and then, when drawBorder is set, the border over the drawable's
 * bounds.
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

public class BorderImageView extends View {
    /**
     * Intrinsic size of the current drawable, or -1 for both when there is none; onMeasure and
     * onDraw read these instead of querying the drawable.
     */
    private int intrinsicWidth;
    private int intrinsicHeight;

    private Drawable drawable = null;
    private boolean drawBorder = false;
    private final Paint borderPaint = new Paint();
    
    public BorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAlpha(255);
        borderPaint.setStrokeWidth(5.0f);
    }

    public BorderImageView(Context context) {
        super(context);

        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAlpha(255);
        borderPaint.setStrokeWidth(5.0f);
    }

    /**
     * Resolves one dimension from a MeasureSpec. UNSPECIFIED keeps contentSize, AT_MOST takes the
     * smaller of spec and content (spec 200 with content 300 gives 200), and EXACTLY takes the
     * spec size as is.
     */
    private int compareSizes(int contentSize, int measureSize, int resultSize) {
        int result;

        final int specMode = MeasureSpec.getMode(measureSize);
        final int specSize = MeasureSpec.getSize(measureSize);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = contentSize;
                break;
            case MeasureSpec.AT_MOST:
                result = specSize < contentSize ? specSize : contentSize;
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            default:
                result = contentSize;
        }

        return result;
    }

    private void setDrawableInternal(Drawable drawable) {
        // Clearing the old drawable's callback and unscheduling it stops the old drawable from
        // invalidating or animating this view after it has been replaced.
        if (this.drawable != null) {
            this.drawable.setCallback(null);
            unscheduleDrawable(this.drawable);
        }

        this.drawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }

            this.intrinsicWidth = drawable.getIntrinsicWidth();
            this.intrinsicHeight = drawable.getIntrinsicHeight();
            // Bounds start at 0,0 and use the intrinsic size, so the image is neither scaled nor
            // centred to fit the view.
            this.drawable.setBounds(0, 0, this.intrinsicWidth, this.intrinsicHeight);
        } else {
            this.intrinsicHeight = this.intrinsicWidth = -1;
        }
    }

    private void setImageDrawable(Drawable drawable) {
        // Identity check: passing the current instance again does nothing. setImageBitmap always
        // builds a new BitmapDrawable, so it always gets past this check.
        if (this.drawable != drawable) {
            int oldImageHeight = this.intrinsicHeight;
            int oldImageWidth = this.intrinsicWidth;

            setDrawableInternal(drawable);

            // Layout is redone only when the intrinsic size changed; for example, swapping one
            // 64x64 image for another 64x64 image only redraws.
            if (oldImageWidth != this.intrinsicWidth || oldImageHeight != this.intrinsicHeight) {
                requestLayout();
            }
            invalidate();
        }
    }

    public boolean isDrawBorder() {
        return drawBorder;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawable == null) {
            return;
        }

        if (intrinsicWidth == 0 || intrinsicHeight == 0) {
            return;     // nothing to draw (empty bounds)
        }

        drawable.draw(canvas);

        if (this.drawBorder) {
            // The border is drawn after the image so it lies on top, and it follows the drawable's
            // bounds rather than the view's size.
            canvas.drawRect(drawable.getBounds(), borderPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w;
        int h;

        if (drawable == null) {
            intrinsicHeight = intrinsicWidth = -1;
            w = h = 0;
        } else {
            w = intrinsicWidth;
            h = intrinsicHeight;
            // A drawable with a non-positive intrinsic size still claims at least 1 px. With no
            // drawable, the content size is 0 and the stored size is reset to -1.
            if (w <= 0) w = 1;
            if (h <= 0) h = 1;
        }

        w = Math.max(w, getSuggestedMinimumWidth());
        h = Math.max(h, getSuggestedMinimumHeight());

        int widthSize = compareSizes(w, widthMeasureSpec, 0);
        int heightSize = compareSizes(h, heightMeasureSpec, 0);

        setMeasuredDimension(widthSize, heightSize);
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
    }

    public void setImageBitmap(Bitmap mBitmap) {
        setImageDrawable(new BitmapDrawable(getContext().getResources(), mBitmap));
    }

    public void setImageResource(int resId) {
        setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
    }
}
