/*
 * Scrolls a horizontal row of equally wide item views, reports clicks as item indices, and tells a
 * listener whenever the range of item indices on screen changes. addItems places each view in an
 * inner LinearLayout and records its index in viewIndices for onClick. computeScroll, called on
 * scroll updates, and addItems both recompute the range from the scroll offset, the item width and
 * the display width.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PolnavHorizontalScrollView extends HorizontalScrollView implements View.OnClickListener
{
    public interface ScrollListener
    {
        void onRangeChanged(int firstVisible, int lastVisible);

        void onItemClick(View view, int index);
    }

    public PolnavHorizontalScrollView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        this.container = new LinearLayout(context);
        // Field initializers run after super() and before this body, so the container assigned
        // here is not reset by the null initializer below.
        addView(this.container, new LinearLayout.LayoutParams(-2, -2));
        updateScreenWidth();
    }

    // reports the indices of the first and last items on screen when they change
    private void notifyVisibleRange()
    {
        // Without an item width the range cannot be computed; this also avoids dividing by zero.
        if (this.itemWidth == 0)
        {
            return;
        }
        int scrollX = getScrollX();
        int first = scrollX / this.itemWidth;
        // Uses the display width, not the view width, and is not clamped to the item count.
        // Example: item width 200, display 1080 and scroll 450 give first 2 and last 1530 / 200 =
        // 7.
        int scrollEnd = (this.screenWidth + scrollX) / this.itemWidth;
        // Fires only on a change; since both indices start at 0, an initial range of 0 to 0 is
        // never reported.
        if (!(this.listener == null || (first == this.firstVisibleIndex && scrollEnd == this.lastVisibleIndex)))
        {
            this.listener.onRangeChanged(first, scrollEnd);
        }
        this.firstVisibleIndex = first;
        this.lastVisibleIndex = scrollEnd;
    }

    private void updateScreenWidth()
    {
        this.screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    public void addItems(ArrayList<View> arrayList, int itemWidthP,int itemHeightP )
    {
        if (arrayList != null)
        {
            this.itemWidth = itemWidthP;
            int size = arrayList.size();
            for (int i = 0; i < size; i++)
            {
                View view = (View) arrayList.get(i);
                view.setOnClickListener(this);
                view.setLayoutParams(new ViewGroup.LayoutParams(itemWidthP, itemHeightP));
                // Indices restart at 0 on every call, so views from a second batch share indices
                // with the first.
                this.viewIndices.put(view, i);
                this.container.addView(view);
            }
            notifyVisibleRange();
        }
    }

    @Override
    public void computeScroll()
    {
        super.computeScroll();
        notifyVisibleRange();
    }

    @Override
    public void onClick(View view)
    {
        if (this.listener != null)
        {
            this.listener.onItemClick(view, ((Integer) this.viewIndices.get(view)).intValue());
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        // The display width changes on rotation, so the range computation needs the new value.
        updateScreenWidth();
    }

    public void setListener(ScrollListener scrollListener)
     {
        this.listener = scrollListener;
     }

private ScrollListener listener = null;
private LinearLayout container = null;
private int itemWidth = 0;
private int screenWidth = 0;
private int firstVisibleIndex = 0;
private int lastVisibleIndex = 0;
private final Map<View, Integer> viewIndices = new HashMap<View, Integer>();
}
