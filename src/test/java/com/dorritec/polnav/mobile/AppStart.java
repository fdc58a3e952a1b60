package com.dorritec.polnav.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.androidAuto.CarNavigationState;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.manager.ToggleState;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.comm.SherpaOnnxTtsController;
import com.dorritec.polnav.mobile.comm.TextToSpeechController;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ItinerarySharingManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.MapSelectionManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;
import com.dorritec.polnav.mobile.billingstub.UnpaidBillingClient;
import com.android.billingclient.api.Purchase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

/** Test helper: what the loading screen does at the start before other screens open. */
public final class AppStart {

    private AppStart() {}

    /** The billing stand-in, owning the test's own purchase of this product (the store's other products unpaid). */
    public static BillingClientManager.ClientFactory storeOwning(String productId) {
        return (context, listener) -> {
            UnpaidBillingClient client = new UnpaidBillingClient(listener);
            try {
                client.addPurchase(new Purchase("{\"productId\":\"" + productId + "\",\"purchaseTime\":1700000000000,"
                        + "\"purchaseState\":0,\"acknowledged\":true,\"purchaseToken\":\"token\"}", "signature"));
            } catch (Exception e) { throw new RuntimeException(e); }
            return client;
        };
    }

    /**
     * The database set up and the navigation started, as LoadingScreenActivity does once storage is ready, in a
     * new process (nothing of an earlier test's start is kept).
     */
    public static MobileApplication ready() {
        try {
            newProcess();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        MobileApplication application = MobileApplication.getInstance();
        application.checkStorageState(application);
        application.setupDatabase();
        application.initNavigation();
        application.onDatabaseReady();
        return application;
    }

    /**
     * What a new process starts with (Robolectric keeps static fields from test to test): no data paths, and
     * none of the engine, engine facade, managers, listeners, car state and sharing timer that an earlier test's start set up.
     */
    public static void newProcess() throws ReflectiveOperationException {
        MobileApplication.polnavPath = MobileApplication.polnavDirectory = null;
        MobileApplication.gpsSetup = MobileApplication.GPS_SETUP = null;
        Field parts = EngineShadows.class.getDeclaredField("parts");  // the native engine's objects
        parts.setAccessible(true);
        ((java.util.Map<?, ?>) parts.get(null)).clear();
        for (Class<?> type : new Class<?>[] {PolnavAndroidApplication.class, DatabaseManager.class, ConfigManager.class,
                PurchaseInfoManager.class, BillingClientManager.class, ItineraryManager.class, UpdateManager.class,
                MapSelectionManager.class, ToggleState.class, SherpaOnnxTtsController.class, TextToSpeechController.class,
                AndroidAutoManager.class, CarNavigationState.class, MultiRouteManager.class, ListenerManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field timer = ItinerarySharingManager.class.getDeclaredField("timer");  // the sharing timer the map starts
        timer.setAccessible(true);
        if (timer.get(null) != null) ((java.util.Timer) timer.get(null)).cancel();
        timer.set(null, null);
    }

    /** The manifest's content providers, which the system creates in a new process before the app (Robolectric does not). */
    public static void installProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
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
