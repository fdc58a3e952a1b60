package com.dorritec.polnav.mobile.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * Tracks a one- or more-finger drag by the focus (mean) point of the pointers. Each movement step
 * calls onMoveBegin with the step's focus delta; when the fingers lift, onMoveEnd is called, and if
 * it returns true, onMove follows with the release velocity (for a fling).
 */
public class MoveDetector {

	public abstract static class MoveCallback {
		/** One movement step; getFocusDelta() is the step. */
		public abstract boolean onMoveBegin(MoveDetector detector);

		/** The release, with getVelocityX/Y the velocity at lift. */
		public abstract void onMove(MoveDetector detector);

		/** The fingers lifted; true lets onMove follow. */
		public abstract boolean onMoveEnd(MoveDetector detector);
	}

	private final MoveCallback callback;
	private VelocityTracker velocityTracker;
	private MotionEvent currentEvent;
	private final PointF focusDelta = new PointF();
	private float focusX, focusY;
	private float lastDeltaX, lastDeltaY;
	private float velocityX, velocityY;
	private float startVelocityX, startVelocityY;
	private boolean moving = false;
	private int pointerCount = 0;

	public MoveDetector(Context context, MoveCallback callback) {
		this.callback = callback;
	}

	public boolean onTouchEvent(MotionEvent event) {
		currentEvent = event;
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			velocityTracker.clear();
			moving = false;
		}
		velocityTracker.addMovement(event);

		float fx = 0, fy = 0;
		int count = event.getPointerCount();
		int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		int n = 0;
		for (int i = 0; i < count; i++) {
			if (i == skip) {
				continue;
			}
			fx += event.getX(i);
			fy += event.getY(i);
			n++;
		}
		if (n > 0) {
			fx /= n;
			fy /= n;
		}

		boolean handled = false;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// A change in the pointer count moves the focus point; that jump is no movement.
				focusX = fx;
				focusY = fy;
				pointerCount = n;
				break;
			case MotionEvent.ACTION_MOVE:
				if (n != pointerCount) {
					focusX = fx;
					focusY = fy;
					pointerCount = n;
					break;
				}
				focusDelta.set(fx - focusX, fy - focusY);
				focusX = fx;
				focusY = fy;
				if (focusDelta.x == 0 && focusDelta.y == 0) {
					break;
				}
				lastDeltaX = focusDelta.x;
				lastDeltaY = focusDelta.y;
				velocityTracker.computeCurrentVelocity(1000);
				velocityX = velocityTracker.getXVelocity();
				velocityY = velocityTracker.getYVelocity();
				if (!moving) {
					startVelocityX = velocityX;
					startVelocityY = velocityY;
					moving = true;
				}
				handled = callback.onMoveBegin(this);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (moving) {
					velocityTracker.computeCurrentVelocity(1000);
					velocityX = velocityTracker.getXVelocity();
					velocityY = velocityTracker.getYVelocity();
					focusDelta.set(0, 0);
					if (callback.onMoveEnd(this)) {
						callback.onMove(this);
					}
					handled = true;
				}
				moving = false;
				break;
			default:
				break;
		}
		return handled;
	}

	public void reset() {
		moving = false;
		focusDelta.set(0, 0);
		if (velocityTracker != null) {
			velocityTracker.clear();
		}
	}

	public PointF getFocusDelta() {
		return focusDelta;
	}

	public float getFocusX() {
		return focusX;
	}

	public float getFocusY() {
		return focusY;
	}

	public float getLastDeltaX() {
		return lastDeltaX;
	}

	public float getLastDeltaY() {
		return lastDeltaY;
	}

	public float getVelocityX() {
		return velocityX;
	}

	public float getVelocityY() {
		return velocityY;
	}

	/** The velocity at the first movement step of the drag. */
	public float getStartVelocityX() {
		return startVelocityX;
	}

	public float getStartVelocityY() {
		return startVelocityY;
	}

	public MotionEvent getCurrentEvent() {
		return currentEvent;
	}
}
