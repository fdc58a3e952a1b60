/*
 * Holds Dialog objects by integer id and turns show, progress, hide and no-route requests into
 * Messages for one Handler. In those messages, what is the dialog id (22 for no-route) and obj is
 * the dialog itself. Callers register dialogs with setAlertDialog and the receiving handler with
 * setHandler before sending requests. The shared instance also carries a Bundle of arguments
 * between callers.
 */
package com.dorritec.polnav.mobile.manager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;

import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.util.AppLogger;

// Manager to wraps AlertDialog

public class DialogManager {
	
	private final static String TAG = DialogManager.class.getSimpleName();
	private Handler msgHandler = null;
	private static DialogManager uniqueInstance = null;
	public static final int EDIT_DIALOG = 1;
	/** Arguments for the next dialog shown, kept by the shared instance. */
	private final Bundle arguments = new Bundle();
	
	
	/**
	 * Keyed by dialog id; putting a dialog under an id already in use replaces the earlier one.
	 */
	private final SparseArray<Dialog> dialogMap = new SparseArray<Dialog>();


	public void clear() {
		int size = dialogMap.size();
		for (int i = 0; i < size; i++) {
			Dialog dialog = dialogMap.valueAt(i);
		}
	}
	

	public Dialog getAlertDialog(int dialogID) {
		return dialogMap.get(dialogID);
	}
	
	// Hide ProgressDialog
	public void hideDialog(int dialogID) {
		// arg1 is the dialog's maximum plus one, e.g. max 100 gives 101; any other dialog type, or
		// no dialog under that id, gets 101. The 20 ms sleep blocks the calling thread, and
		// msgHandler must already be set because it is dereferenced without a check.
		Dialog dialog = dialogMap.get(dialogID);
		int delay = 0;

		if (dialog instanceof ProgressDialog) {
			delay = ((ProgressDialog) dialog).getMax() + 1;
		} else if (dialog instanceof DialogHelper.ProgressDialog2) {
			delay = ((DialogHelper.ProgressDialog2) dialog).getMaxProgress() + 1;
		} else {
			AppLogger.debug2(TAG, "the dialog is not an  instance of ProgressDialog");
			delay = 101;
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		msgHandler.obtainMessage(dialogID, delay, 0, dialog).sendToTarget();
	}
	

	/**
	 * Sends what 22 with the given id in arg1; needs the handler set first.
	 */
	public void onNoRoute(int dialogID, int id) {
		Dialog dialog = dialogMap.get(dialogID);
		msgHandler.obtainMessage(22, id, 0, dialog).sendToTarget();
	}

	public void setAlertDialog(int dialogID, Dialog dialog) {
		dialogMap.put(dialogID, dialog);
	}


	// Update progressbar
	public void setProgress(int dialogID, int progress) {
		// The progress value travels in arg1 with the dialog id as what; for a dialog that is not
		// a progress type the call is only logged.
		Dialog dialog = dialogMap.get(dialogID);
		if (dialog instanceof ProgressDialog) {
			msgHandler.obtainMessage(dialogID, progress, 0, dialog).sendToTarget();

		} else if (dialog instanceof DialogHelper.ProgressDialog2) {
			msgHandler.obtainMessage(dialogID, progress, 0, dialog).sendToTarget();
		} else {
			AppLogger.debug2(TAG, "the dialog is not an  instance of ProgressDialog");
		}

	}


	/**
	 * Sent with arg1 0; with no handler set the request is dropped without a log.
	 */
	public void showDialog(int dialogID) {
		Dialog dialog = dialogMap.get(dialogID);
		if (dialog != null) {
			if (msgHandler != null) {
				msgHandler.obtainMessage(dialogID, 0, 0, dialog).sendToTarget();
			}
		} else {
			AppLogger.debug2(TAG, "Can't show Dialog");
		}
	}

	private DialogManager() {
		dialogMap.clear();

	}

	public static DialogManager getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new DialogManager();
		}
		return uniqueInstance;
	}
	
	public Bundle getArguments() {
		return arguments;
	}

	public void setHandler(Handler handler) {
		this.msgHandler = handler;
	}
	
}
