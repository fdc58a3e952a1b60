package com.dorritec.polnav.mobile.manager;

import org.json.JSONException;
import org.json.JSONObject;

/** Uploads FcdManager's probe-car report (a JSON text) to the server's FCD feedback address. */
public class TrafficReporter {

    public static final TrafficReporter INSTANCE = new TrafficReporter();

    private TrafficReporter() {
    }

    public void publishTrafficReport(String json) throws JSONException {
        String url = ServerApiManager.getInstance().getRequestUrl(ServerApiManager.REQUEST_FCD);
        HttpMessageManager.getInstance().postJson(url, null, new JSONObject(json), null);
    }
}
