/*
 * Treats the response id as an HTTP status: 200 trims uploaded logs, and other values are only
 * logged.
 */
package com.dorritec.polnav.mobile.manager;

import android.util.Log;

import org.apache.http.Header;

class LoggerResponseHandler implements HttpMessageManager.ResponseListener {

	@Override
	public void onResponse(int id, Header[] header, byte[] payload) {
		switch (id) {
		case 200:
			LoggerManager.trimLogs();
			break;
		// An id of 0 is reported as a timeout.
		case 0:
			Log.e(LoggerManager.TAG, "PSTLoggerManager:response: timeout");
			break;
		default: 
			Log.e(LoggerManager.TAG, "PSTLoggerManager:response: unknown issue");
		}
		
	}

}
