/*
 * Opens the settings screens the way the app's navigation does. It checks that choices made there
 * are stored in the configuration table and, where asserted, handed to the engine's common
 * configuration. The helpers build each row through the list adapter, find a row by its string's
 * text, tap it and build the ListItemActivity it starts, so nested groups are reached by chaining
 * open calls. Stored values are read back from DbConfigDao by key with saved(). Purchases and
 * installed maps are set directly on PurchaseInfoManager records, with the map cache refreshed,
 * before the settings screen is opened.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.DbConfigDao;
import com.dorritec.polnav.mobile.dao.ItemEntity;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Every test calls AppStart.ready() before any settings screen is built.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** The settings list as NaviViewLayer opens it. */
    static ListItemActivity openSettings() {
        // The extras pick the configuration adapter context, the Root group and the Configuration
        // pair, and leave the quick action bar enabled.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListItemActivity.class)
                .putExtra("TopActionBarId", R.string.configuration_simple)
                .putExtra("list_item_adapter_context_name", ListItemAdapterContext.configurationContextName)
                .putExtra("element_group_name", "Root")
                .putExtra("element_pair_name", "Configuration")
                .putExtra("not_display_quick_actionbar", false);
        return Robolectric.buildActivity(ListItemActivity.class, intent).setup().get();
    }

    /** The row showing the text of the string id, or -1. */
    static int row(ListItemActivity list, int label) {
        // Rows are built through the adapter rather than taken from the laid-out children, so rows
        // beyond the visible area are found too. The first row containing the text wins.
        ListView view = list.findViewById(R.id.list_item_activity_dragndroplistview);
        for (int i = 0; i < list.adapter.getCount(); i++) {
            if (ListItemActivityTest.findText(list.adapter.getView(i, null, view), list.getString(label)) != null) return i;
        }
        return -1;
    }

    /** Taps the row and opens the screen it starts. */
    static ListItemActivity open(ListItemActivity list, int label) {
        // The started screen is taken to be a ListItemActivity; unlike the other tests' helpers,
        // nothing checks its class.
        tap(list, label);
        Intent next = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(ListItemActivity.class, next).setup().get();
    }

    static View tap(ListItemActivity list, int label) {
        ListView view = list.findViewById(R.id.list_item_activity_dragndroplistview);
        int position = row(list, label);
        // A fresh row view is built from the adapter for the click and returned, so callers can
        // look inside it.
        View item = list.adapter.getView(position, null, view);
        view.performItemClick(item, position, position);
        return item;
    }

    /**
     * Returns the view itself when it already has the type; otherwise it returns the first match
     * in depth-first order, or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads the value stored for one key in the configuration table; unique() expects a single row
     * for that key.
     */
    static String saved(String key) {
        return DatabaseManager.getInstance().getDbConfigDao().queryBuilder()
                .where(DbConfigDao.Properties.key.eq(key)).unique().getValue();
    }

    @Test
    public void switchSeekBarAndResetAreSavedAndApplied() {
        AppStart.ready();
        PolnavAndroidApplication engine = PolnavAndroidApplication.getInstance();
        ListItemActivity settings = openSettings();
        ListItemActivity volume = open(settings, R.string.setting_volume_control);

        // the mute switch: saved and handed to the engine's settings
        ListView list = volume.findViewById(R.id.list_item_activity_dragndroplistview);
        // Clicking the switch toggles it from off to on, which stores ON for mute and sets the
        // engine's mute flag.
        find(volume.adapter.getView(row(volume, R.string.mute), null, list), CompoundButton.class).performClick();
        assertEquals("ON", saved("mute"));
        assertTrue(engine.getCommonConfigures().isMuted());

        // the volume seek bar
        find(volume.adapter.getView(row(volume, R.string.volume), null, list), SeekBar.class).setProgress(35);
        assertEquals("35", saved("volume"));
        assertEquals(35, engine.getCommonConfigures().getVolumeValue());

        // reset to factory settings, confirmed: the layout's values come back
        ListItemActivity system = open(settings, R.string.system_setting);
        tap(system, R.string.reset_to_factory_setting);
        // The reset takes effect only once the dialog's confirm button is clicked. Afterwards mute
        // is back to OFF and volume to 80.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals("OFF", saved("mute"));
        assertEquals("80", saved("volume"));
        assertFalse(engine.getCommonConfigures().isMuted());
    }

    @Test
    public void optionAndMultiSelectAreSaved() {
        AppStart.ready();
        ListItemActivity settings = openSettings();
        ListItemActivity mapView = open(settings, R.string.map_view);
        // Groups nest: day and night mode is opened from the map view screen, not from the root.
        ListItemActivity dayNight = open(mapView, R.string.day_night_mode);
        tap(dayNight, R.string.night);
        // Night is stored as the option value 2.
        assertEquals("2", saved("day_night_mode"));

        // the quick menu holds six of six: a seventh is refused, a picked one comes off
        ListItemActivity quickMenu = open(settings, R.string.root_quick_menu);
        // The menu already holds six entries, so picking gps_info is refused and it does not
        // appear in the saved list.
        tap(quickMenu, R.string.gps_info);
        assertFalse(saved("quick_menu").contains("gps_info"));
        // Parking is already picked, so tapping it removes it. Six entries minus parking leave the
        // five names below, in their stored order.
        tap(quickMenu, R.string.parking);
        assertEquals("gas_station,restaurant,favorite,go_home,nearby", saved("quick_menu"));
    }

    @Test
    public void simpleModeHidesAdvancedRowsAndUnpaidShowsNoModeSwitch() {
        AppStart.ready();
        ListItemActivity settings = openSettings();
        // Without the advanced mode bought, the quick action bar offers no items, so there is no
        // mode switch.
        assertEquals(0, settings.quickActionBar.getActionItemCount());
        ListItemActivity mapView = open(settings, R.string.map_view);
        assertTrue(row(mapView, R.string.auto_zoom) >= 0);
        // In simple mode (config_mode 0), auto zoom is listed but icon size and 3D display are
        // not.
        assertEquals(-1, row(mapView, R.string.icon_size));
        assertEquals(-1, row(mapView, R.string.display_3d));
        assertEquals("0", saved("config_mode"));
    }

    @Test
    public void eachGroupOpensAndTheAboutGroupShowsTheVersion() throws Exception {
        AppStart.ready();
        ListItemActivity settings = openSettings();
        // (map selection lists the installed maps: none here, so it does not open)
        StringBuilder empty = new StringBuilder();
        for (int group : new int[] {R.string.map_view, R.string.layer_display, R.string.route_plan, R.string.setting_volume_control,
                R.string.speed_alert, R.string.root_quick_menu, R.string.system_setting, R.string.root_about_polnav}) {
            // Each open taps the root list again and builds a fresh screen for that group.
            if (open(settings, group).adapter.getCount() == 0) empty.append(settings.getString(group)).append('|');
        }
        assertEquals("", empty.toString());

        ListItemActivity about = open(settings, R.string.root_about_polnav);
        // The expected version is read from the package manager for the running package.
        String version = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
        ListView list = about.findViewById(R.id.list_item_activity_dragndroplistview);
        assertTrue(ListItemActivityTest.findText(about.adapter.getView(row(about, R.string.app_version), null, list), version) != null);
    }

    @Test
    public void boughtAdvancedModeIsOfferedAndShowsItsRows() {
        AppStart.ready();
        // advanced mode bought, as the billing restore records it (the test's own call)
        PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("advanced_mode").getPrimaryItem().getPurchase().setFallback(1);
        ListItemActivity settings = openSettings();
        // With the purchase set, the quick action bar offers two items.
        assertEquals(2, settings.quickActionBar.getActionItemCount());
        // The bar shows its items in a popup window, read back as the latest popup, where the
        // advanced mode entry is clicked.
        settings.quickActionBar.show(settings.findViewById(R.id.list_item_activity_dragndroplistview));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListItemActivityTest.findText(popup, settings.getString(R.string.advanced_mode)).performClick();
        // Advanced mode is stored as config_mode 1, after which the map view group lists icon
        // size.
        assertEquals("1", saved("config_mode"));
        ListItemActivity mapView = open(settings, R.string.map_view);
        assertTrue(row(mapView, R.string.icon_size) >= 0);
    }

    @Test
    public void theMapSelectionGroupListsTheInstalledMap() {
        AppStart.ready();
        // the map installed, and the map cache refreshed as UpdateManager does after an install
        PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm").getRecord().setScore(1);
        MobileApplication.refreshMapCache();
        ListItemActivity mapSelection = open(openSettings(), R.string.map_selection);
        ListView list = mapSelection.findViewById(R.id.list_item_activity_dragndroplistview);
        assertEquals(1, mapSelection.adapter.getCount());
        assertTrue(ListItemActivityTest.findText(mapSelection.adapter.getView(0, null, list), mapSelection.getString(R.string.map_taiwan_rm_TW)) != null);
    }

    @Test
    public void aboutMapInformationListsTheInstalledMapWithItsVersion() {
        AppStart.ready();
        // the map bought (the test's own call) and installed, the map cache refreshed as UpdateManager does after an install
        PurchaseInfo map = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm");
        map.getPrimaryItem().getPurchase().setFallback(1);
        map.getRecord().setScore(1);
        // The label set on the record is the text the map's details screen is expected to show in
        // its first row.
        map.getRecord().setLabel("Taiwan.CT@2026H1");
        MobileApplication.refreshMapCache();
        // Map information is reached through two nested groups: about, then map information.
        ListItemActivity mapInfo = open(open(openSettings(), R.string.root_about_polnav), R.string.mapinfogroup);
        ListItemActivity details = open(mapInfo, R.string.map_taiwan_rm);
        ListView list = details.findViewById(R.id.list_item_activity_dragndroplistview);
        assertTrue(ListItemActivityTest.findText(details.adapter.getView(0, null, list), "Taiwan.CT@2026H1") != null);
    }

    @Test
    public void theSynthesizedVoiceChosenInSoundSpeaksTheMapsGuidance() throws Exception {
        AppStart.ready();
        // the voice and its model installed, the voice bought (the test's own call)
        new File(MobileApplication.dataPath + "Sound/ChineseTTS").mkdirs();
        new File(MobileApplication.dataPath + "TTS/VitsTwDorritec").mkdirs();
        new File(MobileApplication.dataPath + "TTS/VitsTwDorritec/vits-tw-dorritec.onnx").createNewFile();
        ItemEntity voice = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("tts_chinese_NUANCE").getPrimaryItem().getPurchase();
        voice.setFallback(1);
        // The purchase is also written to the purchase table, not only set on the in-memory item.
        DatabaseManager.getInstance().getPurchaseDao().insertOrReplace(voice);

        // The path is settings, then volume control, then voice language, where the voice is
        // picked. The value saved for it matches the Sound folder name created above.
        tap(open(open(openSettings(), R.string.setting_volume_control), R.string.voice_language), R.string.tts_chinese_NUANCE);
        assertEquals("ChineseTTS", saved("voice_language"));
        // the map started next hands the engine's guidance to the synthesized voice
        Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("map_home_action", true)).setup();
        assertTrue(MobileApplication.getInstance().isTtsSetUp());
    }

    @Test
    public void chosenMapsAreSavedAsSelectMapWithinTheSizeLimit() {
        AppStart.ready();
        // the map installed (status 1), its size within the limit
        ScheduleEntry record = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm").getRecord();
        record.setScore(1);
        // ownerId carries the map's size in bytes here; 300 000 000 is below the 4 264 814 182
        // byte limit.
        record.setOwnerId(300_000_000L);
        // The screen is built after the record is set, so its starting selection already includes
        // this map.
        SelectMapActivity screen = Robolectric.buildActivity(SelectMapActivity.class).setup().get();
        // an empty selection starts with the allowed maps
        assertEquals("map_taiwan_rm", saved("select_map"));

        ListView list = screen.findViewById(R.id.list_item_activity_dragndroplistview);
        // Tapping the only row unchecks the map, which leaves an empty selection.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("", ConfigManager.getInstance().findConfig("Configuration", "select_map").getValue());

        // now over the size limit (4 264 814 182 bytes): checking it again is refused
        record.setOwnerId(5_000_000_000L);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(screen.getString(R.string.select_map_activity_toast_over_max), ShadowToast.getTextOfLatestToast());
        assertEquals("", ConfigManager.getInstance().findConfig("Configuration", "select_map").getValue());

        // Next in the toolbar finishes the screen with RESULT_OK and the selected map list, which
        // is empty here.
        ListItemActivityTest.findText(screen.findViewById(R.id.list_item_activity_toolbar), screen.getString(R.string.next)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getStringArrayListExtra("selected_map_list").isEmpty());
    }
}
