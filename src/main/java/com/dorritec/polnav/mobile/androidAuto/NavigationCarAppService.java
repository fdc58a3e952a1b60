package com.dorritec.polnav.mobile.androidAuto;

import android.content.pm.ApplicationInfo;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.validation.HostValidator;

/**
 * Entry point that the car host binds to. Each session it creates is a NavigationSession, handed
 * to AndroidAutoManager so the car app can become ready.
 */
public final class NavigationCarAppService extends CarAppService {

    static final String URI_SCHEME = "polnav";
    static final String URI_HOST = "androidAuto";

    /**
     * Data for an intent that opens this car app, for example from the navigation notification.
     * The action is kept as the fragment, so "OPEN" gives "polnav:androidAuto#OPEN".
     */
    @NonNull
    public static Uri createIntentUri(@NonNull String action) {
        return Uri.fromParts(URI_SCHEME, URI_HOST, action);
    }

    /**
     * Debug builds accept every host; release builds only the hosts the Car App Library lists.
     */
    @NonNull
    @Override
    public HostValidator createHostValidator() {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

    @NonNull
    @Override
    public Session onCreateSession(@NonNull SessionInfo sessionInfo) {
        NavigationSession session = new NavigationSession();
        session.getLifecycle().addObserver(AndroidAutoManager.getInstance().lifecycleObserver);
        AndroidAutoManager.getInstance().setNavigationSession(session);
        return session;
    }
}
