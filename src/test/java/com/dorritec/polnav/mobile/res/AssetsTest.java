/*
 * Loads the bundled asset files through the managers the app reads them with, and checks sample
 * answers. From the map version config these are brand icons, language, app-link coverage and map
 * currency dates. The purchase catalogue and a layout pair come after. The first test needs no app
 * start; the second starts the app first, because the catalogue reads each item's purchase state
 * from the database.
 */
package com.dorritec.polnav.mobile.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.MapVersionConfig;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The asset files parse with the code that reads them and give it the data its rules work on. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

    @Test
    public void mapVersionFilesAnswerTheChecksThatReadThem() throws Exception {
        MapVersionConfig config = MapVersionConfig.getInstance();
        ArrayList<Integer> icons = new ArrayList<>();
        // getBrandIcons appends to the list it is given, so the second call is checked by the size
        // staying at two.
        config.getBrandIcons("Taiwan_RM", 1, 9, icons);
        assertEquals(Arrays.asList(70201, 70202), icons);
        config.getBrandIcons("Taiwan_RM", 2, 9, icons); // an unknown fuel adds nothing
        assertEquals(2, icons.size());

        assertEquals("zh_TW", config.getPolnavLanguage("Taiwan_RM"));
        // A map folder that the file does not list gives null.
        assertNull(config.getPolnavLanguage("Nowhere"));

        // by map folder, or by a point inside a supported map's box (edges inclusive)
        assertTrue(config.isAppLinkSupported("Taiwan_RM", 0, 0));
        // For an unlisted folder the point alone decides; the x values 11900000 and 11899999 lie
        // one unit apart, probing a box edge.
        assertTrue(config.isAppLinkSupported("Other", 11900000, 2550000));
        assertFalse(config.isAppLinkSupported("Other", 11899999, 2300000));

        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        assertTrue(config.isMotorMapUpToDate("map_taiwan_rm", day.parse("2024/06/30")));
        assertFalse(config.isMotorMapCurrent("map_taiwan_rm", day.parse("2024/06/29")));
        // A map name the file does not list is never up to date here, even for a late date.
        assertFalse(config.isMotorMapUpToDate("map_other", day.parse("2030/01/01")));
        // Speed camera data has its own date, checked just on each side of it.
        assertTrue(config.isSpeedCameraMapUpToDate("map_taiwan_rm", day.parse("2024/04/01")));
        assertFalse(config.isSpeedCameraMapUpToDate("map_taiwan_rm", day.parse("2024/03/30")));
    }

    @Test
    public void purchaseCatalogueAndLayoutsParse() {
        AppStart.ready(); // the catalogue reads each item's purchase state from the database
        Context context = RuntimeEnvironment.getApplication();
        // Success comes back as a boolean, and the manager singleton then holds the catalogue for
        // getPurchaseInfo.
        assertTrue(PurchaseInfoManager.getInstance().loadPurchaseInfo(context));
        assertNotNull(PurchaseInfoManager.getInstance().getPurchaseInfo());
        assertNotNull(ConfigManager.getInstance().loadLayoutPair(context, "Purchase"));
    }
}
