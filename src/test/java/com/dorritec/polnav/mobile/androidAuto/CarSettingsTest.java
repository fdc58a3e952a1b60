/*
 * Drives the car settings the way a driver would, from the map screen. Each test opens settings
 * through the map's action strip and taps a row or toggle by its position. It feeds a choice to
 * the list's selection delegate and lets CarStart.host settle the screen stack. It then checks
 * both the stored config through PolnavAndroidApplication and which screen ends up on top. Rows
 * and actions are found only by index, so reordering the settings list, the route options list or
 * an action strip breaks these tests even when behaviour is unchanged.
 */
package com.dorritec.polnav.mobile.androidAuto;

import androidx.car.app.ScreenManager;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.testing.TestCarContext;

import com.dorritec.polnav.mobile.androidAuto.nav.SettingMuteScreen;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The car settings, opened from the map screen's settings action. */
@RunWith(RobolectricTestRunner.class)
public class CarSettingsTest {

    /**
     * Runs after every test, so each test calls CarFreeDriveTest.startOnMap on whatever
     * CarFreeDriveTest.reset leaves behind.
     */
    @After public void tearDown() { CarFreeDriveTest.reset(); }

    /** The map screen's settings action, then the settings list. */
    private static ListTemplate openSettings(TestCarContext car) throws Exception {
        // The cast only holds while the map's NavigationTemplate is the top screen's template; any
        // other screen on top throws ClassCastException here.
        NavigationTemplate map = (NavigationTemplate) car.getCarService(ScreenManager.class).getTop().onGetTemplate();
        // Index 2 of the map's action strip is taken to be the settings action, so adding or
        // reordering actions there opens something else.
        CarFreeDriveTest.click(map.getActionStrip().getActions().get(2).getOnClickDelegate());
        // CarStart.host resumes the new top screen and asks again for templates until the top
        // stops changing. The settings list is the template of whatever screen is then on top.
        return (ListTemplate) CarStart.host(car).onGetTemplate();
    }

    @Test
    public void muteTurnedOnFromTheCarSettingsIsStored() throws Exception {
        TestCarContext car = CarFreeDriveTest.startOnMap();
        ScreenManager screens = car.getCarService(ScreenManager.class);
        ListTemplate settings = openSettings(car);
        assertTrue(screens.getTop() instanceof SettingsScreen);
        // Row 3 is taken as the mute row; the next assertion checks its title against the string
        // resource, so a reordered list fails there instead of tapping the wrong setting.
        Row mute = (Row) settings.getSingleList().getItems().get(3);
        assertEquals(car.getString(com.dorritec.polnav.mobile.R.string.mute), mute.getTitle().toString());
        CarFreeDriveTest.click(mute.getOnClickDelegate());
        assertTrue(screens.getTop() instanceof SettingMuteScreen);
        ListTemplate muteChoice = (ListTemplate) CarStart.host(car).onGetTemplate();
        // Index 0 is the choice that the assertion below expects to turn mute on; the empty
        // OnDoneCallback ignores the delegate's completion.
        muteChoice.getSingleList().getOnSelectedDelegate().sendSelected(0, new androidx.car.app.OnDoneCallback() {});
        // Lets the host settle the screens the selection pushed or popped before the stored value
        // and the top screen are checked; the returned screen is not used.
        CarStart.host(car);
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        assertTrue(app.getConfigBool(app.findConfig("mute")));
        // After a choice the car returns all the way to the map screen, not to the settings list.
        assertTrue(screens.getTop() instanceof RootNavigationMapOnlyScreen);
    }

    /** Map orientation from the car settings: the chosen 2D heading-up view is stored and the car is back on the map. */
    @Test
    public void mapOrientationChosenInTheCarSettingsIsStored() throws Exception {
        TestCarContext car = CarFreeDriveTest.startOnMap();
        ScreenManager screens = car.getCarService(ScreenManager.class);
        ListTemplate settings = openSettings(car);
        // Row 1 of the settings list is expected to open the map orientation screen.
        CarFreeDriveTest.click(((Row) settings.getSingleList().getItems().get(1)).getOnClickDelegate());
        assertTrue(screens.getTop() instanceof MapOrientationSettingScreen);
        ListTemplate orientations = (ListTemplate) CarStart.host(car).onGetTemplate();
        // Item 1 is checked by title to be the 2D heading-up view before it is selected. Index 1
        // then shows up as the stored value "1".
        assertEquals(car.getString(com.dorritec.polnav.mobile.R.string.two_d_head),
                ((Row) orientations.getSingleList().getItems().get(1)).getTitle().toString());
        orientations.getSingleList().getOnSelectedDelegate().sendSelected(1, new androidx.car.app.OnDoneCallback() {});
        // Selection effects reach the screen stack only after the host runs, so this call comes
        // before the top-screen assertion.
        CarStart.host(car);
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        assertEquals("1", app.getConfigValueByMode(app.findConfig("map_orientation")));
        assertTrue(screens.getTop() instanceof RootNavigationMapOnlyScreen);
    }

    /** Route options: an avoid toggle flipped before choosing a plan style still shows on when the list closes, and Apply stores it. */
    @Test
    public void avoidToggleKeepsItsStateAcrossThePlanStyleList() throws Exception {
        TestCarContext car = CarFreeDriveTest.startOnMap();
        ScreenManager screens = car.getCarService(ScreenManager.class);
        ListTemplate settings = openSettings(car);
        // Row 0 of the settings list opens the route options screen.
        CarFreeDriveTest.click(((Row) settings.getSingleList().getItems().get(0)).getOnClickDelegate());
        assertTrue(screens.getTop() instanceof RouteOptionScreen);
        ListTemplate options = (ListTemplate) CarStart.host(car).onGetTemplate();
        // Row 1 of the options holds the avoid toggle, stored below under the "avoid_trail" key.
        // It must start off for the flip to be visible.
        androidx.car.app.model.Toggle trail = ((Row) options.getSingleList().getItems().get(1)).getToggle();
        assertFalse(trail.isChecked());
        // The toggle is flipped before the plan style list opens, which is the state the test
        // checks survives that list.
        trail.getOnCheckedChangeDelegate().sendCheckedChange(true, new androidx.car.app.OnDoneCallback() {});
        // Row 0 of the options opens the plan style list.
        CarFreeDriveTest.click(((Row) options.getSingleList().getItems().get(0)).getOnClickDelegate());
        ListTemplate styles = (ListTemplate) CarStart.host(car).onGetTemplate();
        styles.getSingleList().getOnSelectedDelegate().sendSelected(1, new androidx.car.app.OnDoneCallback() {});
        // Selecting a style pops back to the route options screen; the host returns the settled
        // top, so this checks the pop.
        assertTrue(CarStart.host(car) instanceof RouteOptionScreen);
        // The options template taken before the style list is an old snapshot; the screen is asked
        // again so the toggle reflects its current state.
        options = (ListTemplate) screens.getTop().onGetTemplate();
        assertTrue(((Row) options.getSingleList().getItems().get(1)).getToggle().isChecked());
        // Action 0 of the options' action strip is Apply; only after it is clicked is the avoid
        // value expected in the config.
        CarFreeDriveTest.click(options.getActionStrip().getActions().get(0).getOnClickDelegate());
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        assertEquals("ON", app.getConfigValueByMode(app.findConfig("avoid_trail")));
    }
}
