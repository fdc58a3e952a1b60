/*
 * Draws a vertical route bar made of one coloured segment per entry of segmentColors, stacked from
 * the bottom up, with a rounded border around the bar and a starting-point bitmap whose top edge
 * sits at the bottom of the selected segment. setSegmentColors and setSelectedIndex are
 * synchronized with drawSegments, so neither field changes while segments are being drawn. When
 * AndroidAutoManager reports isConnected2, onDraw sets the bar height to getManeuverCount minus 30
 * px and minus the starting-point height. Otherwise it uses the view height minus the
 * starting-point height. The same flag also narrows the border, widens the narrow end sections and
 * resizes the indicator.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;

public class TrafficRouteBarView extends View {
	private RouteBarStyle barStyle;
	/**
	 * The default is an empty array, which draws nothing; index 0 is the bottom segment.
	 */
	private int segmentColors[] = new int[0];
	private int selectedIndex = 0;
	private int topOffset = 0;

    public TrafficRouteBarView(Context context) {
        super(context);
        
        initStyle();
    }
    
    public TrafficRouteBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initStyle();
    }
    
    public TrafficRouteBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initStyle();
    }

    /**
     * Pixel sizes are loaded once from dimension resources. The int getters return 1 in place of a
     * zero dimension, so no bar width, gap or stroke is ever 0.
     */
    private class RouteBarStyle {
        int borderWidth = 0;
        int gridGap = 0;
        int barWidth = 0;
        int startingPointHeight = 0;
        float cornerRadius = 0.f;
        Bitmap startingPointBitmap;

        public RouteBarStyle() {
            Resources res = getResources();

            this.borderWidth = res.getDimensionPixelSize(R.dimen.traffic_route_bar_border_width);
            this.gridGap = res.getDimensionPixelSize(R.dimen.traffic_route_bar_grid_gap);
            this.barWidth = res.getDimensionPixelSize(R.dimen.traffic_route_bar_width);
            this.startingPointHeight = res.getDimensionPixelSize(R.dimen.traffic_route_bar_starting_point_height);
            this.cornerRadius = 15.f;
            
            this.startingPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.traffic_starting_point);        
        }

        public int getBorderWidth() {
            return (this.borderWidth == 0) ? 1 : this.borderWidth;
        }
        
        public Bitmap getStartingPointBitmap() {
            return startingPointBitmap;
        }
        
        public int getGridGap() {
            return (this.gridGap == 0) ? 1 : this.gridGap;
        }

        public int getBarWidth() {
            return (this.barWidth == 0) ? 1 : this.barWidth;
        }
        
        /**
         * The radius of 15 is scaled by display density; for example, density 2 gives 30 px.
         */
        public float getCornerRadius() {
            return cornerRadius * getResources().getDisplayMetrics().density;
        }

        public int getStartingPointHeight() {
            return (this.startingPointHeight == 0) ? 1 : this.startingPointHeight;
        }
    }
    
	private void drawBorder(int height, int width, Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(ContextCompat.getColor(getContext(), R.color.shortcut_side_view_day_background));
		
		int lineWidth = barStyle.getBarWidth();
        int strokeWidth = barStyle.getBorderWidth();
        
        int left, right;
        // In that mode the border hugs the bar width and is centred. Otherwise it spans the full
        // width less 5 px on each side.
        if (AndroidAutoManager.getInstance().isConnected2()) {
        	left = width/2 - lineWidth/2;
        	right = left + lineWidth;        	
        } else {
        	left = 5;
        	right = width - 5;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        if (AndroidAutoManager.getInstance().isConnected2()) {
        	paint.setStrokeWidth(strokeWidth + 1);
        }
        float cornerRadius = barStyle.getCornerRadius();
        // The top is inset by the border width, and the bottom extends one stroke width past
        // height.
        canvas.drawRoundRect(left, barStyle.getBorderWidth(), right, height + strokeWidth, cornerRadius, cornerRadius, paint);
	}

	private void drawIndicator(float margin, int zWidth, Canvas canvas) {
        Bitmap startingPointBitmap = barStyle.getStartingPointBitmap();
        
        int w = startingPointBitmap.getWidth();
        int h = startingPointBitmap.getHeight();
        
        // A bitmap wider than the view is shrunk to a square whose side is 80% of the view width.
        if (w > zWidth) {
        	w = (int) (zWidth * 0.8);
        	h = w;
        }
        
        if (AndroidAutoManager.getInstance().isConnected2()) {
        	// In this mode the width becomes 70% of zWidth, and the height is multiplied by the
        	// integer quotient of zWidth and that width.
        	final int xxx = (int) (zWidth * 0.7);
        	h *= zWidth / xxx;
        	w = xxx;
        }
        
        final int w1 = zWidth / 2 - w/2;
        
        Bitmap scaled = startingPointBitmap;
        
        // margin is the indicator's top edge; a negative value is clamped to 0 so the bitmap
        // starts inside the top of the view.
        if (margin < 0) {
        	margin = 0;
        }
        
        canvas.drawBitmap(scaled, null, new RectF(w1, margin, w1 + w, h + margin), null);
    }

    private synchronized void drawSegments(int height, int width, Canvas canvas) {
    	if (segmentColors != null && segmentColors.length != 0) {
            int segmentCount = segmentColors.length;
    	    // firstTop is the height of one segment slot. Height 400 with 4 segments gives 100, so
    	    // segment 0 spans 300 to 400 plus the border offset, less gridGap at its bottom to
    	    // leave a gap.
    	    float firstTop = height / (float) segmentCount;

    		if (firstTop == 0) {
    			return;
    		}

            int lineWidth = barStyle.getBarWidth();
            int gridGap = barStyle.getGridGap();
            // Full-width segments extend 5 px past the bar on each side, while edgeLeft and
            // edgeRight give the bar's own width for the narrow end sections.
            int left = width / 2 - (lineWidth) / 2 - 5;
            int right = left + lineWidth + 10;
            
            final int edgeLeft = left + 5;
            final int edgeRight = left + lineWidth + 5;
            
            // If selectedIndex matches no segment, the indicator stays at height, which is the
            // bottom of the bar.
            float selectedTop = height;

            for (int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {
	            float top = height - (segmentIndex + 1) * firstTop + barStyle.getBorderWidth();
	            float bottom = top + firstTop - gridGap;

	            int segmentColor = segmentColors[segmentIndex];
	            
                final Paint paint = new Paint();
                paint.setColor(segmentColor);

                // Pixel extent of the narrow section at each end. For example, firstTop 2 gives
                // edge 10, so with 100 segments only indexes 5..95 are drawn wide.
                float edge = 5.0f * firstTop;
                if (AndroidAutoManager.getInstance().isConnected2()) {
                	edge = 10.0f * firstTop;
                }

                // segments near either end are drawn narrower
                if (!(segmentIndex * firstTop < edge) && !(segmentIndex * firstTop > segmentCount * firstTop - edge)) {
                    canvas.drawRect(left, top, right, bottom, paint);
                } else {
                	canvas.drawRect(edgeLeft, top, edgeRight, bottom, paint);
                }

                if (this.selectedIndex == segmentIndex) {
                    selectedTop = bottom;
                }
            }
    		
            // The border and the indicator are drawn after the segments so they lie on top of
            // them.
            drawBorder(height, width, canvas);

            drawIndicator(selectedTop, width, canvas);
    	}
    }

    private void initStyle() {
        this.barStyle = new RouteBarStyle();
    }
    
    public synchronized void setSelectedIndex(int selected) {
        this.selectedIndex = selected;
    }
    
    public synchronized void setSegmentColors(int[] colors) {
        this.segmentColors = colors;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if(getWidth() != 0 && getHeight() != 0) {
            int starting = barStyle.getStartingPointHeight();
            
            if (AndroidAutoManager.getInstance().isConnected2()) {
            	final float maneuverCount = AndroidAutoManager.getInstance().getManeuverCount();

            	// The result is kept in topOffset and passed as the bar height; for example, a
            	// count of 300 with a starting height of 20 gives 250.
            	this.topOffset = Math.round(maneuverCount - 30 - starting);

            	drawSegments(this.topOffset, getWidth(), canvas);
            } else {
                drawSegments(getHeight() - starting, getWidth(), canvas);	
            }
        }
    }
}
