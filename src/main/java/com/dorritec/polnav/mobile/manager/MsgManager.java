/*
 * Posts JSON bodies with AsyncHttpClient and turns the reply's msg.status string into an int
 * reported to a ResultCallback. post gives each request its own handler bound to its callback,
 * then stores that callback in a field. get uses one shared handler that reports to whatever
 * callback the latest post stored, so get replies are dropped until a post has run. The shared
 * handler calls the protected onRequest* hooks, which subclasses can override.
 */
package com.dorritec.polnav.mobile.manager;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.dorritec.polnav.mobile.util.AppLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgManager {

    /**
     * The callback of the last post; replies to get() are reported to it.
     */
    private ResultCallback callback = null;

    public static final int STATUS_SUCCESS_CODE = 0;
    public static final int STATUS_FAILURE_CODE = 1;


    private static MsgManager instance = null;

    private final AsyncHttpClient client;
    /**
     * Holds a single Content-Type: application/json header, built once in the constructor and sent
     * with every post.
     */
    private Header[] headers;

    public interface ResultCallback {
        void onResult(int status);
    }


    protected MsgManager() {
        client = new AsyncHttpClient(false, 80, 443);
        headers = buildHeaders();
    }


    public static MsgManager getInstance() {
        if (instance == null) {
            instance = new MsgManager();
        }
        return instance;
    }

    /**
     * Shared by every get() call; it forwards to the overridable hooks rather than parsing
     * directly.
     */
    private final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            onRequestSuccess(statusCode, headers, response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
            onRequestFailure(statusCode, headers, errorResponse, error);
        }

        @Override
        public void onStart() {
            onRequestStart();
        }
    };


    /**
     * If UTF-8 encoding throws, the stack trace is printed and null is returned as the entity.
     */
    private ByteArrayEntity buildEntity(JSONObject json) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(json.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    private Header[] buildHeaders() {
        List<Header> list = new ArrayList<>();
        Header header = new BasicHeader(HTTP.CONTENT_TYPE, "application/json");
        list.add(header);
        return list.toArray(new Header[list.size()]);
    }

    /**
     * A failed get reports STATUS_FAILURE_CODE (1) to the stored callback without looking at the
     * HTTP code or body.
     */
    protected void onRequestFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
        AppLogger.debug2("MSG_MGR", "AsyncHttpResponseHandler:onFailure ");
        if (callback != null) {
            callback.onResult(STATUS_FAILURE_CODE);
        }
    }

    protected void onRequestStart() {
        AppLogger.debug2("MSG_MGR", "AsyncHttpResponseHandler:onStart ");
    }

    protected void onRequestSuccess(int statusCode, Header[] headers, byte[] response) {
        AppLogger.debug2("MSG_MGR", "AsyncHttpResponseHandler:onSuccess ");
        parseResponse(response);
    }

    /**
     * Expects {"msg":{"status":"<int>"}}, with status read as a string and parsed. A JSON error is
     * printed and reported as STATUS_FAILURE_CODE.
     */
    protected void parseResponse(byte[] response) {
        parseResponse(response, callback);
    }

    /**
     * For example, {"msg":{"status":"0"}} reports 0, and a body lacking "msg" or "status" is a
     * JSONException that reports 1. A status such as "ok" throws NumberFormatException out of this
     * method, and a null callback means nothing is reported.
     */
    private void parseResponse(byte[] response, ResultCallback callback) {

        try {
            String json = new String(response, "UTF-8");
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (callback != null) {
                    callback.onResult(Integer.parseInt(jsonObject.getJSONObject("msg").getString("status")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onResult(STATUS_FAILURE_CODE);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }


    /**
     * Each post gets its own handler, so its reply is reported to the callback given here.
     */
    public void post(String url, JSONObject json, final ResultCallback callback) {
        // Passing null as the context leaves the request tied to no Context.
        client.post(null, url, headers, buildEntity(json), "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                AppLogger.debug2("MSG_MGR", "AsyncHttpResponseHandler:onSuccess ");
                parseResponse(response, callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                AppLogger.debug2("MSG_MGR", "AsyncHttpResponseHandler:onFailure ");
                if (callback != null) {
                    callback.onResult(STATUS_FAILURE_CODE);
                }
            }

            @Override
            public void onStart() {
                onRequestStart();
            }
        });
        // Stored after the request is queued, so it affects only later get() replies, not this
        // post.
        this.callback = callback;
    }


    protected void get(String url) {
        client.get(url, responseHandler);
    }

    /**
     * Swaps the client's cookie store for a PersistentCookieStore built on the given context; a
     * null context returns with no change.
     */
    public void cancelRequests(Context context) {
        if (context == null) {
            return;
        }
        PersistentCookieStore logCancelHandler = new PersistentCookieStore(context);
        client.setCookieStore(logCancelHandler);
    }

}
