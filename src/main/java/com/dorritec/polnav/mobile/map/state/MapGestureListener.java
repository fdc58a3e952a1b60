/*
 * Callbacks that each map gesture state implements: tap, long press, idle touch, drag and scroll
 * phases with screen coordinates and times, scaling, and the back key; StateManager keeps one
 * implementation per map mode.
 */
package com.dorritec.polnav.mobile.map.state;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public interface MapGestureListener {
    void onTap(int x, int y);

    void onTouchIdle(int x, int y, int time);

    void onLongPress(int x, int y);

    void onDragDown(int x, int y, int time);

    void onScrollStart(int x,int y);

    void onDragMove(int x, int y, int time);

    void onScrollEnd(int x,int y);

    void onDragUp(int x, int y, int time);

    void onBack();

    void onScale(ScaleGestureDetector detector);

    void onScaleBegin(ScaleGestureDetector detector);

    void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
}
