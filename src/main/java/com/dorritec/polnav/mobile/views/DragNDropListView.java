/*
 * Lets the user drag a list row by touching its right edge. A bitmap snapshot of the touched row
 * is shown in a separate window overlay that follows the finger vertically, and releasing reports
 * the start and end adapter positions to the drop listener. onTouchEvent drives the whole
 * sequence: startDrag on the first touch, updateDragPosition on moves and stopDrag on release,
 * with dragView holding the overlay between those calls. The optional drag listener is told about
 * the start, each move and the stop. setContext must be called before a drag, because the overlay
 * is created and moved through that context.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import dragdrop.DragListener;
import dragdrop.DropListener;
import dragdrop.RemoveListener;

public class DragNDropListView extends ListView {
    
    /**
     * Adapter position where the drag began, or -1 when the touch missed every row; a drop is only
     * reported when it is not -1.
     */
    private int dragPosition;
    /**
     * Amount subtracted from the touch y so the overlay's top lines up with the dragged row on
     * screen; computed on the first touch.
     */
    private int dragOffset;
    private ImageView dragView;
    private DragListener dragListener;
    private DropListener dropListener;
    private RemoveListener removeListener;
    /**
     * Set when a touch starts in the handle strip and cleared by any action other than 0 or 2, so
     * moves are only handled while a drag is armed.
     */
    private boolean dragHandleActive;
    private Context context;
    /**
     * When true, every touch goes to the normal list handling and no drag can start.
     */
    private boolean closeDragMode = false;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the overlay to the new touch position and does nothing when no overlay exists;
     * onTouchEvent always passes x as 0, so the overlay only moves vertically.
     */
    private void updateDragPosition(int x, int y) {
        if (this.dragView != null) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.dragView.getLayoutParams();
            layoutParams.x = x;
            layoutParams.y = y - this.dragOffset;
            WindowManager windowManager = (WindowManager) this.context.getSystemService("window");
            if (windowManager != null) {
                windowManager.updateViewLayout(this.dragView, layoutParams);
            }
            if (this.dragListener != null) {
                this.dragListener.onDrag(x, y, null);
            }
        }
    }

    private void startDrag(int position, int y) {
        // Removes any overlay left from an earlier drag, so at most one overlay is attached to the
        // window manager.
        stopDrag(position);
        // position is relative to the first visible row, because getChildAt indexes only the
        // attached child views.
        View childAt = getChildAt(position);
        if (childAt != null) {
            // The drawing cache supplies the bitmap that becomes the overlay image below.
            childAt.setDrawingCacheEnabled(true);
            if (this.dragListener != null) {
                this.dragListener.onStartDrag(childAt);
            }
            Bitmap createBitmap = Bitmap.createBitmap(childAt.getDrawingCache());
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.gravity = 48;
            layoutParams.x = 0;
            layoutParams.y = y - this.dragOffset;
            layoutParams.height = -2;
            layoutParams.width = -2;
            layoutParams.flags = 920;
            layoutParams.format = -3;
            layoutParams.windowAnimations = 0;
            ImageView imageView = new DragImageView(this.context);
            imageView.setImageBitmap(createBitmap);
            WindowManager windowManager = (WindowManager) this.context.getSystemService("window");
            if (windowManager != null) {
                windowManager.addView(imageView, layoutParams);
            }
            // Stored even when no window manager was found, so stopDrag still clears it.
            this.dragView = imageView;
        }
    }

    /**
     * Tells the drag listener, hides and detaches the overlay and drops its image so the next drag
     * starts fresh; a no-op when no overlay exists.
     */
    private void stopDrag(int position) {
        if (this.dragView != null) {
            if (this.dragListener != null) {
                this.dragListener.onStopDrag(getChildAt(position));
            }
            this.dragView.setVisibility(View.GONE);
            WindowManager windowManager = (WindowManager) getContext().getSystemService("window");
            if (windowManager != null) {
                windowManager.removeView(this.dragView);
            }
            this.dragView.setImageDrawable(null);
            this.dragView = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        // a drag may only start on the rightmost seventh of the row
        if (action == 0 && x > (getWidth() * 6) / 7) {
            // For a 700-pixel-wide list the threshold is 700 * 6 / 7 = 600, so only touches with x
            // above 600 arm the drag.
            this.dragHandleActive = true;
        }
        // Without an armed handle, or in close-drag mode, the event goes to the normal list
        // scrolling and click handling.
        if (!this.dragHandleActive || this.closeDragMode) {
            return super.onTouchEvent(motionEvent);
        }
        if (action != 0) {
            // Actions other than 0 and 2 end the drag: the overlay is removed and the row under
            // the release point becomes the drop target.
            if (action != 2) {
                this.dragHandleActive = false;
                int pointToPosition = pointToPosition(x, y);
                stopDrag(this.dragPosition - getFirstVisiblePosition());
                if (this.dropListener != null) {
                    int from = this.dragPosition;
                    // No drop is reported when the drag began outside any row or the finger is
                    // released outside any row.
                    if (!(from == -1 || pointToPosition == -1)) {
                        this.dropListener.onDrop(from, pointToPosition);
                    }
                }
                return true;
            }
            // Action 2 only moves the overlay.
            updateDragPosition(0, y);
            return true;
        }
        int downPosition = pointToPosition(x, y);
        this.dragPosition = downPosition;
        // A touch that misses every row is still consumed but starts no drag; dragPosition stays
        // -1, so the later release reports nothing.
        if (downPosition == -1) {
            return true;
        }
        int firstVisiblePosition = downPosition - getFirstVisiblePosition();
        // Example: touch y 130 in the list, row top 100 and raw screen y 330 give 30 - 200 = -170,
        // so the overlay y becomes 130 + 170 = 300, the raw y minus the finger's 30-pixel depth
        // inside the row.
        this.dragOffset = (y - getChildAt(firstVisiblePosition).getTop()) - (((int) motionEvent.getRawY()) - y);
        startDrag(firstVisiblePosition, y);
        updateDragPosition(0, y);
        return true;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setIsCloseDragMode(boolean closeDragMode) {
        this.closeDragMode = closeDragMode;
    }
}
