/*
 * Binds DrabeFenManager to an in-process service that Robolectric's package manager registers
 * under the in-car app's bind action, and checks that the manager's state follows what the service
 * reports. Each report is a direct call on the service object, and the assertions read the new
 * state right after it. Audio-blocked reports also switch the engine voice's mute flag, which the
 * test reads through ShadowPolnavApplication. setUp runs tearDown first, so the manager singleton
 * starts null even if an earlier test left one.
 */
package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.nativestub.EngineShadows.ShadowPolnavApplication;
import com.dorritec.polnav.standin.InCarServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The other app's in-car service (a stand-in here), bound when the navigation starts: its states and the audio context. */
@RunWith(RobolectricTestRunner.class)
public class DrabeFenJobsTest {
    private final InCarServiceStandIn service = new InCarServiceStandIn();

    /** The in-car app installed on the phone, its service answering the bind action. */
    @Before
    public void setUp() {
        tearDown();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName("com.drabefen.android", "com.drabefen.android.CommonApiService");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The service entry and an intent filter for the bind action make the bind intent resolve
        // to this component.
        packages.addServiceIfNotPresent(component);
        packages.addIntentFilterForService(component, new IntentFilter("com.drabefen.android.service.BIND"));
        // Any bind to the component gets this object's binder back.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(DrabeFenManager.class, "instance", null);
    }

    @Test
    public void statesFollowTheServiceAndPlaybackUpdatesTheAudioContext() throws Exception {
        // ready() starts the app, which binds the service; the application's shadow exposes the
        // voice mute flag.
        ShadowPolnavApplication voice = Shadow.extract(AppStart.ready().getPolnavApp());
        // Idling the main looper delivers the bind, after which the service has received the
        // registration.
        shadowOf(Looper.getMainLooper()).idle();
        DrabeFenManager car = DrabeFenManager.getInstance();
        assertEquals(MobileApplication.appPackageName, service.registeredPackage);

        service.reportSession(true);
        service.reportReady(true);
        service.reportVoice(true);
        service.reportVoiceControl(2);
        assertTrue(car.isSessionActive());
        assertTrue(car.isReady());
        assertTrue(car.isVoiceReady());

        service.reportAudioBlocked(true);
        assertTrue(car.isAudioBlocked());
        // Blocked audio mutes the engine voice, and unblocking unmutes it.
        assertTrue(voice.mute);
        service.reportAudioBlocked(false);
        assertFalse(car.isAudioBlocked());
        assertFalse(voice.mute);

        ListenerManager.getInstance().notifyAudioPlayStart(); // the engine starts and ends speaking
        ListenerManager.getInstance().notifyAudioPlayEnd();
        // The start and end of speech reach the service as audio context true, then false.
        assertEquals(Arrays.asList(true, false), service.audioContexts);
    }

    @Test
    public void aBlockedManufacturerIsNotBound() {
        // With this manufacturer set, ready() neither registers with the service nor leaves a
        // bound connection.
        ShadowBuild.setManufacturer("HTC");
        AppStart.ready();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.registeredPackage);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
