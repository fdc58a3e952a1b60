/*
 * Phonetic address input on the native Bpm_ engine that also keeps its own state: spelling holds
 * the composable keys typed so far and pendingText the text to commit. handleKey updates that
 * state and then picks the native call, getTokenCount and getWords read the candidates, and
 * selectToken or takePendingText hand chosen text to the caller.
 */
package com.dorritec.polnav.mobile.keyboards.inputs;

import android.content.Context;
import android.graphics.Point;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.keyboards.freeinputs.FreeInput;

public class PolnavBPMInput extends PolnavInput {
	
	private IntPointer resultPtr;
	/**
	 * Set by each handleKey to whether that key was a delimiter; while false, getTokenCount
	 * reports one word for a non-empty spelling instead of asking the engine.
	 */
	private boolean composing = false;
	
	private String spelling = "";
	private String pendingText = "";

	public PolnavBPMInput(Context context) {
		super(context);
	}

	public String getObjectAt(int paramInt) {
		return null;
	}

	public int getObjectCount() {
		return 0;
	}

	public String getSelectedName() {
		return null;
	}

	public String getSelectedCity() {
		return null;
	}

	public String getSubObjectAt(int paramInt) {
		return null;
	}

	public int getTokenCount(int paramInt) {
		if (spelling.length() > 0) {
			return (!composing) ? 1 : core.getDbFinder().Bpm_GetTokenCount();
		}
		return 0;
	}
	
	@Override
	protected boolean isComposableKey(int keyCode) {
		boolean value = super.isComposableKey(keyCode);
		// Space is composable only once a spelling exists, so a leading space is committed as
		// text, while a later one extends the spelling and, as a delimiter, sets composing.
		if (!value && keyCode == 32 && spelling.length() > 0) {
			return true;
		}
		return value;
	}

	public String handleKey(int key) {
		IntPointer buffer;
		
		char inputChar = (char) key;
		boolean isCompose = isComposableKey(key);
		boolean isDel = false;
		if (key == 8) { // del
			if (spelling.length() > 0) {
				spelling = spelling.substring(0, spelling.length() - 1);
			}
			else {
				pendingText = "";
				isDel = true;
			}
		}
		else if (isCompose) { // compose
			spelling += inputChar;
		}
		else { // commit
			pendingText = String.valueOf(inputChar);
		}
		
		// I.
		buffer = bufferPtr;
		buffer.put(MAX_LENGTH);
		
		// II.
		if (isDel) {
			resultPtr = core.getDbFinder().Bpm_Start(buffer);
		}
		else if (!isCompose && key != 8) {
			resultPtr = core.getDbFinder().Bpm_Start(buffer);
		}
		else if (key == 8) {
			resultPtr = core.getDbFinder().Bpm_InputDel(buffer);
		}
		else {
			resultPtr = core.getDbFinder().Bpm_Input(key, buffer);
		}
		
		// III.
		composing = isDelimiterKey(key);
		return resultPtr.getString();
	}

	public String startWithText(WCharPointer paramWCharPointer) {
		spelling = "";
		pendingText = paramWCharPointer.getString();
		bufferPtr.put(MAX_LENGTH);
		resultPtr = core.getDbFinder().Bpm_Start(bufferPtr);
		return resultPtr.getString();
	}

	public String startInput() {
		spelling = "";
		pendingText = "";
		IntPointer buffer = bufferPtr;
		buffer.put(MAX_LENGTH);
		resultPtr = core.getDbFinder().Bpm_Start(buffer);
		return resultPtr.getString();
	}
	
	public void debugKeys(String keys) {
	}
	
	public Point getCenter() {
		return null;
	}

	public String takePendingText() {
		String text = pendingText;
		// A second call returns null until another call in this class sets the text again.
		pendingText = null;
		return text;
	}

	public String getClassName() {
		return FreeInput.taiwanClassName;
	}

	public int getResultCode() {
		return bufferPtr.get();
	}

	public String getSuffix() {
		return "";
	}
	
	public String getSpelling() {
		return spelling;
	}

	public String getWordAt(int index) {
		return core.getDbFinder().Bpm_GetTokenAt(index).getString();
	}

	public String[] getWords() {
		int count = getTokenCount(MAX_LENGTH);
		String[] array = count > 0 ? new String[count] : null;
		for (int i = 0; i < count; i++) {
			array[i] = getWordAt(i);
		}
		return array;
	}

	public void selectObject(int paramInt) {
		
	}

	public String selectToken(int index) {
		pendingText = getWordAt(index);
		spelling = "";
		IntPointer buffer = bufferPtr;
		buffer.put(MAX_LENGTH);
		resultPtr = core.getDbFinder().Bpm_Start(buffer);
		return resultPtr.getString();
	}
}
