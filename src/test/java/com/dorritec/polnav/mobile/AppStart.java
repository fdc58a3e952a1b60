package com.dorritec.polnav.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.manager.ItineraryManager;

import java.lang.reflect.Field;

import java.util.concurrent.TimeUnit;

/** Test helper: what the loading screen does at the start before other screens open. */
public final class AppStart {

    private AppStart() {}

    /** The database set up and the navigation started, as LoadingScreenActivity does once storage is ready. */
    public static MobileApplication ready() {
        reset();
        MobileApplication application = MobileApplication.getInstance();
        application.setupDatabase();
        application.initNavigation();
        application.onDatabaseReady();
        return application;
    }

    /**
     * Forgets what an earlier test's process kept: ItineraryManager holds the DAOs of the database it
     * first saw, which Robolectric closed when that test ended (a device opens the database once).
     */
    public static void reset() {
        try {
            Field instance = ItineraryManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (and lets background threads post to it) for the given time. */
    public static void run(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
