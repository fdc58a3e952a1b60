/*
 * Checks that an itinerary published over MQTT to this device's topic is saved to the database,
 * shown in a dialog and written to a file. The test runs an in-process Moquette broker on the port
 * taken from polnav.mqtt.url. It opens the itinerary list screen, reports a Wi-Fi network, enables
 * ItinerarySharingManager and waits for it to connect. A separate Paho client then publishes one
 * itinerary, and the test polls until the saved row and the dialog appear.
 * ItinerarySharingManager.INSTANCE is a singleton that outlives each test, so the teardown resets
 * it before stopping the broker.
 */
package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.activities.ListItemActivity;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.dao.Itinerary;
import com.dorritec.polnav.mobile.dao.ItineraryDao;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** A broker on this machine (the build points polnav.mqtt.url at it) delivers a shared itinerary. */
@RunWith(RobolectricTestRunner.class)
public class ItinerarySharingTest {

    /**
     * Embedded broker, started inside the test with settings built from the URL, and stopped in
     * stop().
     */
    private final Server broker = new Server();

    @After
    public void stop() {
        // The singleton keeps its enabled flag and callback between tests, so both are reset here
        // to keep later tests from inheriting a live connection or a callback into this test's
        // screen.
        ItinerarySharingManager.INSTANCE.setEnabled(false);
        ItinerarySharingManager.INSTANCE.setCallback(null);
        broker.stopServer();
    }

    @Test
    public void messageOnTheTopicSavesAnItineraryAndTellsTheScreen() throws Exception {
        // Only the port of this URL reaches the broker, with the host fixed to loopback, so the
        // broker listens where the app's client will connect.
        URI url = URI.create(System.getProperty("polnav.mqtt.url"));
        Properties settings = new Properties();
        settings.setProperty("host", "127.0.0.1");
        settings.setProperty("port", String.valueOf(url.getPort()));
        // With websockets off and persistence off, the broker has only its plain TCP listener and
        // keeps no state on disk between runs.
        settings.setProperty("websocket_port", "disabled");
        settings.setProperty("allow_anonymous", "true");
        settings.setProperty("persistence_enabled", "false");
        broker.startServer(new MemoryConfig(settings));

        AppStart.ready();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListItemActivity.class)
                .putExtra("list_item_adapter_context_name", ListItemAdapterContext.itineraryContextName);
        // setup() takes the activity through create, start and resume, so the list screen is live
        // when the message arrives.
        Robolectric.buildActivity(ListItemActivity.class, intent).setup();
        // the device is online (Wi-Fi)
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The Wi-Fi capabilities are attached to the active network, so a connectivity check sees
        // the device as online before sharing is enabled.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        ItinerarySharingManager.INSTANCE.setEnabled(true);
        ItinerarySharingManager.INSTANCE.startTimer(RuntimeEnvironment.getApplication());
        // Polls at most 100 times at 100 ms, about 10 s of wall time, because the MQTT connection
        // is made on another thread.
        for (int i = 0; i < 100 && !ItinerarySharingManager.INSTANCE.isConnected(); i++) Thread.sleep(100);
        assertTrue(ItinerarySharingManager.INSTANCE.isConnected());
        Thread.sleep(1000); // the subscription is made once connected

        // A second client id and in-memory persistence keep this publisher apart from the app's
        // own session and write no files.
        MqttClient phone = new MqttClient(url.toString(), "phone", new MemoryPersistence());
        phone.connect();
        // The topic ends in this device's UUID, so the message goes only to this app's
        // subscription. QoS 0 and retained=false mean a message sent before the subscription
        // exists would be dropped, which is why the test waits above.
        phone.publish("polstar/itinerary/uuid/android_" + MobileApplication.deviceUuid, ("{\"id\":7,\"itineraryName\":\"Coast\",\"itineraries\":["
                + "{\"title\":\"Harbour\",\"subTitle\":\"Pier 2\",\"longitude\":120.28,\"latitude\":22.62,\"navLongitude\":120.28,\"navLatitude\":22.62,\"customStartVoice\":\"\",\"customArrivalVoice\":\"\"}]}").getBytes("UTF-8"), 0, false);
        phone.disconnect();
        // Each round sleeps on wall time for the MQTT thread and then runs the app's queued work,
        // for at most 50 rounds.
        List<Itinerary> saved = null;
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            AppStart.run(100);
            // In the LIKE pattern only % is a wildcard, so this matches names that begin with "["
            // and end in "]Coast", such as "[x]Coast".
            saved = DatabaseManager.getInstance().getItineraryDao().queryBuilder().where(ItineraryDao.Properties.name.like("[%]Coast")).list();
            if (!saved.isEmpty() && ShadowDialog.getLatestDialog() != null) break;
        }
        assertEquals(1, saved.size());
        // The item's address comes from the payload's "title" field, "Harbour", not from
        // "subTitle".
        assertEquals("Harbour", saved.get(0).getItems().get(0).getAddress());
        assertNotNull(ShadowDialog.getLatestDialog());
        // the message is kept where the itinerary list's detail view reads it
        assertEquals(1, new File(MobileApplication.filesDirPath, "TransferredItinerary").list().length);
    }
}
