/*
 * Feeds touch events through one gesture state: the first two-pointer event calls onRotateBegin,
 * later ones store the angle change and call onRotate, and a lifted pointer or a cancel calls
 * onRotateEnd, while callbacks read the getters.
 */
package com.dorritec.polnav.mobile.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Two-finger rotation: the angle of the line between the first two pointers, reported as the
 * change since the previous event, around their midpoint.
 */
public class RotateDetector {

	public abstract static class RotateCallback {
		public abstract boolean onRotate(RotateDetector detector);

		public abstract boolean onRotateBegin(RotateDetector detector);

		public abstract void onRotateEnd(RotateDetector detector);
	}

	private final RotateCallback callback;
	private final PointF pivot = new PointF();
	private float lastAngle;
	private float rotationDegrees;
	private boolean rotating = false;

	public RotateDetector(Context context, RotateCallback callback) {
		this.callback = callback;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Any pointer going up ends the gesture, even with a third still down; the rotating flag
		// makes onRotateEnd fire once.
		if (event.getPointerCount() < 2 || action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (rotating) {
				rotating = false;
				callback.onRotateEnd(this);
			}
			return false;
		}
		float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
		pivot.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
		if (!rotating) {
			rotating = true;
			lastAngle = angle;
			rotationDegrees = 0;
			return callback.onRotateBegin(this);
		}
		float delta = angle - lastAngle;
		// Keeps the step within -180..180 across the atan2 seam: going from 170 to -170, the raw
		// delta of -340 becomes +20.
		if (delta > 180) {
			delta -= 360;
		} else if (delta < -180) {
			delta += 360;
		}
		rotationDegrees = delta;
		lastAngle = angle;
		return callback.onRotate(this);
	}

	/**
	 * Ends the gesture without calling onRotateEnd; the next two-pointer event begins a new one.
	 */
	public void reset() {
		rotating = false;
		rotationDegrees = 0;
	}

	/** Degrees turned since the previous event. */
	public float getRotationDegrees() {
		return rotationDegrees;
	}

	public PointF getPivot() {
		return pivot;
	}
}
