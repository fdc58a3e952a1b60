/*
 * Short-spell street search on the native Poi_ and St_ calls: keys in the isBopomofoChar range
 * build up spelling and go to Poi_ShortSpell, any other key is kept as pendingText and restarts
 * the search, and match words are then read by index. Smart-input objects come from the St_
 * functions, selecting one records its name, and getCenter reads the street centre.
 */
package com.dorritec.polnav.mobile.keyboards.inputs;

import android.content.Context;
import android.graphics.Point;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.jni.Polnav6;

/**
 * 道路模糊查詢
 *
 */
public class PolnavShortSpellInput extends PolnavInput {
	
	private IntPointer resultPtr;
	private String spelling = "";
	private String pendingText = "";

	public PolnavShortSpellInput(Context context) {
		super(context);
	}

	public String getObjectAt(int index) {
		return core.getDbFinder().St_GetSmartInputObjAt(index).getString();
	}

	public int getObjectCount() {
		return core.getDbFinder().St_GetSmartInputObjCount();
	}

	public String getSelectedName() {
		WCharPointer namePtr = core.getDbFinder().GetAddressName(core.getDbFinder().GetSelectedAddress());
		// A null name pointer gives EMPTY instead of failing on getString.
		return namePtr != null ? namePtr.getString() : EMPTY;
	}

	public String getSelectedCity() {
		WCharPointer cityPtr = core.getDbFinder().GetAddressCity(core.getDbFinder().GetSelectedAddress());
		return cityPtr != null ? cityPtr.getString() : EMPTY;
	}

	public String getSubObjectAt(int index) {
		return core.getDbFinder().St_GetSmartInputSubObjAt(index).getString();
	}

	public int getTokenCount(int paramInt) {
		if (spelling.length() > 0) {
			return core.getDbFinder().Poi_GetShortSpellWordCount();
		}
		return 0;
	}

	public String handleKey(int key) {
		IntPointer buffer;
		char inputChar = (char) key;
		// Only the range isBopomofoChar checks counts as spelling, so tone marks and space are
		// committed as text here, unlike in the BPM input.
		boolean isBopomofo = isBopomofoChar(inputChar);
		
		if (key == 8) { // del
			if (spelling.length() > 0) {
				spelling = spelling.substring(0, spelling.length() - 1);
			}
			else {
				pendingText = EMPTY;
			}
		}
		else if (isBopomofo) { // spelling
			spelling += inputChar;
		}
		else { // commit
			pendingText = String.valueOf(inputChar);
		}
		
		buffer = bufferPtr;
		buffer.put(MAX_LENGTH);
		// Delete passes key 8 itself to Poi_ShortSpell even when the spelling was already empty;
		// every committed key restarts with Poi_StartShortSpell.
		if (isBopomofo || key == 8) {
			resultPtr = core.getDbFinder().Poi_ShortSpell(key, buffer);
		}
		else {
			resultPtr = core.getDbFinder().Poi_StartShortSpell(buffer);
		}
		return resultPtr.getString();
	}

	public String startWithText(WCharPointer text) {
		spelling = EMPTY;
		// The given text becomes pendingText, not spelling, so no match words are reported
		// afterwards; text must not be null.
		pendingText = text.getString();
		bufferPtr.put(MAX_LENGTH);
		resultPtr = core.getDbFinder().Poi_StartShortSpell(bufferPtr);
		return resultPtr.getString();
	}

	public String startInput() {
		spelling = EMPTY;
		pendingText = EMPTY;
		IntPointer buffer = bufferPtr;
		buffer.put(MAX_LENGTH);
		resultPtr = core.getDbFinder().Poi_StartShortSpell(buffer);
		return resultPtr.getString();
	}
	
	public void debugKeys(String keys) {
	}
	
	public Point getCenter() {
		Polnav6.CDbFinder db = core.getDbFinder();
		IntPointer xPtr = centerXPtr;
		IntPointer yPtr = centerYPtr;
		db.GetStreetCenter(xPtr, yPtr);
		Point point = centerPoint;
		// Writes into the shared static point, so the returned object changes on the next
		// getCenter call.
		point.set(xPtr.get(), yPtr.get());
		return point;
	}

	public String takePendingText() {
		String text = pendingText;
		pendingText = null;
		return text;
	}

	public String getClassName() {
		return PolnavInput.shortSpellClassName;
	}

	public int getResultCode() {
		return bufferPtr.get();
	}

	public String getSuffix() {
		return EMPTY;
	}
	
	public String getSpelling() {
		return spelling;
	}

	public String getWordAt(int index) {
		return core.getDbFinder().Poi_GetShortSpellWordAt(index).getString();
	}

	public String[] getWords() {
		int count = getTokenCount(MAX_LENGTH);
		String[] array = count > 0 ? new String[count] : null;
		for (int i = 0; i < count; i++) {
			array[i] = getWordAt(i);
		}
		return array;
	}

	public void selectObject(int index) {
		core.getDbFinder().St_SelectSmartInputObjAt(index);
		// selectedName is static, so the last selection is visible to every PolnavInput instance.
		selectedName = getObjectAt(index);
	}

	public String selectToken(int index) {
		pendingText = getWordAt(index);
		// Clearing spelling makes getTokenCount return 0 until new letters arrive.
		spelling = EMPTY;
		IntPointer buffer = bufferPtr;
		buffer.put(MAX_LENGTH);
		resultPtr = core.getDbFinder().Poi_StartShortSpell(buffer);
		return resultPtr.getString();
	}
}
