package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.dao.PurchaseDataDao;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapInfoTest {

    @Test
    public void removingAnInstalledMapMarksItAndAsksForARestart() {
        AppStart.ready();
        // the map as a finished download leaves it: installed (status 1)
        ScheduleEntry record = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm").getRecord();
        record.setScore(1);
        DatabaseManager.getInstance().getPurchaseDataDao().insertOrReplace(record);

        // the extras the purchased list passes for a catalogue entry
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapInfoActivity.class)
                .putExtra("purchase_info_unique_name", "map_taiwan_rm").putExtra("purchase_item_type", 0);
        MapInfoActivity screen = Robolectric.buildActivity(MapInfoActivity.class, intent).setup().get();

        ListItemActivityTest.findText(screen.findViewById(R.id.map_info_toolbar), screen.getString(R.string.purchase_remove_update)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();

        ScheduleEntry saved = DatabaseManager.getInstance().getPurchaseDataDao().queryBuilder()
                .where(PurchaseDataDao.Properties.name.eq("map_taiwan_rm")).unique();
        assertTrue(saved.getActive());
        assertEquals(1001, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
