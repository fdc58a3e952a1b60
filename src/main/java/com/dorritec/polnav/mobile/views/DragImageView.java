/*
 * Draws an image with a thin outline in the list divider colour around the area the canvas lets it
 * draw in.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.dorritec.polnav.mobile.R;

public class DragImageView extends ImageView {
    /**
     * Reused on every draw so onDraw allocates nothing; each call refills it from the canvas clip
     * bounds.
     */
    private final Rect borderRect = new Rect();

    private final Paint dividerPaint = new Paint();

    public DragImageView(Context context) {
        super(context);

        this.dividerPaint.setColor(ContextCompat.getColor(context, R.color.list_divider));

        // Stroke style draws only the outline, and the default zero stroke width gives a hairline.
        this.dividerPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.getClipBounds(this.borderRect);

        // Shrink by one pixel so the right and bottom border lines stay inside the clip.
        this.borderRect.bottom--;
        this.borderRect.right--;

        canvas.drawRect(this.borderRect, this.dividerPaint);

    }
}
