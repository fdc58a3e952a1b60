/*
 * Pinyin free input: each call forwards to the native Pinyin_ functions of the shared DbFinder,
 * handing them the static buffer from FreeInput, and the token methods read the candidates left by
 * the last key.
 */
package com.dorritec.polnav.mobile.keyboards.freeinputs;

import android.content.Context;

public class ChinaInput extends FreeInput {
	
	public ChinaInput(Context context) {
		super(context);
	}

	@Override
	public int getTokenCount() {
		return core.getDbFinder().Pinyin_GetTokenCount();
	}

	@Override
	public String handleKey(int key) {
		// Key 8 is the delete key here; it goes to Pinyin_InputDel, and the key value itself is
		// not passed on.
		if (key == 8) {
			return core.getDbFinder().Pinyin_InputDel(bufferPtr).getString();
		}
		return core.getDbFinder().Pinyin_Input(key, bufferPtr).getString();
	}

	@Override
	public String startInput() {
		return core.getDbFinder().Pinyin_Start(bufferPtr).getString();
	}

	@Override
	public String getClassName() {
		return chinaClassName;
	}

	@Override
	public String getTokenAt(int index) {
		return core.getDbFinder().Pinyin_GetTokenAt(index).getString();
	}

	@Override
	public String[] getAllTokens() {
		int count = getTokenCount();
		String[] array = count > 0 ? new String[count] : null;
		for (int i = 0; i < count; i++) {
			array[i] = getTokenAt(i);
		}
		return array;
	}

}
