/*
 * Digit keyboard with no native lookup: startInput and handleKey ignore their input and always
 * return the ten-digit key string, and it reports no tokens, returning 0 or null.
 */
package com.dorritec.polnav.mobile.keyboards.freeinputs;

import android.content.Context;

public class NumberInput extends FreeInput {
	
	// 數字 0-9
	private final String digits = "0123456789";

	public NumberInput(Context context) {
		super(context);
	}

	@Override
	public int getTokenCount() {
		return 0;
	}

	@Override
	public String handleKey(int key) {
		return digits;
	}

	@Override
	public String startInput() {
		return digits;
	}

	@Override
	public String getClassName() {
		return numberClassName;
	}

	@Override
	public String getTokenAt(int index) {
		return null;
	}

	@Override
	public String[] getAllTokens() {
		return null;
	}

}
