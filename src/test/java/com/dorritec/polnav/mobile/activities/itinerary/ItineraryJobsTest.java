package com.dorritec.polnav.mobile.activities.itinerary;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.dao.Itinerary;
import com.dorritec.polnav.mobile.dao.ItineraryDao;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.views.CleanEditText;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItineraryJobsTest {

    private static PoiMarker stop(String name, int latitude, int longitude) {
        PoiMarker stop = new PoiMarker();
        stop.setAddress(name);
        stop.setIndex(5);
        stop.setPriority(latitude);
        stop.setSortOrder(longitude);
        stop.setWeight(0);
        return stop;
    }

    @Test
    public void saveAsTakesTheNextFreeName() {
        AppStart.ready();
        ItineraryManager itineraries = ItineraryManager.getInstance();
        // the saved itineraries of earlier tests go (the database file stays for the whole run); the working one is emptied
        for (Itinerary saved : DatabaseManager.getInstance().getItineraryDao().queryBuilder()
                .where(ItineraryDao.Properties.isCurrentItinerary.eq(false)).list()) DatabaseManager.getInstance().getItineraryDao().delete(saved);
        if (itineraries.getWorkingItinerary() == null) itineraries.createNewItinerary();
        itineraries.replaceItineraryDestinations(new ArrayList<>());
        itineraries.appendRecordToItinerary(stop("A", 2500000, 12100000));
        itineraries.createItinerary("ITI_0");
        itineraries.appendRecordToItinerary(stop("B", 2510000, 12110000));

        // the extras the itinerary list's save action passes
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItinerarySaveActivity.class)
                .putExtra("TopActionBarId", R.string.itinerary_mine).putExtra("free_keyboard", true);
        ItinerarySaveActivity screen = Robolectric.buildActivity(ItinerarySaveActivity.class, intent).setup().get();
        CleanEditText name = screen.findViewById(R.id.search_activity_clean_edit_text);
        assertEquals("ITI_1", name.getInputText());
        name.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);

        Itinerary saved = DatabaseManager.getInstance().getItineraryDao().queryBuilder()
                .where(ItineraryDao.Properties.name.eq("ITI_1")).unique();
        assertEquals(2, saved.getItems().size());
        assertEquals("B", saved.getItems().get(1).getAddress());
    }
}
