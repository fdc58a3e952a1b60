/*
 * Abstract base of the keyboard inputs that drive the native address finder: the constructor
 * fetches the application core, subclasses wrap one family of DbFinder calls, and they share the
 * static native pointers and result Point declared here. It also sorts key codes into composable
 * and delimiter keys for the phonetic inputs and gives defaults for optional methods.
 */
package com.dorritec.polnav.mobile.keyboards.inputs;

import android.content.Context;
import android.graphics.Point;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;

public abstract class PolnavInput {
	
	public static final int MAX_LENGTH = 300;
	public static final String EMPTY = "";
	
	/**
	 * Shared by every instance of every subclass; subclasses store MAX_LENGTH in it before each
	 * native call and getResultCode reads its first value afterwards, so the code reflects the
	 * latest call from any input.
	 */
	protected static final IntPointer bufferPtr;
	protected static IntPointer tempPtr = new IntPointer();
	/**
	 * getCenter implementations fill these and return centerPoint itself, so the same Point object
	 * comes back each time and the next getCenter on any input overwrites it; copy it to keep a
	 * value.
	 */
	protected static final IntPointer centerXPtr;
	protected static final IntPointer centerYPtr;
	protected static final Point centerPoint;
	protected static String selectedName;
	
	static {
		bufferPtr = new IntPointer();
	    centerXPtr = new IntPointer();
	    centerYPtr = new IntPointer();
	    centerPoint = new Point();
	    selectedName = EMPTY;
	}
	
	public static final String bpmClassName = PolnavBPMInput.class.getName();
	public static final String shortSpellClassName = PolnavShortSpellInput.class.getName();
	public static final String cityClassName = PolnavSmartInputCity.class.getName();
	public static final String streetClassName = PolnavSmartInputStreet.class.getName();
	public static final String intersectionClassName = PolnavSmartInputIntersectionStreet.class.getName();
	public static final String houseAddressClassName = PolnavSmartInputHouseAddress.class.getName();
	public static final String houseNumberClassName = PolnavSmartInputHouseNumber.class.getName();
	public static final String postcodeClassName = PolnavSmartInputPostcode.class.getName();
	public static final String phoneClassName = PolnavSmartInputPhoneNumber.class.getName();
	
	protected PolnavAndroidApplication core = null;
	
	public PolnavInput(Context context) {
		// The context must be a MobileApplication, otherwise this cast throws ClassCastException.
		core = ((MobileApplication)context).getPolnavApplication();
	}
	
	public abstract String startInput();
	public String startWithText(WCharPointer text) {
		return EMPTY;
	}
	
	public void debugKeys(String keys) { }
	
	public abstract String handleKey(int key);
	public abstract Point getCenter();
	public abstract String getClassName();
	/**
	 * 取得最後一次回傳的結果狀態
	 */
	public abstract int getResultCode();
	/**
	 * 取得目前搜尋關鍵字之後的比對後綴字串
	 */
	public abstract String getSuffix();
	public String getSpelling() {
		return "";
	}
	/**
	 * 取得指定地址名稱元素
	 * @param index 位置
	 */
	public abstract String getWordAt(int index);
	/**
	 * 取得所有地址名稱
	 */
	public abstract String[] getWords();
	/**
	 * 取得目前地址名稱元素數量
	 */
	public abstract int getTokenCount(int maxResultCount);
	/**
	 * 取得目前地址元素 (透過提示)
	 * @param index 位置
	 */
	public abstract String getObjectAt(int index);
	/**
	 * 取得可選地址元素數量 (透過提示)
	 */
	public abstract int getObjectCount();
	/**
	 * 選取指定地址元素
	 * @param index 位置
	 */
	public abstract void selectObject(int index);
	public abstract String getSubObjectAt(int index);
	
	protected boolean isBopomofoChar(char input) {
		return input >= 12549 && input <= 12585;
	}
	
	// compose characters
	protected boolean isComposableKey(int key) {
		// Both ranges are inclusive; the second covers all four tone marks listed in
		// isDelimiterKey, so each of them is also composable, while space is not.
		return key >= 12549 && key <= 12585 || key >= 711 && key <= 729;
	}
	
	// 以下按鍵代表為斷詞
	protected boolean isDelimiterKey(int inputKey) {
		boolean match_key = (inputKey == 711)	// ˇ
			|| (inputKey == 714)				// ˊ
			|| (inputKey == 715)				// ˋ
			|| (inputKey == 729)				// ˙
			|| inputKey == 32;					// SPACE
		return match_key;
	}
	
	public abstract String getSelectedName();

	public abstract String getSelectedCity();
	
	/**
	 * 選取指定符號
	 * @param index 位置
	 * @return 回傳鍵盤Key字串
	 */
	public abstract String selectToken(int index);
	
	/** Whether the input takes keys; an input that shows no editor is never active. */
	public boolean isActive() {
		return false;
	}

	/** Where an input that shows an editor has it on screen; null when it shows none. */
	public Point getOnScreenPosition() {
		return null;
	}

	/** The cursor stands after the spelling typed so far. */
	public int getCursorPosition() {
		// With the default getSpelling this is always 0; a subclass spelling of three characters
		// puts the cursor at 3.
		return getSpelling().length();
	}

	public boolean supportsCompletion() {
		return false;
	}
	
	public String takePendingText() {
		return EMPTY;
	}

}
