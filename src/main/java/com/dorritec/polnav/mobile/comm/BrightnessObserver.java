/*
 * Logs the system screen brightness each time the observed setting changes, reading the current
 * value through the resolver given at construction.
 */
package com.dorritec.polnav.mobile.comm;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

/**
 * Watches the system screen brightness and logs each change.
 */
public class BrightnessObserver extends ContentObserver {

	private final ContentResolver resolver;

	public BrightnessObserver(Handler handler, ContentResolver resolver) {
		super(handler);
		this.resolver = resolver;
	}

	@Override
	public void onChange(boolean selfChange) {
		// -1 is the default when the setting can't be read, so a log line showing -1 means no
		// value was found.
		int brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1);
		Log.i("BrightnessObserver", "brightness changed: " + brightness);
	}
}
