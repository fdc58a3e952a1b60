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
import static org.junit.Assert.assertTrue;

/** The car settings, opened from the map screen's settings action. */
@RunWith(RobolectricTestRunner.class)
public class CarSettingsTest {

    @After public void tearDown() { CarFreeDriveTest.reset(); }

    @Test
    public void muteTurnedOnFromTheCarSettingsIsStored() throws Exception {
        TestCarContext car = CarFreeDriveTest.startOnMap();
        ScreenManager screens = car.getCarService(ScreenManager.class);
        NavigationTemplate map = (NavigationTemplate) screens.getTop().onGetTemplate();
        CarFreeDriveTest.click(map.getActionStrip().getActions().get(2).getOnClickDelegate());
        assertTrue(screens.getTop() instanceof SettingsScreen);
        ListTemplate settings = (ListTemplate) CarStart.host(car).onGetTemplate();
        Row mute = (Row) settings.getSingleList().getItems().get(3);
        assertEquals(car.getString(com.dorritec.polnav.mobile.R.string.mute), mute.getTitle().toString());
        CarFreeDriveTest.click(mute.getOnClickDelegate());
        assertTrue(screens.getTop() instanceof SettingMuteScreen);
        ListTemplate muteChoice = (ListTemplate) CarStart.host(car).onGetTemplate();
        muteChoice.getSingleList().getOnSelectedDelegate().sendSelected(0, new androidx.car.app.OnDoneCallback() {});
        CarStart.host(car);
        PolnavAndroidApplication app = PolnavAndroidApplication.getInstance();
        assertTrue(app.getConfigBool(app.findConfig("mute")));
        assertTrue(screens.getTop() instanceof RootNavigationMapOnlyScreen);
    }
}
