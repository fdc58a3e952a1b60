/*
 * Fills the favourites and history tables through the application's save methods, opens
 * ListItemActivity in the favourite or record context, and checks the rows' order. It also checks
 * rename and delete in editing mode, and the map screen that a picked row opens, with that
 * screen's add-to-favourites, save-as-home and report buttons. The static helpers build places,
 * open lists and follow a row to the map, and each test starts and ends with both tables empty.
 * One test swaps in an engine whose distance depends on x alone, to check the sort button.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.itinerary.FavoriteModifyNameActivity;
import com.dorritec.polnav.mobile.activities.report.POIReportActivity;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.dorritec.polnav.mobile.jni.Polnav6.CNaviEngine;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.dorritec.polnav.mobile.views.CleanEditText;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.manager.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The favourites and history lists the where-to-go screen opens: their order, and a pick to navigate to. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesJobsTest {

    /**
     * Builds a marker named by its address, with index 5 and weight 0.
     */
    static PoiMarker place(String name, int latitude, int longitude) {
        PoiMarker place = new PoiMarker();
        place.setAddress(name);
        place.setIndex(5); // a marked point (as the coordinate screen makes)
        // The latitude goes into priority and score, and the longitude into sortOrder and level;
        // one test below reads sortOrder back as the longitude.
        place.setPriority(latitude);
        place.setSortOrder(longitude);
        place.setLevel(longitude); // its route point
        place.setScore(latitude);
        place.setWeight(0);
        return place;
    }

    static ListView open(String contextName) {
        // Only the context is set: no action bar title and no editing flag.
        return open(new Intent(RuntimeEnvironment.getApplication(), ListItemActivity.class)
                .putExtra("list_item_adapter_context_name", contextName));
    }

    /** The favourites list as its edit quick action opens it. */
    static ListView openForEditing() {
        return open(new Intent(RuntimeEnvironment.getApplication(), ListItemActivity.class)
                .putExtra("list_item_adapter_context_name", ListItemAdapterContext.favoriteContextName)
                .putExtra("TopActionBarId", R.string.edit_favorite).putExtra("is_editing", true));
    }

    static ListView open(Intent intent) {
        // setup runs the activity through create, start and resume, so the list and its adapter
        // exist.
        ListItemActivity screen = Robolectric.buildActivity(ListItemActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.list_item_activity_dragndroplistview);
        // Lays out the adapter's rows as children, so getChildAt returns them; without it the
        // lists may have no children to check.
        shadowOf(list).populateItems();
        return list;
    }


    /** The database file stays for the whole run: the favourites and history of other tests go. */
    @Before
    public void start() {
        AppStart.ready(); // once a test: a second start in the same process finds the database ready and skips the settings
        // Clears before the test as well, since other test classes write to the same database
        // file.
        clear();
    }

    @After
    public void clear() {
        DatabaseManager.getInstance().getFavoriteDao().deleteAll();
        DatabaseManager.getInstance().getRecordDao().deleteAll();
    }

    @Test
    public void homeFirstThenByName() {
        PolnavAndroidApplication engine = PolnavAndroidApplication.getInstance();
        // Zoo is saved before Bakery, and home is saved last, so only the list's own order can put
        // home first and Bakery before Zoo.
        engine.findOrCreateFavorite(place("Zoo", 2503000, 12150000));
        engine.findOrCreateFavorite(place("Bakery", 2504000, 12151000));
        engine.saveHomeFavorite(place("Home street", 2505000, 12152000));

        ListView list = open(ListItemAdapterContext.favoriteContextName);
        assertEquals(3, list.getAdapter().getCount());
        // The home row shows "My home", not its address.
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(0), "My home"));
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(1), "Bakery"));
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(2), "Zoo"));
    }

    @Test
    public void historyNewestFirstAndAPickGoesToTheMap() throws InterruptedException {
        PolnavAndroidApplication engine = PolnavAndroidApplication.getInstance();
        engine.saveHistory(place("Museum", 2504000, 12151000));
        // Keeps the two saves apart in time, so newest-first has a distinct order to check.
        Thread.sleep(5);
        engine.saveHistory(place("Library", 2506000, 12153000));

        ListView list = open(ListItemAdapterContext.recordContextName);
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(0), "Library"));
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(1), "Museum"));

        // Row 1 is Museum, the older entry.
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), next.getComponent().getClassName());
        // The intent carries the history record's id as primary_key, and loading that id gives
        // back the picked place.
        assertEquals("Museum", DatabaseManager.getInstance().getRecordDao().load(next.getLongExtra("primary_key", -1)).getAddress());
    }

    @Test
    public void aTappedFavouriteGoesToTheMapThroughItsHistoryRecord() {
        PolnavAndroidApplication.getInstance().findOrCreateFavorite(place("Bakery", 2504000, 12151000));
        ListView list = open(ListItemAdapterContext.favoriteContextName);

        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), next.getComponent().getClassName());
        // the record the favourite was saved with is found again (stored type, sub category and position)
        assertEquals(1, DatabaseManager.getInstance().getRecordDao().count());
        PoiMarker record = DatabaseManager.getInstance().getRecordDao().load(next.getLongExtra("primary_key", -1));
        assertEquals("Bakery", record.getAddress());
        assertEquals(12151000, (int) record.getSortOrder());
    }

    @Test
    public void renameRefusesAnEmptyNameAndReplacesTheFavouriteOfTheNewName() {
        PolnavAndroidApplication engine = PolnavAndroidApplication.getInstance();
        engine.findOrCreateFavorite(place("Bakery", 2504000, 12151000));
        // Both places share one position, and Zoo's id is kept to check that Zoo's row survives
        // the rename.
        long zoo = engine.findOrCreateFavorite(place("Zoo", 2504000, 12151000)).getItemId();
        ListView list = openForEditing();
        // Row 1 is Zoo, because the list orders the names with Bakery first.
        shadowOf(list).performItemClick(1); // Zoo selected
        ToolBar tools = list.getRootView().findViewById(R.id.list_item_activity_toolbar);
        ListItemActivityTest.findText(tools, "Edit favorite").performClick();

        Intent rename = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FavoriteModifyNameActivity screen = Robolectric.buildActivity(FavoriteModifyNameActivity.class, rename).setup().get();
        CleanEditText name = screen.findViewById(R.id.search_activity_clean_edit_text);
        assertEquals("Zoo", name.getInputText());
        // An empty name is refused, and the screen stays open.
        name.setEditTextInputValue("");
        name.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(screen.isFinishing());
        // A name that another favourite already has is accepted and closes the screen.
        name.setEditTextInputValue("Bakery");
        name.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(screen.isFinishing());

        List<PoiItem> left = DatabaseManager.getInstance().getFavoriteDao().loadAll();
        // Only one favourite is left, with Zoo's id and Bakery's name, so the old Bakery row was
        // replaced.
        assertEquals(1, left.size());
        assertEquals(zoo, (long) left.get(0).getItemId());
        assertEquals("Bakery", left.get(0).getName());
    }

    @Test
    public void deleteRemovesTheSelectedFavourite() {
        PolnavAndroidApplication engine = PolnavAndroidApplication.getInstance();
        engine.findOrCreateFavorite(place("Bakery", 2504000, 12151000));
        engine.findOrCreateFavorite(place("Zoo", 2503000, 12150000));
        ListView list = openForEditing();
        // Row 0 is Bakery in name order, so the Zoo is the one left.
        shadowOf(list).performItemClick(0);
        ListItemActivityTest.findText(list.getRootView().findViewById(R.id.list_item_activity_toolbar), "Delete").performClick();

        List<PoiItem> left = DatabaseManager.getInstance().getFavoriteDao().loadAll();
        assertEquals(1, left.size());
        assertEquals("Zoo", left.get(0).getName());
    }

    /** The map that the list's row opens, showing the picked place. */
    static PolnavMapActivity openOnTheMap(ListView list, int row) {
        // Clicks the row and builds the map screen from the intent it started.
        shadowOf(list).performItemClick(row);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(PolnavMapActivity.class, next).setup().get();
    }

    @Test
    public void aPlaceOnTheMapIsAddedToTheFavouritesUnderTheNameTyped() throws InterruptedException {
        PolnavAndroidApplication.getInstance().saveHistory(place("Museum", 2504000, 12151000));
        PolnavMapActivity map = openOnTheMap(open(ListItemAdapterContext.recordContextName), 0);
        map.findViewById(R.id.poi_action_button_1).performClick(); // add to favourites
        // Runs queued work for 100 ms, so the name dialog is showing before it is read.
        AppStart.run(100);
        Dialog name = ShadowDialog.getLatestDialog();
        EditText input = name.findViewById(R.id.input);
        // The name field starts with the place's address.
        assertEquals("Museum", input.getText().toString());
        input.setText("City museum");
        name.findViewById(R.id.save_button).performClick();
        assertEquals("City museum", DatabaseManager.getInstance().getFavoriteDao().loadAll().get(0).getName());
    }

    @Test
    public void aPlaceSavedAsHomeShowsAsHomeOnTheMap() {
        PolnavAndroidApplication.getInstance().saveHistory(place("Museum", 2504000, 12151000));
        PolnavMapActivity map = openOnTheMap(open(ListItemAdapterContext.recordContextName), 0);
        map.findViewById(R.id.poi_action_button_2).performClick(); // save as home
        // The same history row is opened again, and its title now shows the my_home string.
        map = openOnTheMap(open(ListItemAdapterContext.recordContextName), 0);
        TextView title = map.findViewById(R.id.map_view_point_info_text);
        assertEquals(map.getString(R.string.my_home), title.getText().toString());
    }

    @Test
    public void aFavouritePlaceOnTheMapIsReportedWithItsNameAndPosition() {
        PoiMarker bakery = place("Bakery", 2504000, 12151000);
        // Index 0 with rating 0, in place of the marked point that place() builds.
        bakery.setIndex(0); // a POI, with its icon
        bakery.setRating(0);
        PolnavAndroidApplication.getInstance().findOrCreateFavorite(bakery);
        PolnavMapActivity map = openOnTheMap(open(ListItemAdapterContext.favoriteContextName), 0);
        map.findViewById(R.id.poi_action_button_5).performClick(); // report
        Intent report = shadowOf(map).getNextStartedActivity();
        assertEquals(POIReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("Bakery", report.getStringExtra("RecordName"));
        // The report carries the longitude and the latitude exactly as they were given to place().
        assertEquals(12151000, report.getIntExtra("RecordLongitude", 0));
        assertEquals(2504000, report.getIntExtra("RecordLatitude", 0));
    }

    /** The engine stand-in measuring distance along the longitude only. */
    @Implements(CNaviEngine.class)
    public static class DistanceEngine extends EngineShadows.ShadowCNaviEngine {
        /**
         * Only the x coordinates count: from x = 0, a place at x 1000 is 1000 away and one at
         * 90000000 is 90000000 away.
         */
        @Implementation protected float CalcDistance(int x1, int y1, int x2, int y2) { return Math.abs(x2 - x1); }
    }

    @Test
    @Config(shadows = DistanceEngine.class)
    public void theSortButtonOrdersByDistanceFromTheCar() {
        PolnavAndroidApplication engine = PolnavAndroidApplication.getInstance();
        // Bakery comes first by name. With x-only distance, Zoo at 1000 is nearer than Bakery at
        // 90000000 from any x below 45000500, the midpoint.
        engine.findOrCreateFavorite(place("Bakery", 2504000, 90000000));
        engine.findOrCreateFavorite(place("Zoo", 2503000, 1000));
        ListView list = open(ListItemAdapterContext.favoriteContextName);
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(0), "Bakery"));

        list.getRootView().findViewById(R.id.sort_button).performClick();
        // Populates again, so the children show the order after the sort.
        shadowOf(list).populateItems();
        assertNotNull(ListItemActivityTest.findText(list.getChildAt(0), "Zoo"));
    }
}
