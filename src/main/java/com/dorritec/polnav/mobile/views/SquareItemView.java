package com.dorritec.polnav.mobile.views;

import android.content.Context;

/**
 * Subclasses are measured with height equal to width, and the parent's height spec is ignored.
 */
public abstract class SquareItemView extends BaseItemView {
    public SquareItemView(Context context) {
        super(context);
    }

    // Uses the width spec for both dimensions so the item stays square.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
