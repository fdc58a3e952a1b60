/*
 * Connects the keyboard to the finder's street smart input. startInput and handleKey send keys
 * through the St_ calls with the inherited bufferPtr preset to 300 and return the finder's key
 * string. The object, sub-object and token getters read the finder's current match lists, and
 * getResultCode reads bufferPtr after those calls. selectObject selects in the finder and caches
 * the chosen text in selectedName for getSelectedStreetName. The house address, house number and
 * intersection inputs extend this class.
 */
package com.dorritec.polnav.mobile.keyboards.inputs;

import android.content.Context;
import android.graphics.Point;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.util.AppLogger;

public class PolnavSmartInputStreet extends PolnavInput {
	public PolnavSmartInputStreet(Context context) {
		super(context);
	}

	@Override
	public String getObjectAt(final int objIndex) {
		WCharPointer addrObj = core.getDbFinder().St_GetSmartInputObjAt(objIndex);
		return addrObj.getString();
	}

	@Override
	public int getObjectCount() {
		return core.getDbFinder().St_GetSmartInputObjCount();
	}

	@Override
	public String getSelectedName() {
		// Name and city both come from the finder's selected address and fall back to an empty
		// string on null.
		WCharPointer addrName = core.getDbFinder().GetAddressName(core.getDbFinder().GetSelectedAddress());
		return addrName != null ? addrName.getString() : "";
	}

	@Override
	public String getSelectedCity() {
		WCharPointer addrCityName = core.getDbFinder().GetAddressCity(core.getDbFinder().GetSelectedAddress());
		return addrCityName != null ? addrCityName.getString() : "";
	}

	@Override
	public String getSubObjectAt(final int subObjIndex) {
		WCharPointer addrObj = core.getDbFinder().St_GetSmartInputSubObjAt(subObjIndex);
		return addrObj.getString();
	}

	@Override
	public int getTokenCount(final int state) {
		return core.getDbFinder().St_GetSmartInputTokenCount(state);
	}

	@Override
	public String handleKey(final int key) {
		Polnav6.CDbFinder dbFinder = core.getDbFinder();
		IntPointer resultMode = bufferPtr;
		// Resetting bufferPtr before each key means getResultCode shows only the value left after
		// this key.
		resultMode.put(300);
		final IntPointer resultKey = dbFinder.St_SmartInput(key, resultMode);
		return resultKey.getString();
	}
	@Override
	public String startWithText(WCharPointer smartText) {
		Polnav6.CDbFinder finder = core.getDbFinder();
		// A null word match falls back to handleKey(0), which is dynamically dispatched, so a
		// subclass's handleKey and its bufferPtr reset apply to that call.
		IntPointer returnKey = finder.St_SmartInputWords(smartText);
		if (returnKey == null)
			return handleKey(0);
		else
		return returnKey.getString();
	}
	

	@Override
	public String startInput() {
		Polnav6.CDbFinder dbFinder = core.getDbFinder();
		IntPointer resultMode = bufferPtr;
		resultMode.put(300);
		final IntPointer resultKey = dbFinder.St_StartSmartInput(resultMode);
		
		return resultKey.getString();
	}

	@Override
	public void debugKeys(String text) {
		// Copies text into a 128-wide-character buffer, calls St_StartSmartInput with bufferPtr,
		// matches the whole text with separate pointers and logs keys, words, returnMode and
		// matchedWords.
		IntPointer returnKey = new IntPointer();
		IntPointer resultMode = bufferPtr;		
		resultMode.put(300);
		IntPointer returnMode = new IntPointer();
		returnMode.put(300);
		IntPointer matchedWords = new IntPointer();

		WCharPointer smartText = new WCharPointer(128);
		smartText.putString(text);
		core.getDbFinder().St_StartSmartInput(resultMode);
		returnKey = core.getDbFinder().St_SmartInput(smartText, returnMode, matchedWords);
		if (returnKey != null) {
			AppLogger.debug2("keyboard","keys = " + returnKey.getString());
		} else {
			AppLogger.debug2("keyboard","keys = null");
		}
		AppLogger.debug2("keyboard","words = " + smartText.getString());
		AppLogger.debug2("keyboard","number = " + returnMode.get());
		AppLogger.debug2("keyboard","matchWords = " + matchedWords.get());
		AppLogger.debug2("keyboard","======================================================");
	}

	@Override
	public Point getCenter() {
		// centerPoint is reused, so a caller keeping an earlier result sees it change on the next
		// call.
		core.getDbFinder().GetStreetCenter(centerXPtr, centerYPtr);
		centerPoint.set(centerXPtr.get(), centerYPtr.get());
		return centerPoint;
	}

	@Override
	public String getClassName() {
		return streetClassName;
	}

	
	@Override
	public int getResultCode() {
		return bufferPtr.get();
	}


	@Override
	public String getSuffix() {
		WCharPointer st = core.getDbFinder().St_GetSmartInputString();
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
		// Returns null, not an empty array, when no tokens exist for state 300; otherwise
		// getWordAt fills each slot in order.
		String[] completions = wordCount > 0 ? new String [wordCount] : null;
		for (int i=0;i<wordCount;i++)
			completions[i] = getWordAt(i);
		return completions;
	}


	@Override
	public void selectObject(int objectIndex) {
		// The finder selection happens first; then the display text at the same index is cached
		// for getSelectedStreetName.
		core.getDbFinder().St_SelectSmartInputObjAt(objectIndex);
		selectedName = getObjectAt(objectIndex);
	}


	@Override
	public String selectToken(int index) {
		IntPointer returnMode = bufferPtr;		
		returnMode.put(300);
		IntPointer returnKey = core.getDbFinder().St_SelectToken(index, returnMode);
		return returnKey.getString();
	}
	
	
	public int getSelectedStreetIndex() {
		return core.getDbFinder().St_GetSelectedStreetIndex();
	}

	public String getSelectedStreetName() {
		return selectedName;
	}
}
