package com.dorritec.polnav.mobile.gesturedetectors;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * The pinch detector of the map screens.
 */
public class CustomScaleDetector extends ScaleGestureDetector {

	public CustomScaleDetector(Context context, OnScaleGestureListener listener) {
		super(context, listener);
	}
}
