/*
 * Builds a house number digit by digit in houseNumberText, in Java, and after each key returns the
 * digits that may still follow. startInput must run first, because it loads the allowed range into
 * the static houseNoMin and houseNoMax pointers that handleKey reads, and it clears the text. The
 * object and token lists are always empty here, and getCenter asks the finder for the typed
 * number's point.
 */
package com.dorritec.polnav.mobile.keyboards.inputs;

import android.content.Context;
import android.graphics.Point;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.jni.Polnav6;

public class PolnavSmartInputHouseNumber extends PolnavSmartInputStreet {
	boolean rangeEnabled = false;
	protected static final IntPointer houseNoMin = new IntPointer();
	protected static final IntPointer houseNoMax = new IntPointer();
	String houseNumberText = "";
	
	public PolnavSmartInputHouseNumber(Context context) {
		super(context);
	}
	
	// True if the number, or any number made by appending digits to it, lies within [min, max]
	private boolean isInRange (String numberString, int min, int max) {
		// Trace for range 12..150: "1" is below 12, so digits are appended, and "100" fits, so "1"
		// is accepted. "151" exceeds max and is rejected at once, because appending digits only
		// makes it larger. An out-of-range 0 is rejected, so leading zeros never qualify.
		if (min > Integer.valueOf(numberString) || max < Integer.valueOf(numberString)) {
			if (max < Integer.valueOf(numberString) || Integer.valueOf(numberString) == 0)
				return false;
			for (int i = 0; i <=9;i++) {
				if (Integer.valueOf(numberString) == 0 && i == 0)
					continue;
				else if (isInRange (numberString+i, min, max))
					return true;
			}
			return false;
		}
		else
			return true;
	}
	
	// Digits that may follow the current text; '\u0125' when there are none
	private String buildValidDigits(final int min,final int max) {
		// With range 1..25, empty text gives "123456789", then "2" gives "012345", and "25" admits
		// no digit, so only the marker character is returned.
		StringBuilder digits = new StringBuilder();
		for (int i=0;i<=9;i++) {
			if (isInRange(houseNumberText + i, min, max)) {
				digits.append(i);
			}
		}
		if (digits.toString().contentEquals("")) {
			digits.append('\u0125');
		}
		return digits.toString();
	}
	
	public int getHouseNumber() {
		// Integer.valueOf throws NumberFormatException on the empty text, so call this only after
		// a digit has been typed.
		return Integer.valueOf(houseNumberText);
	}
	

	@Override
	public boolean supportsCompletion() {
		return true;
	}
	
	@Override
	public int getObjectCount() {
		return 0;
	}

	@Override
	public int getTokenCount(final int state) {
		return 0;
	}

	@Override
	public String handleKey(final int key) {
		// Backspace on empty text does nothing, and keys outside 8 and 48 to 57 leave the text
		// unchanged, yet the digit set is still rebuilt and returned.
		final int BACKSPACE = 8;
		//remove last digit from houseNumberText if Backspace is pressed
		if (key == BACKSPACE && houseNumberText.length() > 0) {
			houseNumberText = houseNumberText.substring(0, houseNumberText.length()-1);
		}
		else
		//Add digit '0'..'9' to houseNumberText
			if (48 <= key && 58 > key ) {
				houseNumberText += (char)key;
			}
		return buildValidDigits(houseNoMin.get(), houseNoMax.get());
	}
	
	@Override
	public String startWithText(WCharPointer smartText) {
		return null;
	}
	
	@Override
	public String startInput() {
		Polnav6.CDbFinder dbFinder = core.getDbFinder();
		dbFinder.GetHouseNoRange(houseNoMin, houseNoMax);
		
		houseNumberText = "";
		
		return buildValidDigits(houseNoMin.get(), houseNoMax.get());
	}

	@Override
	public Point getCenter() {
		// The empty check also keeps Integer.valueOf away from an empty string.
		if (houseNumberText.isEmpty())
			return null;
		Polnav6.CDbFinder dbFinder = core.getDbFinder();
		final int houseNumber = Integer.valueOf(houseNumberText);
		dbFinder.GetHouseNoPt(houseNumber, centerXPtr, centerYPtr);
		centerPoint.set(centerXPtr.get(), centerYPtr.get());
		return centerPoint;
	}

	@Override
	public String getClassName() {
		return houseNumberClassName;
	}

	
	@Override
	public int getResultCode() {
		return 0;
	}


	@Override
	public String getSuffix() {
		return houseNumberText;
	}


	@Override
	public String getWordAt(int position) {
		return houseNumberText;
	}


	@Override
	public String[] getWords() {
		final int state = 300;
		final int wordCount = getTokenCount(state);
		// getTokenCount here is 0, so this returns null.
		String[] completions = wordCount > 0 ? new String [wordCount] : null;
		for (int i=0;i<wordCount;i++)
			completions[i] = getWordAt(i);
		return completions;
	}


	@Override
	public void selectObject(int objectIndex) {
		return;
	}


	@Override
	public String selectToken(int index) {
		return "";
	}
}
