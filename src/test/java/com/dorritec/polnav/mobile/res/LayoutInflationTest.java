/*
 * Inflates each layout file found under src/main/res/layout with an inflater themed by
 * R.style.AppTheme, looking up each id by reflection in R.layout. Failures are collected rather
 * than stopping at the first. The assertion message lists each failing layout with its root cause,
 * so one run shows them all. The map engine field is set on the application beforehand by
 * reflection.
 */
package com.dorritec.polnav.mobile.res;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout of the app (src/main/res/layout) inflates in the app's theme, as its activities do. */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {
    @Test
    public void layoutsInflate() throws Exception {
        // The map layers read the engine, which start-up (initNavigation) creates.
        Field engine = MobileApplication.class.getDeclaredField("mapEngine");
        engine.setAccessible(true);
        engine.set(MobileApplication.getInstance(),
                PolnavAndroidApplication.getOrCreateInstance(RuntimeEnvironment.getApplication(), 800, 480));
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        List<String> failed = new ArrayList<>();
        // The path is relative, so the test has to run with the module directory as working
        // directory.
        for (String file : new File("src/main/res/layout").list()) {
            // The file name without .xml is used as the R.layout field name.
            String name = file.replace(".xml", "");
            if (name.equals("social_web_log_in_page")) continue; // its activity is out of the build for good
            try {
                inflater.inflate(R.layout.class.getField(name).getInt(null), null);
            } catch (RuntimeException e) {
                // The deepest cause is kept, since inflation wraps the error that actually
                // happened.
                Throwable c = e;
                while (c.getCause() != null) c = c.getCause();
                failed.add(name + ": " + c);
            }
        }
        assertEquals(String.join("\n", failed), 0, failed.size());
    }
}
