/*
 * Animation interpolator returning the input unchanged, or mirrored when reversed, which it starts
 * as.
 */
package com.dorritec.polnav.mobile.map;

import android.view.animation.Interpolator;

public class ReversibleInterpolator implements Interpolator {

	private boolean reversed = true;
	
	public boolean isReversed() {
		return reversed;
	}

	public void toggleReversed() {
		reversed = !reversed;   //Toggles bool value
	}

	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	@Override
	public float getInterpolation(float input) {
		// For inputs 0 to 1 this is 1 − input, e.g. 0.25 gives 0.75.
		return reversed ? Math.abs(input-1.0f) : input;
	}

}
