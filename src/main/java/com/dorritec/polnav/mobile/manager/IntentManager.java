/*
 * Forwards integer ids to a single registered Handler as Messages with what 2 and the id in arg1.
 */
package com.dorritec.polnav.mobile.manager;

import android.os.Handler;
import android.os.Message;

import com.dorritec.polnav.mobile.util.AppLogger;

public class IntentManager {

	private static IntentManager uniqueInstance = null;
	private final String TAG = IntentManager.class.getSimpleName();
	private Handler handlerRef = null;

	private IntentManager() {
		super();
	}

	public static IntentManager getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new IntentManager();
		}
		return uniqueInstance;
	}

	/**
	 * Needs setHanlder to have been called; without a handler the id is logged and dropped.
	 */
	public void sendMassage(int sendID) {
		AppLogger.debug2(TAG, "sendMassage id = " + sendID);

		if (handlerRef != null) {
			Message msg = handlerRef.obtainMessage(2, sendID, 0);
			handlerRef.sendMessage(msg);
		} else {
			AppLogger.debug2(TAG, "send message fail! you need to set Hanlder first!");
		}
	}

	/**
	 * Replaces any previous handler, so later messages go only to the new one.
	 */
	public void setHanlder(Handler handlerRef) {
		this.handlerRef = handlerRef;
	}

}
