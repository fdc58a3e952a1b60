package com.dorritec.polnav.mobile.androidAuto;

import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.car.app.IAppHost;
import androidx.car.app.ISurfaceCallback;
import androidx.car.app.serialization.Bundleable;
import androidx.car.app.testing.FakeHost;

import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.model.CarText;
import androidx.car.app.model.Template;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.lifecycle.Lifecycle;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.androidAuto.nav.NavigationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's car start command (run on its own with -Dtest=CarStart): does what a car's host does
 * when the driver opens the app on the car screen. It creates the manifest's car app service, asks it
 * for a session, runs the session in the Car App Library's test host to its first screen and prints
 * the screens on the stack and the template the top screen returns.
 */
@RunWith(RobolectricTestRunner.class)
public class CarStart {

    @Test
    public void start() throws Exception {
        ScreenManager screens = startSession(new Intent()).getCarService(ScreenManager.class);
        System.out.println("Screens: " + screens.getScreenStack());
        Screen top = screens.getTop();
        Template template = top.onGetTemplate();
        System.out.println("Screen shown: " + top.getClass().getSimpleName());
        print(template, "  ");
    }

    /** The last session started, to which the host hands later intents. */
    static Session session;

    /** The host's part: a session of the manifest's car app service, run to RESUMED with the given intent. */
    static TestCarContext startSession(Intent intent) throws Exception {
        NavigationCarAppService service = Robolectric.setupService(NavigationCarAppService.class);
        session = service.onCreateSession(SessionInfo.DEFAULT_SESSION_INFO);
        TestCarContext carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        Field appHost = FakeHost.class.getDeclaredField("mAppHost");
        appHost.setAccessible(true);
        appHost.set(carContext.getFakeHost(), new PostingAppHost((IAppHost) appHost.get(carContext.getFakeHost())));
        intent.setComponent(new ComponentName(carContext, NavigationCarAppService.class));
        // The system's part: a bindService for NavigationService reaches that service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(carContext, NavigationService.class),
                Robolectric.setupService(NavigationService.class).onBind(null));
        new SessionController(session, carContext, intent).moveToState(Lifecycle.State.RESUMED);
        host(carContext);
        return carContext;
    }

    /** The host's part: asks the top screen for its template until the top screen stays the same. */
    static Screen host(TestCarContext carContext) throws Exception {
        ScreenManager screens = carContext.getCarService(ScreenManager.class);
        for (int round = 0; round < 40; round++) {
            Screen top = screens.getTop();
            // The test screen manager does not move screens' lifecycles; the library's ScreenController does.
            if (!top.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                new ScreenController(top).moveToState(Lifecycle.State.RESUMED);
            }
            top.onGetTemplate();
            AppStart.run(1000);
            if (screens.getTop() == top && !(top instanceof LoadingScreen)) break;
        }
        return screens.getTop();
    }

    /**
     * The test host's app host, but as a car's host does it: an invalidate asks the top screen for its template
     * on the main thread a frame (100 ms) later, not inside the call (the test host's own answer recurses when a screen
     * invalidates while building its template).
     */
    static class PostingAppHost extends IAppHost.Stub {
        private final IAppHost host;
        private final Handler main = new Handler(Looper.getMainLooper());
        private boolean pending;

        PostingAppHost(IAppHost host) { this.host = host; }

        @Override public void invalidate() {
            if (pending) return;
            pending = true;
            main.postDelayed(() -> {
                pending = false;
                try { host.invalidate(); } catch (RemoteException e) { throw new IllegalStateException(e); }
            }, 100);
        }
        @Override public void showToast(CharSequence text, int duration) throws RemoteException { host.showToast(text, duration); }
        @Override public void setSurfaceCallback(ISurfaceCallback callback) throws RemoteException { host.setSurfaceCallback(callback); }
        @Override public void sendLocation(Location location) throws RemoteException { host.sendLocation(location); }
        @Override public void showAlert(Bundleable alert) throws RemoteException { host.showAlert(alert); }
        @Override public void dismissAlert(int id) throws RemoteException { host.dismissAlert(id); }
        @Override public Bundleable openMicrophone(Bundleable request) throws RemoteException { return host.openMicrophone(request); }
    }

    /** Prints a template: its type and, one a line, its texts, actions and list items. */
    static void print(Object model, String indent) throws Exception {
        System.out.println(indent + model.getClass().getSimpleName());
        for (Method getter : model.getClass().getMethods()) {
            if (!getter.getName().startsWith("get") || getter.getParameterCount() > 0
                    || getter.getDeclaringClass() == Object.class) continue;
            Object value = getter.invoke(model);
            String name = getter.getName().substring(3);
            if (value instanceof CarText) {
                System.out.println(indent + "  " + name + ": " + value);
            } else if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    if (item instanceof CarText) System.out.println(indent + "  " + name + ": " + item);
                    else print(item, indent + "  ");
                }
            } else if (value != null && value.getClass().getName().startsWith("androidx.car.app.")
                    && !value.getClass().isEnum() && !name.contains("Delegate") && !name.contains("Listener")) {
                print(value, indent + "  ");
            }
        }
    }
}
