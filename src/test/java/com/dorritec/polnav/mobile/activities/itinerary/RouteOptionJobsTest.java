/*
 * Checks that turning on avoid-highway in the route options and applying it both saves the setting
 * and reaches the planner's SetRouteOption. OptionPlanner replaces that method under @Config and
 * keeps the last highway flag in a static field. The test records the flag from a first
 * applyRoutePlanSettings, clears it to null, then waits for the planning started by Apply to set
 * it again and compares the two. The static route flags are cleared after the test.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.jni.Polnav6.CRoutePlanner;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class RouteOptionJobsTest {

    /** The planner stand-in keeping the highway flag of the last route option it was given. */
    @Implements(CRoutePlanner.class)
    public static class OptionPlanner extends EngineShadows.ShadowCRoutePlanner {
        /**
         * volatile because it is written on the screen's worker thread and polled from the test
         * thread; null means no call since it was last cleared.
         */
        static volatile Boolean highway;
        @Implementation protected boolean SetRouteOption(int method, int route, boolean highwayFlag, boolean toll, boolean ferry,
                boolean unpaved, boolean uTurn, boolean minorRoad, boolean trafficRule) {
            highway = highwayFlag;
            // Records only the highway flag and reports the option as accepted.
            return true;
        }
    }

    @After
    public void noRoute() {
        EngineShadows.ShadowCRoutePlanner.hasRoute = EngineShadows.ShadowCRoutePlanner.routable = false;
    }

    /**
     * Depth-first search for the first view of the given type; a null text accepts any such view,
     * otherwise the view is cast to TextView, so when text is given the type must be a TextView
     * kind.
     */
    static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    @Config(shadows = OptionPlanner.class)
    public void avoidHighwaySavedOnApplyAndGivenToThePlanner() throws InterruptedException {
        AppStart.ready();
        ItineraryManager.getInstance().setActivityHost(PolnavAndroidApplication.getInstance()); // as the navigation start does
        EngineShadows.ShadowCRoutePlanner.hasRoute = EngineShadows.ShadowCRoutePlanner.routable = true; // a route to plan again
        // Applying once before the screen opens gives the highway flag the planner had, as the
        // baseline to compare against.
        ItineraryManager.getInstance().applyRoutePlanSettings();
        // Unboxing into a primitive needs SetRouteOption to have been called by the apply above.
        boolean before = OptionPlanner.highway;
        OptionPlanner.highway = null;

        // the extras the route functions screen passes
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteOptionActivity.class)
                .putExtra("TopActionBarId", R.string.route_options)
                .putExtra("list_item_adapter_context_name", ListItemAdapterContext.routeOptionContextName);
        RouteOptionActivity screen = Robolectric.buildActivity(RouteOptionActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.list_item_activity_dragndroplistview);
        shadowOf(list).populateItems();
        // The highway row is taken by position as child 4 of the populated list, and its switch is
        // the first CompoundButton inside it.
        View highwayRow = list.getChildAt(4);
        ((CompoundButton) find(highwayRow, CompoundButton.class, null)).performClick();
        find(screen.findViewById(R.id.list_item_activity_toolbar), TextView.class, screen.getString(R.string.apply)).performClick();

        assertEquals("ON", PolnavAndroidApplication.getInstance().findConfig("avoid_highway").getValue());
        for (int i = 0; i < 50 && OptionPlanner.highway == null; i++) AppStart.run(100); // the planner runs on the screen's thread
        assertTrue(OptionPlanner.highway != null);
        // before is a primitive, so the Boolean is unboxed and compared by value: the planner must
        // have received a flag different from the baseline.
        assertFalse(before == OptionPlanner.highway); // the planner plans with the changed option
    }
}
