/*
 * Shows a scrollable row of words measured and drawn with one shared Paint. Each word takes a slot
 * of its text width plus GAP, and measuring, drawing, scrolling and hit-testing all walk the same
 * slots. setSuggestions replaces the list, and a tap records mSelectedIndex before calling
 * inputMethod.selectCandidate, which can read it through getSelectedString.
 */
package com.dorritec.polnav.mobile.keyboards;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorritec.polnav.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The strip of candidate words above the keyboard. It scrolls sideways; a tap selects a word and
 * hands it to the InputMethod.
 */
public class CandidateView extends View {
    private static final int GAP = 24;
    private final List<CharSequence> suggestions = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A value of -1 means no word is chosen; only a tap sets it, and every setSuggestions call
     * resets it.
     */
    private int mSelectedIndex = -1;
    private InputMethod inputMethod;

    public CandidateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.candidate_normal));
        paint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setInputMethod(InputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    public void setTextSize(float size) {
        paint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setSuggestions(List<CharSequence> list, boolean left, boolean listPopup, boolean editable) {
        suggestions.clear();
        if (list != null) {
            suggestions.addAll(list);
        }
        mSelectedIndex = -1;
        scrollTo(0, 0);
        requestLayout();
        invalidate();
    }

    public void clear() {
        setSuggestions(null, false, false, false);
    }

    public int getContentSize() {
        return suggestions.size();
    }

    public int getmSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Returns null for -1 or for an index left past the end of the list.
     */
    public CharSequence getSelectedString() {
        return mSelectedIndex >= 0 && mSelectedIndex < suggestions.size() ? suggestions.get(mSelectedIndex) : null;
    }

    public int getmScrollX() {
        return getScrollX();
    }

    public void scrollNext() {
        // Clamps to the last full page: with width 300, range 800 and scrollX 400, min(700, 500)
        // gives 500; a range shorter than the width gives 0.
        scrollTo(Math.max(0, Math.min(getScrollX() + getWidth(), computeHorizontalScrollRange() - getWidth())), 0);
        ((View) getParent()).requestLayout();
    }

    public void scrollPrev() {
        scrollTo(Math.max(0, getScrollX() - getWidth()), 0);
        ((View) getParent()).requestLayout();
    }

    /**
     * GAP is split evenly around the text, since onDraw starts the text GAP/2 into its slot.
     */
    private float wordWidth(int i) {
        return paint.measureText(suggestions.get(i).toString()) + GAP;
    }

    @Override
    public int computeHorizontalScrollRange() {
        float total = 0;
        for (int i = 0; i < suggestions.size(); i++) {
            total += wordWidth(i);
        }
        return (int) total;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The height is the font's line height plus GAP; the width is only the minimum, so the
        // parent's spec decides it.
        int height = (int) (fm.descent - fm.ascent) + GAP;
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = 0;
        // Since ascent is negative, this baseline centres the glyph box vertically in the view.
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2;
        for (int i = 0; i < suggestions.size(); i++) {
            float w = wordWidth(i);
            if (i == mSelectedIndex) {
                // The colour is restored because the same Paint then draws the text.
                int color = paint.getColor();
                paint.setColor(Color.LTGRAY);
                canvas.drawRect(x, 0, x + w, getHeight(), paint);
                paint.setColor(color);
            }
            canvas.drawText(suggestions.get(i).toString(), x + GAP / 2f, y, paint);
            x += w;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Adds the scroll offset to turn view x into content x, the space the slots are laid
            // out in.
            float x = event.getX() + getScrollX();
            float left = 0;
            for (int i = 0; i < suggestions.size(); i++) {
                left += wordWidth(i);
                // Checks each slot's right edge in turn: with slots 50 and 80 wide, content x 100
                // fails 50 and passes 130, choosing index 1; a tap past the last word chooses
                // nothing.
                if (x < left) {
                    mSelectedIndex = i;
                    invalidate();
                    if (inputMethod != null) {
                        inputMethod.selectCandidate();
                    }
                    break;
                }
            }
        }
        // Claims every event so that the ACTION_UP of the same touch is delivered here.
        return true;
    }
}
