/*
 * Runs house address entry against the native finder, using one of two finder call families per
 * instance. The Addr_ address-search calls are used when updateAddressMode finds the current
 * country name equal to "taiwan" and the selected city is not a postcode. Otherwise the street
 * smart-input St_ calls are used. The constructor computes the mode once and caches it in
 * useAddressSearch, and every override branches on that flag, so updateAddressMode must be called
 * again after the country or city selection changes. The key, start and token-select calls write
 * through the inherited bufferPtr, which getResultCode then reads.
 */
package com.dorritec.polnav.mobile.keyboards.inputs;

import android.content.Context;
import android.graphics.Point;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.util.AppLogger;

public class PolnavSmartInputHouseAddress extends PolnavSmartInputStreet {
	/**
	 * Static, so every instance of this class shares one pair, and it is filled by
	 * hasHouseNoRange; it is a separate pair from the same-named statics in
	 * PolnavSmartInputHouseNumber, since each class declares its own.
	 */
	protected static final IntPointer houseNoMin = new IntPointer();
	protected static final IntPointer houseNoMax = new IntPointer();

	boolean useAddressSearch = false;
	
	public PolnavSmartInputHouseAddress(Context context) {
		super(context);
		updateAddressMode();
	}
	
	public boolean updateAddressMode () {
		// The string comparison is case-sensitive, and both conditions must hold, so a postcode
		// city in that country still gets street input.
		useAddressSearch = core.getCurrentCountryName().equals("taiwan") && !core.getDbFinder().City_SelectedCityIsPostcode();
		return useAddressSearch;
	}
	
	public boolean hasHouseNoRange() {
		// Returns the finder's boolean and leaves the bounds in the shared static houseNoMin and
		// houseNoMax pointers.
		return core.getDbFinder().GetHouseNoRange(houseNoMin, houseNoMax);
	}
	
	@Override
	public String getObjectAt(final int objIndex) {
		WCharPointer addrObj = useAddressSearch ? core.getDbFinder().Addr_GetAddressAt(objIndex) : core.getDbFinder().St_GetSmartInputObjAt(objIndex);
		// A null from the finder becomes an empty string here, and the same holds in
		// getSelectedName, getSelectedCity and getSubObjectAt.
		return addrObj != null ? addrObj.getString() : "";
	}

	@Override
	public int getObjectCount() {
		return useAddressSearch ? core.getDbFinder().Addr_GetAddressCount() : core.getDbFinder().St_GetSmartInputObjCount();
	}

	@Override
	public String getSelectedName() {
		// In street mode the name comes from the finder's currently selected address, not from an
		// index.
		WCharPointer addrName = useAddressSearch ? core.getDbFinder().Addr_GetSelectAddressName() : core.getDbFinder().GetAddressName(core.getDbFinder().GetSelectedAddress());
		return addrName != null ? addrName.getString() : "";
	}

	@Override
	public String getSelectedCity() {
		WCharPointer addrCityName = useAddressSearch ? core.getDbFinder().Addr_GetSelectAddressCityName() : core.getDbFinder().GetAddressCity(core.getDbFinder().GetSelectedAddress());
		return addrCityName != null ? addrCityName.getString() : "";
	}

	@Override
	public String getSubObjectAt(final int subObjIndex) {
		if (useAddressSearch) {
			WCharPointer addrObj = core.getDbFinder().Addr_GetSubAddressAt(subObjIndex);
			return addrObj != null ? addrObj.getString() : "";
		}
		else {
			WCharPointer addrObj = core.getDbFinder().St_GetSmartInputSubObjAt(subObjIndex);
			return addrObj != null ? addrObj.getString() : "";
		}
	}

	@Override
	public int getTokenCount(final int state) {
		return useAddressSearch ? core.getDbFinder().Addr_GetTokenCount(state) : core.getDbFinder().St_GetSmartInputTokenCount(state);
	}

	@Override
	public String handleKey(int key) {
		// bufferPtr is overwritten with 300 before each finder call and passed as the mode
		// pointer, so getResultCode reports whatever it holds once the call returns.
		IntPointer returnMode = bufferPtr;		
		returnMode.put(300);
		IntPointer addrKey = useAddressSearch ? core.getDbFinder().Addr_InputKey(key, returnMode) : core.getDbFinder().St_SmartInput(key, returnMode);
		return addrKey.getString();
	}
	
