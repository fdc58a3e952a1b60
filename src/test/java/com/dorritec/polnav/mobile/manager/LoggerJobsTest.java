package com.dorritec.polnav.mobile.manager;

import static org.junit.Assert.assertEquals;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.standin.LocalHttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** Usage logs: pages and buttons logged as rows, sent by the flush timer to the API stand-in, and trimmed once it answers 200. */
@RunWith(RobolectricTestRunner.class)
public class LoggerJobsTest {
    private LocalHttpServer server;

    @Before public void setUp() throws Exception {
        server = new LocalHttpServer().start();
        System.setProperty("polnav.server", server.url());
        AppStart.ready();
        LoggerManager.init(PolnavAndroidApplication.getInstance()); // as the loading screen does
    }

    @After public void tearDown() {
        System.clearProperty("polnav.server");
        server.stop();
    }

    @Test
    public void loggedRowsAreSentAndTrimmedWhenTheServerAccepts() throws Exception {
        String path = ServerApiManager.getInstance().getRequestUrl(ServerApiManager.REQUEST_UX_LOG).substring(server.url().length());
        server.put(path, "application/json", "{\"msg\":{\"status\":\"0\"}}");
        LoggerManager logger = LoggerManager.getInstance();
        LoggerManager.trimLogs();
        logger.logPage("Map");
        logger.logButton("App");
        long rows = DatabaseManager.getInstance().getLogItemDao().count();

        Method flush = LoggerManager.class.getDeclaredMethod("flushLogs"); // what the flush timer runs
        flush.setAccessible(true);
        flush.invoke(null);
        for (int i = 0; i < 50 && DatabaseManager.getInstance().getLogItemDao().count() > 0; i++) AppStart.run(200);

        JSONObject sent = new JSONObject(server.received().stream().filter(r -> r.pathAndQuery.equals(path)).findFirst().get().body);
        JSONArray items = sent.getJSONArray("logItems");
        assertEquals(2, rows);
        assertEquals("Map", items.getJSONObject(0).getString("name"));
        assertEquals("App_1", items.getJSONObject(1).getString("name"));
        assertEquals("button", items.getJSONObject(1).getString("type"));
        assertEquals("android", sent.getJSONObject("basicInfo").getString("platform"));
        assertEquals(0, DatabaseManager.getInstance().getLogItemDao().count());
    }
}
