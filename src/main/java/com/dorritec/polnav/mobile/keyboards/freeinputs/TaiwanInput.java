/*
 * Counterpart of ChinaInput that makes the same calls on the native Bpm_ functions instead of the
 * Pinyin_ ones, with key 8 again routed to the delete call and the static FreeInput buffer passed
 * along.
 */
package com.dorritec.polnav.mobile.keyboards.freeinputs;

import android.content.Context;

public class TaiwanInput extends FreeInput {

	public TaiwanInput(Context context) {
		super(context);
	}

	@Override
	public int getTokenCount() {
		return core.getDbFinder().Bpm_GetTokenCount();
	}

	@Override
	public String handleKey(int key) {
		if (key == 8) {
			return core.getDbFinder().Bpm_InputDel(bufferPtr).getString();
		}
		return core.getDbFinder().Bpm_Input(key, bufferPtr).getString();
	}

	@Override
	public String startInput() {
		return core.getDbFinder().Bpm_Start(bufferPtr).getString();
	}

	@Override
	public String getClassName() {
		return taiwanClassName;
	}

	@Override
	public String getTokenAt(int index) {
		return core.getDbFinder().Bpm_GetTokenAt(index).getString();
	}

	@Override
	public String[] getAllTokens() {
		int count = getTokenCount();
		// As in ChinaInput, no tokens gives null instead of an empty array; a count of 3 fills
		// slots 0 to 2 from getTokenAt.
		String[] array = count > 0 ? new String[count] : null;
		for (int i = 0; i < count; i++) {
			array[i] = getTokenAt(i);
		}
		return array;
	}

}
