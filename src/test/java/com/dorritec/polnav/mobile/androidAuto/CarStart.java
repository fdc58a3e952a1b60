package com.dorritec.polnav.mobile.androidAuto;

import android.content.ComponentName;
import android.content.Intent;

import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.model.CarText;
import androidx.car.app.model.Template;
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
        NavigationCarAppService service = Robolectric.setupService(NavigationCarAppService.class);
        Session session = service.onCreateSession(SessionInfo.DEFAULT_SESSION_INFO);
        TestCarContext carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        Intent intent = new Intent().setComponent(new ComponentName(carContext, NavigationCarAppService.class));
        // The system's part: a bindService for NavigationService reaches that service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(carContext, NavigationService.class),
                Robolectric.setupService(NavigationService.class).onBind(null));
        new SessionController(session, carContext, intent).moveToState(Lifecycle.State.RESUMED);
        AppStart.run(3000);
        ScreenManager screens = carContext.getCarService(ScreenManager.class);
        System.out.println("Screens: " + screens.getScreenStack());
        Screen top = screens.getTop();
        Template template = top.onGetTemplate();
        System.out.println("Screen shown: " + top.getClass().getSimpleName());
        print(template, "  ");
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
