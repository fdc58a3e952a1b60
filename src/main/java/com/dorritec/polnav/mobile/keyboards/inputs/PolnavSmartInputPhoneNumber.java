/*
 * Wraps the finder's phone-number search for points of interest. startInput and handleKey send
 * keys through the Poi_ phone calls with the inherited bufferPtr as mode pointer and log the
 * result. selectObject stores the chosen POI id in selectedPoi, which getCenter uses, so selection
 * must come before getCenter. The selected name and city are null here.
 */
package com.dorritec.polnav.mobile.keyboards.inputs;

import android.content.Context;
import android.graphics.Point;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.util.AppLogger;

public class PolnavSmartInputPhoneNumber extends PolnavInput {
	private final String logTag = "PolnavSmartInput_PhoneNumber";

	
	/**
	 * Null until selectObject runs, and getCenter passes it to the finder unchanged.
	 */
	private Polnav6.sdkPOIId selectedPoi;

	public PolnavSmartInputPhoneNumber(Context context) {
		super(context);
	}
	
	public Polnav6.sdkPOIId getSelectedPoi () {
		return selectedPoi;
	}
	
	
	@Override
	public String getObjectAt(final int objIndex) {
		WCharPointer addrObj = core.getDbFinder().Poi_GetPhoneTextAt(objIndex);
		return addrObj.getString();
	}

	@Override
	public int getObjectCount() {
		return core.getDbFinder().Poi_GetPhoneInputObjCount();
	}

	@Override
	public String getSelectedName() {
		return null;
	}

	@Override
	public String getSelectedCity() {
		return null;
	}

	@Override
	public String getSubObjectAt(final int subObjIndex) {
		WCharPointer addrObj = core.getDbFinder().Poi_GetPhoneSubTextAt(subObjIndex);
		return addrObj.getString();
	}

	@Override
	public int getTokenCount(final int state) {
		return core.getDbFinder().Poi_GetSmartInputTokenCount(state);
	}

	@Override
	public String handleKey(final int key) {
		Polnav6.CDbFinder dbFinder = core.getDbFinder();
		// bufferPtr is passed without being preset, so it enters holding whatever the previous
		// call left there.
		IntPointer resultMode = bufferPtr;
		final IntPointer resultKey = dbFinder.Poi_PhoneInput(key,resultMode);
		final String keys = resultKey.getString();
		// The log shows the numeric code of the first returned character, for example keys "0123"
		// log code = 48, and an empty string when no keys are returned.
		AppLogger.debug2(logTag, "StartSmartInput number = " + resultMode.get() + ", String = " + keys + " code = " + (keys.length() > 0 ? String.valueOf((int)keys.charAt(0)) : ""));
		return resultKey.getString();
	}

	
	@Override  
	public String startInput() {
		Polnav6.CDbFinder dbFinder = core.getDbFinder();
		IntPointer resultMode = bufferPtr;
		final IntPointer resultKey = dbFinder.Poi_StartPhoneInput(resultMode);
		
		AppLogger.debug2(logTag, "StartSmartInput number = " + resultMode.get() + ", String = " + resultKey.getString());
		
		return resultKey.getString();
	}

	@Override
	public Point getCenter() {
		Polnav6.CDbFinder dbFinder = core.getDbFinder();
		dbFinder.GetPoiPt(selectedPoi, centerXPtr, centerYPtr);
		centerPoint.set(centerXPtr.get(), centerYPtr.get());
		return centerPoint;
	}

	@Override
	public String getClassName() {
		return phoneClassName;
	}

	@Override
	public int getResultCode() {
		return bufferPtr.get();
	}


	@Override
	public String getSuffix() {
		WCharPointer st = core.getDbFinder().Poi_GetPhoneInputKeyArray();
		return st.getString();
	}


	@Override
	public String getWordAt(int position) {
		WCharPointer token = core.getDbFinder().St_GetToken(position);
		return token.getString();
	}


	@Override
	public String[] getWords() {
		final int state = 300;
		final int wordCount = getTokenCount(state);
		// Returns null, not an empty array, when the finder reports no tokens for state 300.
		String[] completions = wordCount > 0 ? new String [wordCount] : null;
		for (int i=0;i<wordCount;i++)
			completions[i] = getWordAt(i);
		return completions;
	}


	@Override
	public void selectObject(final int objectIndex) {
		// Only the POI id is stored; unlike the street input, no name is cached.
		selectedPoi = core.getDbFinder().Poi_GetPhoneInputObjAt(objectIndex);
	}


	@Override
	public String selectToken(final int index) {
		// bufferPtr is passed as it stands, and getResultCode reads it afterwards.
		IntPointer returnKey = core.getDbFinder().Poi_SelectToken(index, bufferPtr);
		return returnKey.getString();
	}
	
	public String getPhoneSubText(final int index) {
		WCharPointer text = core.getDbFinder().Poi_GetPhoneSubTextAt(index);
		return text.getString();
	}
	public String getPhoneText(final int index) {
		WCharPointer text = core.getDbFinder().Poi_GetPhoneTextAt(index);
		return text.getString();
	}
}
