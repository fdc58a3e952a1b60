/*
 * Covers the itinerary screens against the shared database: save-as naming, renaming with an
 * overwrite prompt, reordering and deleting stops, opening home from where-to-go, and loading a
 * saved itinerary for navigation. Each test starts from the @Before state, where saved itineraries
 * are deleted and the working itinerary holds the single stop A. It then builds a screen with the
 * extras its real caller passes. Lists are filled through list(), buttons are found by their text
 * through the recursive find, and results are read back from ItineraryManager or the DAOs.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.ListItemActivity;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.dao.Itinerary;
import com.dorritec.polnav.mobile.dao.ItineraryDao;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.nativestub.EngineShadows;
import com.dorritec.polnav.mobile.views.CleanEditText;

import java.util.ArrayList;
import java.util.List;

import dragdrop.DropListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ItineraryJobsTest {

    /**
     * Latitude goes into priority and score, longitude into sort order and level, so the stops A,
     * B and C used below differ by 10000 in each coordinate.
     */
    private static PoiMarker stop(String name, int latitude, int longitude) {
        PoiMarker stop = new PoiMarker();
        stop.setAddress(name);
        stop.setIndex(5);
        stop.setPriority(latitude);
        stop.setSortOrder(longitude);
        stop.setLevel(longitude); // the point on the road, as the coordinate screen's record has
        stop.setScore(latitude);
        stop.setWeight(0);
        return stop;
    }

    private ItineraryManager itineraries;

    /** The saved itineraries of earlier tests go (the database file stays for the whole run); the working one holds A. */
    @Before
    public void start() {
        AppStart.ready();
        itineraries = ItineraryManager.getInstance();
        itineraries.setActivityHost(PolnavAndroidApplication.getInstance()); // as the navigation start does
        // Only rows with isCurrentItinerary false are deleted, so the working itinerary is kept
        // and reused by the next step when it exists.
        for (Itinerary saved : DatabaseManager.getInstance().getItineraryDao().queryBuilder()
                .where(ItineraryDao.Properties.isCurrentItinerary.eq(false)).list()) DatabaseManager.getInstance().getItineraryDao().delete(saved);
        // createNewItinerary runs only when no working itinerary exists yet; replacing its
        // destinations with an empty list then drops whatever an earlier test left in it, before A
        // is appended.
        if (itineraries.getWorkingItinerary() == null) itineraries.createNewItinerary();
        itineraries.replaceItineraryDestinations(new ArrayList<>());
        itineraries.appendRecordToItinerary(stop("A", 2500000, 12100000));
    }

    private static Itinerary saved(String name) {
        // unique() returns null when no itinerary has that name, which the rename test uses to
        // show that ITI_0 is gone.
        return DatabaseManager.getInstance().getItineraryDao().queryBuilder().where(ItineraryDao.Properties.name.eq(name)).unique();
    }

    private static List<String> names(List<RouteItem> items) {
        List<String> names = new ArrayList<>();
        for (RouteItem item : items) names.add(item.getAddress());
        return names;
    }

    private static ListView list(android.app.Activity screen) {
        ListView list = screen.findViewById(R.id.list_item_activity_dragndroplistview);
        // populateItems lays out the adapter's rows, so getChildAt and performItemClick can reach
        // them; it has to be called again after the data changes.
        shadowOf(list).populateItems();
        return list;
    }

    /** The tool bar's button of that text. */
    private static android.view.View button(android.app.Activity screen, String text) {
        return find(screen.findViewById(R.id.list_item_activity_toolbar), text);
    }

    /**
     * Depth-first search returning the first TextView, in child order, whose text equals the given
     * string exactly.
     */
    private static android.view.View find(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void saveAsTakesTheNextFreeName() {
        // ITI_0 is saved while the working itinerary holds only A; B is appended afterwards, so
        // ITI_1 holding two stops with B second shows the save took the working stops as they were
        // at save time.
        itineraries.createItinerary("ITI_0");
        itineraries.appendRecordToItinerary(stop("B", 2510000, 12110000));

        // the extras the itinerary list's save action passes
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItinerarySaveActivity.class)
                .putExtra("TopActionBarId", R.string.itinerary_mine).putExtra("free_keyboard", true);
        ItinerarySaveActivity screen = Robolectric.buildActivity(ItinerarySaveActivity.class, intent).setup().get();
        CleanEditText name = screen.findViewById(R.id.search_activity_clean_edit_text);
        assertEquals("ITI_1", name.getInputText());
        // The keyboard's done action saves under the offered name; no tool bar button is pressed.
        name.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);

        Itinerary saved = DatabaseManager.getInstance().getItineraryDao().queryBuilder()
                .where(ItineraryDao.Properties.name.eq("ITI_1")).unique();
        assertEquals(2, saved.getItems().size());
        assertEquals("B", saved.getItems().get(1).getAddress());
    }

    @Test
    public void renameRefusesAnEmptyNameAndOverwritesAfterConfirming() {
        itineraries.createItinerary("Trip");                        // holds A
        itineraries.appendRecordToItinerary(stop("B", 2510000, 12110000));
        itineraries.createItinerary("ITI_0");                       // holds A, B

        // the extras the saved itinerary's name row passes
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItineraryModifyNameActivity.class)
                .putExtra("TopActionBarId", R.string.itinerary_name).putExtra("name", "ITI_0").putExtra("free_keyboard", true);
        ItineraryModifyNameActivity screen = Robolectric.buildActivity(ItineraryModifyNameActivity.class, intent).setup().get();
        CleanEditText name = screen.findViewById(R.id.search_activity_clean_edit_text);
        // An empty name is refused without any dialog, while Trip, which is already taken, raises
        // the overwrite confirmation.
        name.setEditTextInputValue("");
        name.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(ShadowDialog.getLatestDialog());
        name.setEditTextInputValue("Trip");
        name.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, saved("Trip").getItems().size());            // not yet: the overwrite asks first
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        find(confirm.getWindow().getDecorView(), screen.getString(R.string.confirm)).performClick();

        // After the confirmation, ITI_0's stops A and B are stored under Trip in place of its
        // single stop, and ITI_0 no longer exists.
        assertNull(saved("ITI_0"));
        assertEquals(List.of("A", "B"), names(saved("Trip").getItems()));
    }

    @Test
    public void editReordersAndRemovesDestinationsOfTheWorkingItinerary() throws ReflectiveOperationException {
        itineraries.appendRecordToItinerary(stop("B", 2510000, 12110000));
        itineraries.appendRecordToItinerary(stop("C", 2520000, 12120000));
        // the extras the current itinerary's edit action passes
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItineraryDestinationEditActivity.class)
                .putExtra("TopActionBarId", R.string.itinerary_edit).putExtra("itinerary_current_page", true)
                .putExtra("is_editing", true)
                .putExtra("list_item_adapter_context_name", ListItemAdapterContext.itineraryDestinationEditContextName);
        ItineraryDestinationEditActivity screen = Robolectric.buildActivity(ItineraryDestinationEditActivity.class, intent).setup().get();
        ListView list = list(screen);

        // The listener is a private field read by reflection, so renaming it in the list class
        // makes getDeclaredField throw NoSuchFieldException.
        java.lang.reflect.Field drop = list.getClass().getDeclaredField("dropListener"); // what a drag ends in
        drop.setAccessible(true);
        ((DropListener) drop.get(list)).onDrop(2, 0);                 // C, A, B
        shadowOf(list).populateItems();
        // After the move, row 1 is A; Delete removes the selected row and Apply writes the edited
        // list to the working itinerary.
        shadowOf(list).performItemClick(1);                         // A selected
        button(screen, "Delete").performClick();
        button(screen, "Apply").performClick();

        assertEquals(List.of("C", "B"), names(itineraries.getWorkingItinerary().getItems()));
    }

    /** The current itinerary's add button opens where-to-go; its home row opens the map on the saved home, through one history record however often. */
    @Test
    public void homeFromWhereToGoOpensTheMapOnHome() {
        // saveHomeFavorite returns the saved entry, and its name is what the map's record must
        // carry as its address.
        String home = PolnavAndroidApplication.getInstance().saveHomeFavorite(stop("Home", 2505000, 12155000)).getName();
        // the extras the route menu's current-itinerary button passes
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItineraryDetailActivity.class)
                .putExtra("TopActionBarId", R.string.itinerary_current).putExtra("is_editing", false)
                .putExtra("list_item_adapter_context_name", ListItemAdapterContext.itineraryDestinationContextName);
        ItineraryDetailActivity current = Robolectric.buildActivity(ItineraryDetailActivity.class, intent).setup().get();
        current.findViewById(R.id.sort_button).performClick();
        // The intent started by the add button is read from the application's record of started
        // activities.
        Intent whereToGo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ListItemAdapterContext.whereToGoContextName, whereToGo.getStringExtra("list_item_adapter_context_name"));
        // Home is opened twice from fresh where-to-go screens built from the same intent; the
        // count below then checks that the second visit reuses the history record instead of
        // adding one.
        for (int tap = 0; tap < 2; tap++) {
            ListItemActivity screen = Robolectric.buildActivity(ListItemActivity.class, whereToGo).setup().get();
            shadowOf(list(screen)).performItemClick(0);                // the home row
            Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(home, DatabaseManager.getInstance().getRecordDao().load(map.getLongExtra("primary_key", -1)).getAddress());
        }
        assertEquals(1, DatabaseManager.getInstance().getRecordDao().queryBuilder()
                .where(com.dorritec.polnav.mobile.dao.RecordDao.Properties.name.eq(home)).count());
    }

    @Test
    public void aSavedItineraryIsLoadedForNavigation() {
        itineraries.appendRecordToItinerary(stop("B", 2510000, 12110000));
        itineraries.createItinerary("Trip");                        // A, B
        itineraries.replaceItineraryDestinations(new ArrayList<>());

        // the extras BasicActivity builds to open the user's itineraries
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListItemActivity.class)
                .putExtra("TopActionBarId", R.string.itinerary_mine)
                .putExtra("list_item_adapter_context_name", ListItemAdapterContext.itineraryContextName);
        ListItemActivity mine = Robolectric.buildActivity(ListItemActivity.class, intent).setup().get();
        // Row 0 is Trip, the only saved itinerary left after the @Before cleanup.
        shadowOf(list(mine)).performItemClick(0);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MyItineraryActivity trip = Robolectric.buildActivity(MyItineraryActivity.class, detail).setup().get();
        // stops the planner can't reach are grey; shown again once it can, the same rows are not
        int grey = androidx.core.content.ContextCompat.getColor(trip, R.color.dark_grey);
        // Child 2 of the populated list is taken as stop A's row; with routable false, its label
        // is drawn in dark_grey.
        android.widget.TextView stopA = list(trip).getChildAt(2).findViewById(R.id.list_item_view_text_label);
        assertEquals(grey, stopA.getCurrentTextColor());
        // routable is set only while the rows are rebuilt and is reset straight after, because
        // this class has no @After hook to clear it.
        EngineShadows.ShadowCRoutePlanner.routable = true;
        ((android.widget.BaseAdapter) list(trip).getAdapter()).notifyDataSetChanged();
        stopA = list(trip).getChildAt(2).findViewById(R.id.list_item_view_text_label);
        EngineShadows.ShadowCRoutePlanner.routable = false;
        assertNotEquals(grey, stopA.getCurrentTextColor());
        // Load itinerary copies Trip's stops into the working itinerary emptied above and starts
        // the current-itinerary list.
        button(trip, "Load itinerary").performClick();

        assertEquals(List.of("A", "B"), names(itineraries.getWorkingItinerary().getItems()));
        Intent current = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ListItemAdapterContext.itineraryDestinationContextName, current.getStringExtra("list_item_adapter_context_name"));
    }
}
