/*
 * Reuses city smart input for postcodes. It presets bufferPtr to 300, runs the finder's city calls
 * and removes letters from the returned key string.
 */
package com.dorritec.polnav.mobile.keyboards.inputs;

import android.content.Context;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.jni.Polnav6;

public class PolnavSmartInputPostcode extends PolnavSmartInputCity {
	String label = "Postcode";

	public PolnavSmartInputPostcode(Context context) {
		super(context);
	}
	
	@Override
	public String handleKey(final int key) {
		Polnav6.CDbFinder dbFinder = core.getDbFinder();
		IntPointer resultMode = bufferPtr;
		resultMode.put(300);
		final IntPointer resultKey = dbFinder.City_SmartInput(key, resultMode);
		// The class [A-z] also covers the six symbols between 'Z' and 'a', so "AB1[2" becomes
		// "12".
		return resultKey.getString().replaceAll("[A-z]", "");
	}
	

	@Override
	public String startInput() {
		Polnav6.CDbFinder dbFinder = core.getDbFinder();
		IntPointer resultMode = bufferPtr;
		resultMode.put(300);
		final IntPointer resultKey = dbFinder.City_StartSmartInput(resultMode);
		return resultKey.getString().replaceAll("[A-z]", "");
	}


	@Override
	public String getClassName() {
		return postcodeClassName;
	}
}
