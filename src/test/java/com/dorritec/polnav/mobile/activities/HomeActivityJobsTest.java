package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertNotNull;

import com.dorritec.polnav.mobile.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityJobsTest {

    @Test
    public void mapShows() throws Exception {
        AppStart.ready();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("map_home_action", true)).setup();
        AppStart.run(1000);
        assertNotNull(controller.get());
    }
}
