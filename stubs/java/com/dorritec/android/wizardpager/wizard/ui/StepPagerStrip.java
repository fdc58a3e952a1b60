/*
 * Stand-in for the wizard pager library's UI (outside code, not served by any registry), written
 * from this project's callers: a strip of one bar per wizard step, the steps up to the current one
 * marked; tapping a bar reports its step to the listener. It draws itself in code.
 */
package com.dorritec.android.wizardpager.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class StepPagerStrip extends View {

    public interface OnPageSelectedListener {
        void onStepSelected(int position);
    }

    private final Paint donePaint = new Paint();
    private final Paint nextPaint = new Paint();
    private OnPageSelectedListener listener;
    private int pageCount;
    private int currentPage;

    public StepPagerStrip(Context context) {
        this(context, null);
    }

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        donePaint.setColor(0xFF33B5E5);
        nextPaint.setColor(0xFF999999);
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        this.listener = listener;
    }

    public void setPageCount(int count) {
        this.pageCount = count;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // a thin strip (bars 6 dp high) unless the layout gives it a height
        int height = (int) (getResources().getDisplayMetrics().density * 6) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount == 0) {
            return;
        }
        float gap = getResources().getDisplayMetrics().density * 4;
        float width = (getWidth() - getPaddingLeft() - getPaddingRight() - gap * (pageCount - 1)) / pageCount;
        for (int i = 0; i < pageCount; i++) {
            float left = getPaddingLeft() + i * (width + gap);
            canvas.drawRect(left, getPaddingTop(), left + width, getHeight() - getPaddingBottom(),
                    i <= currentPage ? donePaint : nextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null && pageCount > 0 && getWidth() > 0) {
            int position = (int) (event.getX() * pageCount / getWidth());
            listener.onStepSelected(Math.max(0, Math.min(pageCount - 1, position)));
        }
        return true;
    }
}
