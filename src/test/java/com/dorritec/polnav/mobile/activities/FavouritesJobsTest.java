package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.manager.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The favourites and history lists the where-to-go screen opens: their order, and a pick to navigate to. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesJobsTest {

    static PoiMarker place(String name, int latitude, int longitude) {
        PoiMarker place = new PoiMarker();
        place.setAddress(name);
        place.setIndex(5); // a marked point (as the coordinate screen makes)
        place.setPriority(latitude);
        place.setSortOrder(longitude);
        place.setWeight(0);
        return place;
    }

    static ListView open(String contextName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListItemActivity.class)
                .putExtra("list_item_adapter_context_name", contextName);
        ListItemActivity screen = Robolectric.buildActivity(ListItemActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.list_item_activity_dragndroplistview);
        shadowOf(list).populateItems();
        return list;
    }


    /** The app started, without the favourites and history that other tests left in the database file. */
    @Before
    public void clear() {
        AppStart.ready();
        DatabaseManager.getInstance().getFavoriteDao().deleteAll();
        DatabaseManager.getInstance().getRecordDao().deleteAll();
    }

    @Test
    public void homeFirstThenByName() {
        PolnavAndroidApplication engine = PolnavAndroidApplication.getInstance();
        engine.findOrCreateFavorite(place("Zoo", 2503000, 12150000));
        engine.findOrCreateFavorite(place("Bakery", 2504000, 12151000));
        engine.saveHomeFavorite(place("Home street", 2505000, 12152000));

        ListView list = open(ListItemAdapterContext.favoriteContextName);
        assertEquals(3, list.getAdapter().getCount());
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(0), "MyHome"));
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(1), "Bakery"));
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(2), "Zoo"));
    }

    @Test
    public void historyNewestFirstAndAPickGoesToTheMap() throws InterruptedException {
        PolnavAndroidApplication engine = PolnavAndroidApplication.getInstance();
        engine.saveHistory(place("Museum", 2504000, 12151000));
        Thread.sleep(5);
        engine.saveHistory(place("Library", 2506000, 12153000));

        ListView list = open(ListItemAdapterContext.recordContextName);
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(0), "Library"));
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(1), "Museum"));

        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Museum", DatabaseManager.getInstance().getRecordDao().load(next.getLongExtra("primary_key", -1)).getAddress());
    }
}
