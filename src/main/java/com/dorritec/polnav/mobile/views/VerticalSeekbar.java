/*
 * Swaps width and height while measuring and sizing, so SeekBar lays out its track along the
 * view's height. It then rotates the canvas to draw the bar upright and maps each touch by its y
 * position.
 */
package com.dorritec.polnav.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar laid out and drawn upright: the bottom is 0 and the top is the maximum.
 */
public class VerticalSeekbar extends SeekBar {

    private Activity activity;

    public VerticalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The activity that hosts the bar. */
    public void setContext(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Hands the swapped sizes on, so the track length is the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        // After the -90 degree turn the drawing lies above the view; shifting it by the height
        // brings it back into view.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // For example, with max 100 and height 200, a touch at y 50 gives 75. Touches
                // outside the view are clamped to 0..max.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                setProgress(Math.max(0, Math.min(getMax(), progress)), true);
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            default:
                break;
        }
        return true;
    }
}
