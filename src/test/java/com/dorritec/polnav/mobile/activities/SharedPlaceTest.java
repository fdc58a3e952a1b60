package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.ThirdPartyRequest;
import com.dorritec.polnav.mobile.util.ShareLocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A place shared to the app (a map link whose text holds the coordinate, or a geo: URI) reaches the loading screen
 * while the app runs, the map screen offers it in its request dialog, and Confirm opens the map on it; no network is used.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedPlaceTest {

    @After
    public void forgetRequest() {
        ReflectionHelpers.setStaticField(ThirdPartyRequest.class, "instance", null);
        ReflectionHelpers.setStaticField(ShareLocationManager.class, "instance", null);
    }

    /**
     * The loading screen gets the intent while the app already runs (not the task root): it records the request,
     * and the map screen opens as it does once the app has started.
     */
    private static HomeActivity shareToRunningApp(Intent intent) throws InterruptedException {
        AppStart.ready();
        ActivityController<LoadingScreenActivity> loading = Robolectric.buildActivity(LoadingScreenActivity.class, intent);
        shadowOf(loading.get()).setIsTaskRoot(false);
        loading.create();
        assertTrue(loading.get().isFinishing());
        HomeActivity map = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("map_home_action", true)).setup().get();
        AppStart.run(500);
        return map;
    }

    /** Confirms the request dialog: the map opens on the saved point; returns its place title. */
    private static String confirmedPlaceTitle(HomeActivity home) {
        assertTrue(requestMessage().getRootView().findViewById(R.id.call_by_app_dialog_confirm).performClick());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), next.getComponent().getClassName());
        PolnavMapActivity place = Robolectric.buildActivity(PolnavMapActivity.class, next).setup().get();
        return ((TextView) place.findViewById(R.id.map_view_point_info_text)).getText().toString();
    }

    private static TextView requestMessage() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.call_by_app_dialog_msg) != null) return dialog.findViewById(R.id.call_by_app_dialog_msg);
        }
        throw new AssertionError("no request dialog");
    }

    @Test
    public void sharedMapLinkIsOfferedOnTheMap() throws Exception {
        HomeActivity home = shareToRunningApp(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Taipei 101")
                .putExtra(Intent.EXTRA_TEXT, "https://maps.app.goo.gl/x?q=25.03396,121.56447"));
        assertEquals("Taipei 101", requestMessage().getText().toString());
        assertEquals(2503396, ThirdPartyRequest.getInstance().getXCoord());  // latitude
        assertEquals(12156447, ThirdPartyRequest.getInstance().getYCoord());
        assertEquals("Taipei 101", confirmedPlaceTitle(home));
    }

    @Test
    public void geoUriIsOfferedOnTheMapAtItsCoordinate() throws Exception {
        HomeActivity home = shareToRunningApp(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:25.03396,121.56447")));
        assertEquals("E121.56447° , N25.03396°", requestMessage().getText().toString());
        assertEquals(2503396, ThirdPartyRequest.getInstance().getXCoord());
        assertEquals(12156447, ThirdPartyRequest.getInstance().getYCoord());
        assertEquals("E 121.56447° , N 025.03396°", confirmedPlaceTitle(home));
    }
}