	@Override
	public String startWithText(WCharPointer smartText) {
		// These fresh pointers are used instead of bufferPtr, so this path leaves getResultCode
		// untouched; the initial returnKey object is simply replaced by the finder's result.
		IntPointer returnKey = new IntPointer();
		IntPointer returnMode = new IntPointer();
		returnMode.put(300);
		IntPointer matchedWords = new IntPointer();
		
		if (useAddressSearch) {
			returnKey = core.getDbFinder().Addr_SmartInput(smartText, returnMode, matchedWords);
			if (returnKey == null) {
				return "";
			} else {
				return returnKey.getString();
			}
		}
		// Street mode defers to PolnavSmartInputStreet, whose null fallback calls handleKey(0),
		// which dispatches back to this class and branches on the same flag.
		return super.startWithText(smartText);
	}	
	@Override
	public String startInput() {
		IntPointer returnMode = bufferPtr;		
		returnMode.put(300);
		IntPointer addrKey = useAddressSearch ? core.getDbFinder().Addr_Start(returnMode) : core.getDbFinder().St_StartSmartInput(returnMode);
		return addrKey.getString();
	}	

	@Override
	public void debugKeys(String text) {
		// Copies text into a 128-wide-character buffer, calls the matching start function with
		// bufferPtr, feeds the whole text with separate pointers, and logs keys, buffer text,
		// returnMode and matchedWords under the "keyboard" tag.
		IntPointer returnKey = new IntPointer();
		IntPointer resultMode = bufferPtr;		
		resultMode.put(300);
		IntPointer returnMode = new IntPointer();
		returnMode.put(300);
		IntPointer matchedWords = new IntPointer();
		WCharPointer smartText = new WCharPointer(128);
		smartText.putString(text);
		if (useAddressSearch) {
			core.getDbFinder().Addr_Start(resultMode);
			returnKey = core.getDbFinder().Addr_SmartInput(smartText, returnMode, matchedWords);
		} else {
			core.getDbFinder().St_StartSmartInput(resultMode);
			returnKey = core.getDbFinder().St_SmartInput(smartText, returnMode, matchedWords);
		}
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
		// The inherited centerPoint object is reused, so each call overwrites the point a previous
		// caller received.
		if (useAddressSearch)
			core.getDbFinder().Addr_GetAddressPt(centerXPtr, centerYPtr);
		else
			core.getDbFinder().GetStreetCenter(centerXPtr, centerYPtr);
		centerPoint.set(centerXPtr.get(), centerYPtr.get());
		return centerPoint;
	}

	@Override
	public String getClassName() {
		return houseAddressClassName;
	}

	@Override
	public int getResultCode() {
		return bufferPtr.get();
	}

	@Override
	public String getSuffix() {
		WCharPointer st = useAddressSearch ? core.getDbFinder().Addr_GetSmartInputString() : core.getDbFinder().St_GetSmartInputString();
		return st.getString();
	}

	@Override
	public String getWordAt(int position) {
		WCharPointer token = useAddressSearch ? core.getDbFinder().Addr_GetTokenAt(position) : core.getDbFinder().St_GetToken(position);
		return token.getString();
	}

	@Override
	public String[] getWords() {
		final int state = 300;
		final int wordCount = getTokenCount(state);
		// Yields null, not an empty array, when the finder reports no tokens for state 300;
		// otherwise getWordAt fills each slot in order.
		String[] completions = wordCount > 0 ? new String [wordCount] : null;
		for (int i=0;i<wordCount;i++)
			completions[i] = getWordAt(i);
		return completions;
	}

	@Override
	public void selectObject(int objectIndex) {
		if (useAddressSearch)
			core.getDbFinder().Addr_SelectAddress(objectIndex);
		else
			core.getDbFinder().St_SelectSmartInputObjAt(objectIndex);
	}

	@Override
	public String selectToken(int index) {
		IntPointer returnMode = bufferPtr;		
		returnMode.put(300);
		IntPointer key = useAddressSearch ?core.getDbFinder().Addr_SelectToken(index, returnMode) : core.getDbFinder().St_SelectToken(index, returnMode);
		return key.getString();
	}
}
