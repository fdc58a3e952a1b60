package com.dorritec.polnav.mobile.dao;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Favourite, history record and itinerary with destinations saved and read back through the
 * app's DAOs (pending: DaoSession needs PurchaseDao -> ItemEntity -> LuxgenVipManager in the build).
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesDataLayerTest {

    private DaoSession open() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DaoMaster.createAllTables(db, false);
        return new DaoMaster(db).newSession();
    }

    @Test
    public void favouriteRecordAndItineraryRoundTrip() {
        DaoSession session = open();

        PoiItem home = new PoiItem();
        home.setName("Home");
        home.setCount(9);
        home.setFlag(12150000);
        home.setLevel(2503000);
        session.getFavoriteDao().insertOrReplace(home);
        PoiItem favourite = session.getFavoriteDao().loadAll().get(0);
        assertEquals("Home", favourite.getName());
        assertEquals(Integer.valueOf(9), favourite.getIndex());
        assertEquals(Integer.valueOf(2503000), favourite.getLevel());

        PoiMarker record = new PoiMarker();
        record.setAddress("Station");
        record.setIndex(5);
        record.setUpdatedAt(new Date(1000L));
        session.getRecordDao().insertOrReplace(record);
        assertEquals("Station", session.getRecordDao().loadAll().get(0).getAddress());

        Itinerary itinerary = new Itinerary();
        itinerary.setName("ITI_1");
        itinerary.setArchived(false);
        session.getItineraryDao().insertOrReplace(itinerary);
        for (String name : new String[] {"A", "B"}) {
            RouteItem stop = new RouteItem();
            stop.setName(name);
            stop.setElapsed(itinerary.getItineraryId());
            session.getDestinationDao().insertOrReplace(stop);
        }
        session.clearIdentityScopes();
        Itinerary read = session.getItineraryDao().loadAll().get(0);
        List<RouteItem> items = read.getItems();
        assertEquals("ITI_1", read.getName());
        assertEquals(2, items.size());
        assertEquals("A", items.get(0).getAddress());
    }
}
