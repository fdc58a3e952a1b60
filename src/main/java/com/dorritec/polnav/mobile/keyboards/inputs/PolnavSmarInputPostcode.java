/*
 * City smart input whose key strings lose every character from A to z in code order, which is the
 * letters plus the few symbols between Z and a; all other behaviour is inherited. For example,
 * "A1_b2" becomes "12".
 */
package com.dorritec.polnav.mobile.keyboards.inputs;

import android.content.Context;

import com.googlecode.javacpp.IntPointer;

public class PolnavSmarInputPostcode extends PolnavSmartInputCity {
	
	public PolnavSmarInputPostcode(Context context) {
		super(context);
	}

	@Override
	public String handleKey(int key) {
		IntPointer buffer = bufferPtr;
		buffer.put(300);
		String result = core.getDbFinder().City_SmartInput(key, buffer).getString().replaceAll("[A-z]", "");
		return result;
	}

	@Override
	public String startInput() {
		IntPointer buffer = bufferPtr;
		buffer.put(300);
		String result = core.getDbFinder().City_StartSmartInput(buffer).getString().replaceAll("[A-z]", "");
		return result;
	}
	
	@Override
	public String getClassName() {
		return PolnavInput.postcodeClassName;
	}
}
