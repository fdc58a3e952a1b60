package com.dorritec.polnav.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorritec.polnav.mobile.app.MobileApplication;

import java.util.concurrent.TimeUnit;

/** Test helper: what the loading screen does at the start before other screens open. */
public final class AppStart {

    private AppStart() {}

    /** The database set up and the navigation started, as LoadingScreenActivity does once storage is ready. */
    public static MobileApplication ready() {
        MobileApplication application = MobileApplication.getInstance();
        application.setupDatabase();
        application.initNavigation();
        application.onDatabaseReady();
        return application;
    }

    /** Runs the main looper (and lets background threads post to it) for the given time. */
    public static void run(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
