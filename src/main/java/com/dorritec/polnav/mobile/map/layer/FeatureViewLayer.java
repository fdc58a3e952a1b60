/*
 * Adds nothing to the base layer: each constructor forwards to its match, and only the
 * activity-and-layout form inflates and attaches a layout.
 */
package com.dorritec.polnav.mobile.map.layer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

public class FeatureViewLayer extends BasicLayer {

	public FeatureViewLayer(Context context) {
		this(context, null);
	}

	public FeatureViewLayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FeatureViewLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FeatureViewLayer(Activity activity, int layout) {
		super(activity, layout);

	}
}
