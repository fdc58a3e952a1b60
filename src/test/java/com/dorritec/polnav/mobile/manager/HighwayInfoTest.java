package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.jni.Polnav6;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Ref;

/**
 * The shoulder-open check at the car's highway position. The engine stand-in places the car at km 0 of a road it
 * names "" (westbound or northbound), so the made-up shoulder sections lie there.
 */
@RunWith(RobolectricTestRunner.class)
public class HighwayInfoTest {
    @Before public void setUp() { AppStart.ready(); }

    @After public void tearDown() { EventManager.INSTANCE.getAlertEventList$mobile().clear(); }

    private static boolean check(OpenTimeSpan span, List<String> events, Ref.ObjectRef<String> status) {
        EventManager.INSTANCE.getAlertEventList$mobile().clear();
        EventManager.INSTANCE.addOrUpdateEvent(new EventObject("路肩開放", "", false, 0, "", 0, 0L, 20, "tisv",
                Collections.singletonList(span)), e -> Unit.INSTANCE);
        Ref.BooleanRef opened = new Ref.BooleanRef();
        Polnav6.sdkHighwayInfo_S position = new Polnav6.sdkHighwayInfo_S();
        EventManager.INSTANCE.getNaviSession().getNaviEngine().GetHighwayInfo(position);
        new HighwayShoulderChecker(status, opened, e -> { events.add(e); return Unit.INSTANCE; })
                .checkHighwayShoulder(position);
        return opened.element;
    }

    @Test
    public void shoulderOpensOnlyOnItsDaysWithinItsTimeWindow() {
        List<String> events = new ArrayList<>();
        Ref.ObjectRef<String> status = new Ref.ObjectRef<>();

        assertTrue(check(new OpenTimeSpan(127, 0, 2359), events, status)); // every day, all day
        assertEquals(Collections.singletonList("路肩開放限往出口"), events);
        assertTrue(status.element.startsWith("進入路肩開放路段"));
        assertFalse(check(new OpenTimeSpan(0, 0, 2359), events, status)); // on no day
        assertFalse(check(new OpenTimeSpan(127, 2400, 2400), events, status)); // outside the window
        assertEquals(1, events.size());
    }
}
