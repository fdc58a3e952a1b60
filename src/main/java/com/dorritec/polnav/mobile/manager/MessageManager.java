/*
 * Sends Messages to a single registered Handler through overloads that fill what, arg1, arg2 and
 * obj; any part an overload leaves out stays 0 or null, as Android's obtainMessage variants set
 * it.
 */
package com.dorritec.polnav.mobile.manager;

import android.os.Handler;
import android.os.Message;

import com.dorritec.polnav.mobile.util.AppLogger;

public class MessageManager {

	private static MessageManager uniqueInstance = null;
	private final static String TAG = MessageManager.class.getSimpleName();
	private Handler handlerRef = null;

	private MessageManager() {
		super();
	}

	public static MessageManager getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new MessageManager();
		}
		return uniqueInstance;
	}

	/**
	 * Every overload needs setHanlder to have been called; without a handler the message is logged
	 * and dropped.
	 */
	public void sendMassage(int sendID) {

		if (handlerRef != null) {
			Message msg = handlerRef.obtainMessage(sendID);
			handlerRef.sendMessage(msg);
		} else {
			AppLogger.debug2(TAG, "send message fail! you need to set Hanlder first!");
		}
	}

	/**
	 * Example: sendMassage(5, 7) sends what 5, arg1 7 and arg2 0.
	 */
	public void sendMassage(int sendID, int data1) {

		if (handlerRef != null) {
			Message msg = handlerRef.obtainMessage(sendID, data1, 0);
			handlerRef.sendMessage(msg);
		} else {
			AppLogger.debug2(TAG, "send message fail! you need to set Hanlder first!");
		}
	}

	public void sendMassage(int sendID, int data1, int data2) {

		if (handlerRef != null) {
			Message msg = handlerRef.obtainMessage(sendID, data1, data2);
			handlerRef.sendMessage(msg);
		} else {
			AppLogger.debug2(TAG, "send message fail! you need to set Hanlder first!");
		}
	}

	/**
	 * The full form: what, both int arguments and the object all come from the caller.
	 */
	public void sendMassage(int sendID, int data1, int data2, Object obj) {

		if (handlerRef != null) {
			Message msg = handlerRef.obtainMessage(sendID, data1, data2, obj);
			handlerRef.sendMessage(msg);
		} else {
			AppLogger.debug2(TAG, "send message fail! you need to set Hanlder first!");
		}
	}

	public void sendMassage(int sendID, Object obj) {

		if (handlerRef != null) {
			Message msg = handlerRef.obtainMessage(sendID, obj);
			handlerRef.sendMessage(msg);
		} else {
			AppLogger.debug2(TAG, "send message fail! you need to set Hanlder first!");
		}
	}

	/**
	 * Replaces any previous handler, so later sends reach only the new one.
	 */
	public void setHanlder(Handler handlerRef) {
		this.handlerRef = handlerRef;
	}


}
