/*
 * City smart input on the native City_ functions: startInput and handleKey reset the shared buffer
 * and return the key string, getTokenCount and getWords list matching words, getObjectAt and
 * selectObject work on suggested objects, and getSuffix, getCenter and getResultCode read back
 * native state. debugKeys runs a whole key string in one native call and only logs what comes
 * back.
 */
package com.dorritec.polnav.mobile.keyboards.inputs;

import android.content.Context;
import android.graphics.Point;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.util.AppLogger;

public class PolnavSmartInputCity extends PolnavInput {

	public PolnavSmartInputCity(Context context) {
		super(context);
	}

	@Override
	public String getObjectAt(int index) {
		return core.getDbFinder().City_GetSmartInputObjAt(index).getString();
	}

	@Override
	public int getObjectCount() {
		return core.getDbFinder().City_GetSmartInputObjCount();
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
	public String getSubObjectAt(int index) {
		return core.getDbFinder().City_GetSmartInputSubObjAt(index).getString();
	}

	@Override
	public int getTokenCount(int index) {
		// The argument goes straight to the native count; getWords passes MAX_LENGTH.
		return core.getDbFinder().City_GetSmartInputTokenCount(index);
	}

	@Override
	public String handleKey(int key) {
		IntPointer buffer = bufferPtr;
		buffer.put(MAX_LENGTH);
		return core.getDbFinder().City_SmartInput(key, buffer).getString();
	}

	@Override
	public String startInput() {
		IntPointer buffer = bufferPtr;
		buffer.put(MAX_LENGTH);
		return core.getDbFinder().City_StartSmartInput(buffer).getString();
	}
	
	@Override
	public void debugKeys(String keys) {
    	// Uses its own pointers except the shared buffer, which it resets before restarting the
    	// search; number starts at MAX_LENGTH and word holds up to 128 wide characters.
    	IntPointer keysPtr = new IntPointer();
    	IntPointer number = new IntPointer();
    	WCharPointer word = new WCharPointer(128);
    	IntPointer matchWords = new IntPointer();
    	
    	word.putString(keys);
    	
    	IntPointer buffer = bufferPtr;
    	buffer.put(MAX_LENGTH);
    	number.put(MAX_LENGTH);
    	core.getDbFinder().City_StartSmartInput(buffer);
    	keysPtr = core.getDbFinder().City_SmartInput(word, number, matchWords);
    	
    	if (keysPtr != null) {
    		AppLogger.debug2("keyboard", "keys = " + keysPtr.getString());
    	}
    	else {
    		AppLogger.debug2("keyboard", "keys = null");
    	}
    	AppLogger.debug2("keyboard", "words = " + word.getString());
    	AppLogger.debug2("keyboard", "number = " + number.get());
    	AppLogger.debug2("keyboard", "matchWords = " + matchWords.get());
    	AppLogger.debug2("keyboard", "======================================================");
	}
	
	@Override
	public Point getCenter() {
		Polnav6.CDbFinder db = core.getDbFinder();
		IntPointer xPtr = centerXPtr;
		IntPointer yPtr = centerYPtr;
		// Fills the shared static centre pointers and Point, so the returned object is overwritten
		// by the next getCenter call of any input.
		db.GetCityCenter(xPtr, yPtr);
		Point point = centerPoint;
		point.set(xPtr.get(), yPtr.get());
		return point;
	}

	@Override
	public String getClassName() {
		return PolnavInput.cityClassName;
	}

	@Override
	public int getResultCode() {
		return bufferPtr.get();
	}

	@Override
	public String getSuffix() {
		return core.getDbFinder().City_GetSmartInputString().getString();
	}

	@Override
	public String getWordAt(int index) {
		// Words come from St_GetToken, indexed from 0 up to the count getTokenCount reports.
		return core.getDbFinder().St_GetToken(index).getString();
	}

	@Override
	public String[] getWords() {
		int count = getTokenCount(MAX_LENGTH);
		// No words gives null rather than an empty array; with a count of 2, slots 0 and 1 are
		// filled.
		String[] array = count > 0 ? new String[count] : null;
		for (int i = 0; i < count; i++) {
			array[i] = getWordAt(i);
		}
		return array;
	}

	@Override
	public void selectObject(int index) {
		core.getDbFinder().City_SelectSmartInputObjAt(index);
	}

	@Override
	public String selectToken(int index) {
		IntPointer buffer = bufferPtr;
		buffer.put(MAX_LENGTH);
		// Resets the shared buffer to MAX_LENGTH before selecting; getResultCode then reads
		// whatever value City_SelectToken leaves there.
		String result = core.getDbFinder().City_SelectToken(index, buffer).getString();
		return result;
	}
}
