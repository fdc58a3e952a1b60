package com.dorritec.polnav.mobile.wear;

import android.content.Context;

import com.dorritec.polnav.mobile.util.AppLogger;

/**
 * Receives the watch messages other than the start path. The watch sends no command the app
 * acts on yet, so a message is only logged.
 */
public class WearCommandHandler {
    public static final WearCommandHandler instance = new WearCommandHandler();

    public void handleCommand(Context context) {
        AppLogger.debug2("WearOS", "handleCommand: " + context.getPackageName());
    }
}
