/*
 * Each test starts the app through AppStart.ready and requires its data to be ready before
 * writing. A record helper builds PoiMarkers with latitude in priority and longitude in sort
 * order. Writes go through the engine, ItineraryManager or ConfigManager. Reads go through DAOs
 * after reopen opens the database again on the DatabaseManager singleton.
 */
package com.dorritec.polnav.mobile.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.quickdialog.Configs;

import java.util.List;

import org.junit.Before;
import com.dorritec.polnav.mobile.AppStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start opens PolnavDatabase.sqlite under its data path (the test's files folder); a
 * favourite, a history record, an itinerary with destinations and a setting are saved through the
 * app's own managers and read back after the database is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesDataLayerTest {

    private MobileApplication app;

    @Before
    public void startDatabase() {
        app = AppStart.ready();
        // The tests below need the database the start opened; this fails early if it did not.
        assertTrue(app.isDataReady());
    }

    private DatabaseManager reopen() {
        // Opening again must succeed, so the reads come from the stored database and not from
        // objects still held in memory.
        assertTrue(DatabaseManager.getInstance().openDatabase(app));
        return DatabaseManager.getInstance();
    }

    /**
     * Latitude goes in priority and longitude in sortOrder; index and weight are 0.
     */
    private static PoiMarker record(String name, int latitude, int longitude) {
        PoiMarker record = new PoiMarker();
        record.setAddress(name);
        record.setIndex(0);
        record.setPriority(latitude);
        record.setSortOrder(longitude);
        record.setWeight(0);
        return record;
    }

    @Test
    public void favouriteIsSavedAndReadBack() {
        // Returns the existing engine singleton or creates one for the app, with 800 and 480.
        PolnavAndroidApplication engine = PolnavAndroidApplication.getOrCreateInstance(app, 800, 480);
        PoiMarker station = record("Station", 2503000, 12150000);
        station.setName("Station Hall");
        engine.findOrCreateFavorite(station);

        List<PoiItem> favourites = reopen().getFavoriteDao().loadAll();
        assertEquals(1, favourites.size());
        assertEquals("Station", favourites.get(0).getAddress());
        // The marker's name is read back as the favourite's subtitle.
        assertEquals("Station Hall", favourites.get(0).getSubtitle());
        assertEquals(Integer.valueOf(2503000), favourites.get(0).getPriority());
        // The favourite keeps latitude in priority but longitude in flag, not in sortOrder as on
        // the marker: 12150000 comes back from getFlag.
        assertEquals(Integer.valueOf(12150000), favourites.get(0).getFlag());
    }

    @Test
    public void historyRecordIsSavedAndReadBack() {
        PolnavAndroidApplication engine = PolnavAndroidApplication.getOrCreateInstance(app, 800, 480);
        engine.saveHistory(record("Museum", 2504000, 12151000));

        List<PoiMarker> records = reopen().getRecordDao().loadAll();
        assertEquals(1, records.size());
        assertEquals("Museum", records.get(0).getAddress());
        // The history record keeps the longitude in sortOrder, as record set it.
        assertEquals(Integer.valueOf(12151000), records.get(0).getSortOrder());
    }

    @Test
    public void itineraryWithDestinationsIsSavedAndReadBack() {
        ItineraryManager itineraries = ItineraryManager.getInstance();
        // A new itinerary is started, the two records are appended in order, and createItinerary
        // saves it under the name "Trip".
        itineraries.createNewItinerary();
        itineraries.appendRecordToItinerary(record("A", 2500000, 12100000));
        itineraries.appendRecordToItinerary(record("B", 2510000, 12110000));
        itineraries.createItinerary("Trip");

        Itinerary trip = reopen().getItineraryDao().queryBuilder()
                .where(ItineraryDao.Properties.name.eq("Trip")).unique();
        List<RouteItem> stops = trip.getItems();
        // Both stops come back in the order they were appended, A then B.
        assertEquals(2, stops.size());
        assertEquals("A", stops.get(0).getAddress());
        assertEquals("B", stops.get(1).getAddress());
    }

    @Test
    public void settingIsSavedAndReadBack() {
        Config orientation = ConfigManager.getInstance().getConfigs(ConfigManager.CONFIGURATION_PAGE).findByKey("map_orientation");
        orientation.setValue("1");
        // The value is set and the config marked with dirty state 3 before refresh on the same
        // configuration page.
        orientation.setDirtyState(3);
        ConfigManager.getInstance().getConfigs(ConfigManager.CONFIGURATION_PAGE).refresh();

        // The configs are loaded again through a DbConfigDao from the reopened database, so the
        // "1" must have been stored.
        Configs reloaded = ConfigManager.getInstance().loadConfigurationPair(app, reopen().getDbConfigDao()).getConfigs();
        assertEquals("1", reloaded.findByKey("map_orientation").getValue());
    }
}
