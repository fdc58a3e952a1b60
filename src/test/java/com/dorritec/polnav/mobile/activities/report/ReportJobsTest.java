/*
 * Checks that the POI error report form posts its fields as JSON to a local HTTP server and closes
 * once that server answers with status "0". The setup starts the server and points the
 * "polnav.server" property at it before the app's start-up runs. The teardown restores the
 * property's earlier value and stops the server. The test registers the answer at the report
 * request's path, then fills and submits the form opened by an intent carrying the place's
 * details. It runs the app until the activity finishes and then checks the recorded request.
 */
package com.dorritec.polnav.mobile.activities.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.ServerApiManager;
import com.dorritec.polnav.standin.LocalHttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Report a POI error: the form's fields posted to the app's API server stand-in, and its answer shown. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {
    private LocalHttpServer server;

    private final String unserved = System.getProperty("polnav.server");  // surefire's: a local port where nothing listens

    @Before public void setUp() throws Exception {
        server = new LocalHttpServer().start();
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
    }

    @After public void tearDown() {
        System.setProperty("polnav.server", unserved);
        server.stop();
    }

    @Test
    public void poiReportIsPostedWithItsFieldsAndAnAcceptedReportClosesTheForm() throws Exception {
        // The request URL begins with the server's URL, so cutting that prefix leaves the path and
        // query the server matches requests on.
        String path = ServerApiManager.getInstance().getRequestUrl(3).substring(server.url().length());
        server.put(path, "application/json", "{\"msg\":{\"status\":\"0\"}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), POIReportActivity.class)
                .putExtra("RecordName", "Harbour Cafe").putExtra("RecordAddr", "1 Pier Rd")
                .putExtra("RecordLongitude", 121500000).putExtra("RecordLatitude", 25030000)
                .putExtra("RecordLocalObjectId", 42L);
        POIReportActivity activity = Robolectric.buildActivity(POIReportActivity.class, intent).setup().get();

        activity.findViewById(R.id.poi_report_radio_2).performClick();
        activity.findViewById(R.id.poi_report_checkbox_3).performClick();
        ((EditText) activity.findViewById(R.id.poi_report_edittext)).setText("moved away");
        activity.findViewById(R.id.poi_report_btn).performClick();
        // This polls at most 50 rounds of AppStart.run(200) and stops as soon as the activity is
        // finishing; the next assert fails if it never finishes.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) AppStart.run(200);

        assertTrue(activity.isFinishing());
        // If no request reached that path, get() throws and the test fails.
        LocalHttpServer.Received report = server.received().stream().filter(r -> r.pathAndQuery.equals(path)).findFirst().get();
        JSONObject body = new JSONObject(report.body);
        assertEquals("POST", report.method);
        assertEquals("Harbour Cafe", body.getString("objName"));
        assertEquals(0, body.getInt("errorType"));
        // The array is compared as JSON text, so both the order and the formatting of its items
        // count.
        assertEquals("[103]", body.getJSONArray("errorCodes").toString());
        assertEquals(42L, body.getLong("objId"));
        assertEquals(121500000, body.getInt("lng"));
        assertEquals(25030000, body.getInt("lat"));
        assertEquals("moved away", body.getString("desc"));
        // Only the length is checked, because the time's value differs on each run.
        assertEquals(14, body.getString("time").length());
    }
}
