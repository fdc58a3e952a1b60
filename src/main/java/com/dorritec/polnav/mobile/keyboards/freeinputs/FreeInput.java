/*
 * Base for the free-text keyboards: the constructor takes the native application core from the
 * context, and subclasses implement key handling and candidate-token lookups against it, naming
 * themselves with the class-name constants below.
 */
package com.dorritec.polnav.mobile.keyboards.freeinputs;

import android.content.Context;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;

public abstract class FreeInput {
	
	public static final int MAX_LENGTH = 300;
	
	/**
	 * Static, so one native buffer is shared by every instance of every FreeInput subclass.
	 */
	protected static final IntPointer bufferPtr = new IntPointer();
	
	public static final String taiwanClassName = TaiwanInput.class.getName();
	public static final String chinaClassName = ChinaInput.class.getName();
	public static final String numberClassName = NumberInput.class.getName();
	
	protected PolnavAndroidApplication core = null;
	
	public FreeInput(Context context) {
		// The context must be a MobileApplication, or this cast throws ClassCastException.
		core = ((MobileApplication)context).getPolnavApplication();
	}
	
	public abstract String startInput();
	
	public boolean isSpellingMode() {
		return false;
	}
	
	/**
	 * 取得目前所有拼音列表的數量
	 */
	public abstract int getTokenCount();
	
	public abstract String handleKey(int key);

	public abstract String getClassName();
	/**
	 * 取得指定拼音清單元素
	 * @param index 位置
	 */
	public abstract String getTokenAt(int index);
	/**
	 * 取得所有拼音
	 */
	public abstract String[] getAllTokens();

}
