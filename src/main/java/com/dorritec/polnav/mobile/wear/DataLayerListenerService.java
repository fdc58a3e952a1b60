/*
 * Receives messages from a paired wearable and routes them by path. One path launches the loading
 * screen activity. Every other path triggers the shared command handler, which never sees the path
 * or the payload.
 */
package com.dorritec.polnav.mobile.wear;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.dorritec.polnav.mobile.activities.LoadingScreenActivity;

import com.dorritec.polnav.mobile.util.AppLogger;
import timber.log.Timber;

public class DataLayerListenerService extends WearableListenerService {
    /**
     * The platform creates the service itself, so it needs a public no-argument constructor.
     */
    public DataLayerListenerService() {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        // The routing below compares this path with equals, so the path must match exactly,
        // including case and the leading slash.
        String path = messageEvent.getPath();
        AppLogger.debug2("InitialLog", "WearOS:onMsgReceived:" + path);
        Timber.tag("WearOS").d("DataLayerListenerService:onMessageReceived:%s", new Object[]{path});
        Timber.forest().isEmpty();

        // The start-activity path brings the app to the foreground; any other path is handed to the command handler
        if(path.equals("/polstar/start-activity")) {
            Intent intent = new Intent(this, LoadingScreenActivity.class);
            intent.setAction("android.intent.action.MAIN");
            intent.addFlags(268435456);
            this.startActivity(intent);
        } else {
            // Only the base context is passed on, so every other message leads to the same handler
            // call whatever its path.
            WearCommandHandler.instance.handleCommand(this.getBaseContext());
        }

    }
}
